/*
 * Builds configured HttpURLConnection and HttpsURLConnection objects for outgoing requests, with
 * small helpers that derive a request path and a Host header from a URL. Both builders parse the
 * URL and accept only http or https. They apply "key: value" header strings, Content-Length, the
 * method and timeouts, then hand back an unopened connection for the caller to write and read. For
 * HTTPS, setupCertificates builds a TLS context from ConnectParams, with client keys from
 * setupClientCerts. The static state is shared process-wide: redirPOSTset guards a one-time system
 * property, timeoutPeriod feeds every later connection, and setFollowRedirects is a JVM-wide
 * default that the https builder and getProtocolType set true and the http builder sets false, so
 * the most recent call wins.
 */
package SelbeBex.TelesC5;

import SelbeBex.logging.HttpLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**********************************************************************//**
 * \class ConnectServer
 * 
 * \brief A class to sendHttp and receive back reponses to and from 
 * 		some http application server.
 * 
 **************************************************************************/
public class ConnectServer 
{

	public static String HTTPS_PROTOCOL = "https";
	public static String HTTP_PROTOCOL = "http";

    /**
     * Becomes true only after the strictPostRedirect property was written without error, so a
     * failed attempt is retried on the next build.
     */
    static boolean redirPOSTset = false;
    static int TIMEOUT_INITIAL  = 15;	// standard timeout period
    static int TIMEOUT_EXTENDED = 60;	// extended timeout period
    /**
     * Seconds; both builders multiply it by 1000, so the default 15 gives 15000 ms connect and
     * read timeouts, and a change applies only to connections built afterwards.
     */
    public static int timeoutPeriod = TIMEOUT_INITIAL;	// std 

    /**
     * Accepts every host name; setupCertificates installs it only when ConnectParams.verifyServer
     * is false.
     */
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /***********************************************************************
     * urlPath - Returns the server pathname from a fully qualified URL
     * 
     * @param fqURL - the fully qualified URL 
     * @return the server pathname from a fully qualified URL
     **********************************************************************/
    public static String urlPath(String fqURL)
    {
    	int off;
    	int poff;
    	if ((off = fqURL.indexOf("//")) < 0)
    		off = 0;	// if no dbl-slash, find the pathname first slash
    	else
    		off += 2;	// else find the pathname slash after dbl-slash
    	if ((poff = fqURL.indexOf("/", off)) >= off)
    		return fqURL.substring(poff);
    	return null;
    }

    /***********************************************************************
     * hostHeader - Forms a host header to provide in a request
     *
     * @return the host header value, with the port appended when known
     **********************************************************************/
    public static String hostHeader(
    		URL url,
    		String localAddr,
    		int    localPort)
    {
    	// URL.getPort() is -1 when the URL names no port, so the URL's own port wins and localPort
    	// is used only as a fallback; e.g. host "srv" with no URL port and localPort 8443 gives
    	// "srv:8443", and with neither port the bare host is returned.
    	String  host = url.getHost();
    	int		port = url.getPort();
		if (port > 0) {
			// A host containing ':' is treated as an IPv6 literal and wrapped in brackets so the
			// port separator stays unambiguous.
			if (host.contains(":"))
				host = "[" + host + "]:" + port;
			else
				host = host + ":" + port;
		} else if (localPort > 0) {
			if (host.contains(":"))
				host = "[" + host + "]:" + localPort;
			else
				host = host + ":" + localPort;
		}
    	return host;
    }
    
    /***********************************************************************
     * Construct a URL connection object
     * 
     * @param method - GET,POST,PUT,DELETE, etc
     * @param SOAPUrl - 
     * @param extraheaders - List of Http Headers
     * @param documentLength - integer containing the length of the body
     * @return - a URL connection object 
     **********************************************************************/
    public static HttpsURLConnection getHttpsConnectionObject(
    		String									localAddr,
    		int    									localPort,
                            String                                  method,
                            String                                  SOAPUrl,
                            String[]                                extraheaders,
                            int                                             documentLength,
                            ConnectParams							sslparams)
    	throws Exception
    {
    	HttpLog	log = HttpLog.getInstance();
    	HttpsURLConnection connection = null;

    	// The property is set once per process; the flag is raised only on success, so an
    	// exception is logged and the next call tries again.
    	if (!redirPOSTset) {
    		try {
    	        System.getProperties().setProperty(
    	            "http.strictPostRedirect", "true");
                redirPOSTset = true;
            } catch (Exception e) {
            	log.err("setting strictPortRedirect: ", e);
            }
    	}
    	URL url = null;

		try
		{	// form the URL connection
			url = new URL(SOAPUrl);

			String protocol   = url.getProtocol();
			// Any other scheme throws IOException, which the catch below logs together with the
			// URL and rethrows.
			if (!protocol.equals("https") && !protocol.equals("http")) {
				throw new IOException("Invalid Protocol");
			}

			log.info(method + " " + url.toString());

			connection = (HttpsURLConnection)(url.openConnection());

			// Without sslparams the connection keeps the JVM default socket factory and host name
			// verifier.
			if (sslparams != null) {
				setupCertificates(connection, sslparams);
			}

			//Allow redirects
			HttpsURLConnection.setFollowRedirects(true);

			// Each entry is split at its first colon and both sides are trimmed, so "Host: h:80"
			// yields key "Host" and value "h:80"; entries with no colon or a leading colon are
			// skipped, and a null array throws before any header is set.
			for (String header : extraheaders) {	// headers to be added
				int off = header.indexOf(':');
				if (off > 0) {
					String key = header.substring(0,off).trim();
					String value = header.substring(off+1).trim();
					log.deb(key + ": " + value);
					connection.setRequestProperty(key, value);
				}
			}

			log.deb("Content-Length: " + documentLength );
			// Content-Length is always sent, 0 included, while output is enabled only for a
			// positive length, so the caller may write a body only in that case.
			connection.setRequestProperty(
					"Content-Length", String.valueOf(documentLength) ); 
			connection.setRequestMethod(method);
			connection.setDoOutput( documentLength > 0 ? true : false );
			connection.setDoInput(true);
			// Read at build time, so a later change to timeoutPeriod does not affect this
			// connection.
			connection.setConnectTimeout( 1000 * timeoutPeriod );
			connection.setReadTimeout( 1000 * timeoutPeriod );
			connection.setInstanceFollowRedirects(true);

			return connection;
		}
		catch (Exception e) {
			// The original exception is rethrown after logging, so the caller sees the same type
			// and message.
			log.err("getHttpsConnectionObject", e);
			log.err("SOAPUrl: " + SOAPUrl);
			if (url != null) {
				log.err(method + " " + url.toString() );
			}
			throw e;
		}
    }
    
    /***********************************************************************
     * Construct a URL connection object
     * 
     * @param method - GET,POST,PUT,DELETE, etc
     * @param SOAPUrl - 
     * @param extraheaders - List of Http Headers
     * @param documentLength - integer containing the length of the body
     * @return - a URL connection object 
     **********************************************************************/
    public static HttpURLConnection getHttpConnectionObject(
    		String									localAddr,
    		int    									localPort,
                            String                                  method,
                            String                                  SOAPUrl,
                            String[]                                extraheaders,
                            int                                             documentLength)
    	throws Exception
    {
    	HttpLog	log = HttpLog.getInstance();
    	HttpURLConnection connection = null;

    	// Same one-time property guard as in getHttpsConnectionObject.
    	if (!redirPOSTset) {
    		try {
    	        System.getProperties().setProperty(
    	            "http.strictPostRedirect", "true");
                redirPOSTset = true;
            } catch (Exception e) {
            	log.err("setting strictPortRedirect: ", e);
            }
    	}
		URL url = null;

		try
		{	// form the URL connection
			url = new URL(SOAPUrl);

			String protocol   = url.getProtocol();
			if (!protocol.equals("https") && !protocol.equals("http")) {
				throw new IOException("Invalid Protocol");
			}
			log.info(method + " " + url.toString());

			// Unlike the HTTPS builder, no certificate setup is applied here.
			connection = (HttpURLConnection)(url.openConnection());

			// disable the default redirect handling for new connections
			HttpURLConnection.setFollowRedirects(false);

			// Headers are parsed exactly as in getHttpsConnectionObject.
			for (String header : extraheaders) {	// headers to be added
				int off = header.indexOf(':');
				if (off > 0) {
					String key = header.substring(0,off).trim();
					String value = header.substring(off+1).trim();
					log.deb(key + ": " + value);
					connection.setRequestProperty(key, value);
				}
			}

			log.deb("Content-Length: " + documentLength );
			connection.setRequestProperty(
					"Content-Length", String.valueOf(documentLength) ); 
			connection.setRequestMethod(method);
			// Output is enabled only for a positive body length, as in the HTTPS builder.
			connection.setDoOutput( documentLength > 0 ? true : false );
			connection.setDoInput(true);
			connection.setConnectTimeout( 1000 * timeoutPeriod );
			connection.setReadTimeout( 1000 * timeoutPeriod );
			connection.setInstanceFollowRedirects(true);

			return connection;
		}
		catch (Exception e) {
			log.err("getHttpConnectionObject", e);
			log.err("SOAPUrl: " + SOAPUrl);
			if (url != null) {
				log.err(method + " " + url.toString() );
			}
			throw e;
		}
    }

    /***********************************************************************
     * getProtocolType()
     * 
     * @return HttP, or HttPS 
     * @throws IOException if the protocol is invalid
     * @throws MalformedURLException if the URL is invalid
     **********************************************************************/
    public static String getProtocolType(String SOAPUrl) throws Exception
    {
    	// A malformed URL throws MalformedURLException from the URL constructor and an unsupported
    	// scheme throws IOException; both reach the caller unchanged.
    	try {
    		URL url = null;

			// form the URL connection
			url = new URL(SOAPUrl);
			String protocol   = url.getProtocol();
			if (!protocol.equals("https") && !protocol.equals("http")) {
				throw new IOException("Invalid Protocol");
			}

			//Allow redirects
			HttpsURLConnection.setFollowRedirects(true);

			// Maps the scheme onto the shared HTTPS_PROTOCOL or HTTP_PROTOCOL constant.
			return protocol.equals("https") ? HTTPS_PROTOCOL :
				protocol.equals("http") ? HTTP_PROTOCOL : HTTPS_PROTOCOL ;
    	}
		catch (Exception e) {
			throw e;
		}
    }
    
    /***********************************************************************
     * setupCertificates() - Sets up the SSL context of the connection;
     * the server is not verified unless requested
     * 
     * @param urlConnection
     **********************************************************************/
    public static void setupCertificates(
    		HttpsURLConnection urlConnection, ConnectParams certparams)
    {
        try {
        	TrustManager[] trustManagers = null;
        	// A null trust manager array makes SSLContext.init fall back to the JVM default trust
        	// store, so server certificates are verified unless verifyServer is false.
        	if (!certparams.verifyServer) {
        		// trust manager that does not validate certificate chains
        		trustManagers = getTrustAllHosts();
        	}
        	KeyManager[] keyManagers = null;
        	// Null key managers mean no client certificate is offered during the handshake;
        	// setupClientCerts also returns null on failure.
        	if (certparams.clientCertificates != null) {
        		keyManagers = setupClientCerts(certparams);
        	}
        	// A fresh TLS context is built per call and installed on this connection only, so
        	// other connections keep their own socket factories.
        	SSLContext sc = SSLContext.getInstance("TLS");
        	sc.init(keyManagers, trustManagers, new SecureRandom());

        	urlConnection.setSSLSocketFactory(sc.getSocketFactory());

        	if (!certparams.verifyServer) {
        		// Create all-trusting host name verifier
        		HostnameVerifier allHostsValid = DO_NOT_VERIFY;

        		// Install the all-trusting host verifier
        		urlConnection.setHostnameVerifier(allHostsValid);
        	}

        } catch (Exception e) {
        	// Failures are logged and swallowed; the connection then keeps whatever socket factory
        	// and verifier it had, and the caller is not told.
        	HttpLog log = HttpLog.getInstance();
        	log.err("setSSLOptions", e);
        }

    }

    /***********************************************************************
     * setupClientCerts() - Creates key managers holding the client
     * certificate chain and key
     * 
     * @param clparams
     **********************************************************************/
    public static KeyManager[] setupClientCerts(ConnectParams clparams)
    {
    	KeyManager[] clientKeyManager = null;
    	Certificate[] clientChain = clparams.getClientCertificates();
    	try {
    		// An in-memory keystore of the JVM default type; load(null, null) initialises it
    		// empty, and setEntry would fail without that call.
    		KeyStore pkcs12KeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    		pkcs12KeyStore.load(null, null); // need to initialize

    		// Pairs the private key from ConnectParams with the client certificate chain under one
    		// fixed alias.
    		KeyStore.PrivateKeyEntry pkEntry = new KeyStore.PrivateKeyEntry(clparams.getClientCertKey(),
    				clientChain);
    		String passwd = "000000";
    		KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(passwd.toCharArray());
    		pkcs12KeyStore.setEntry("MCClientKey", pkEntry, protParam);

    		KeyManagerFactory kmfFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    		// The same password that protects the entry must unlock it here, so both calls take
    		// the one local value.
    		kmfFactory.init(pkcs12KeyStore, passwd.toCharArray());
    		clientKeyManager = kmfFactory.getKeyManagers();
    	} catch (Exception e) {
    		HttpLog log = HttpLog.getInstance();
    		log.err("setupClientCerts", e);
    	}	
    	// Null when any step throws; setupCertificates passes that on to SSLContext.init, so no
    	// client certificate is offered.
    	return clientKeyManager;
    }


	// Trust manager that accepts any certificate chain
	public static TrustManager[] getTrustAllHosts() {
		// Builds a new single-element array on each call; both check methods return without
		// throwing, and getAcceptedIssuers reports an empty list.
		return new TrustManager[] { new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new java.security.cert.X509Certificate[] {};
			}

			public void checkClientTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {
			}

			public void checkServerTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {
			}
		} };
	}
}
