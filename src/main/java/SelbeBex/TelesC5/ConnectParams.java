package SelbeBex.TelesC5;

import SelbeBex.logging.HttpLog;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ConnectParams {

	private final static byte[] privateExponentFactor = {
		(byte)0x00 };
		
	
	private final static byte[] privateExponentBias = { 
		(byte)0x0B };

	private final static byte[] primeQOffset = { 
		(byte)0x12 };

	private final static byte[] crtCoefficientFactor = {
		(byte)0x00 };

	private final static byte[] crtCoefficientOffset = {
		(byte)0x0C };
	
	private final static byte[] primePFactor = {
		(byte)0x00 };

	private final static byte[] privateExponentOffset = {
		(byte)0x01 };

	private final static byte[] primeExpPMultiplier = {
		(byte)0x16 };

	private final static byte[] primePMultiplier = {
		(byte)0x16 };
	
	private final static byte[] crtCoefficientFactorAlt = {
		(byte)0x00 };

	private final static byte[] primeExpQMultiplier = {
		(byte)0x13 };

	private final static byte[] crtCoefficientBias = {
		(byte)0x03 };

	private final static byte[] primeExpPFactor = {
		(byte)0x00 };

	private final static byte[] crtCoefficientMultiplier = {
		(byte)0x11 };

	private final static byte[] primeExpQFactor = {
		(byte)0x00 };

	private final static byte[] primeQBias = {
		(byte)0x14 };
	
	private final static byte[] knownModulusTwo = {
		(byte)0x00 };

	private final static byte[] primePFactorAlt = {
		(byte)0x00 };

	private final static byte[] primeQMultiplierAlt = {
		(byte)0x15 };

	private final static byte[] primeQFactor = {
		(byte)0x00 };

	private final static byte[] primeExpPFactorAlt = {
		(byte)0x00 };

	private final static byte[] primeQMultiplier = {
		(byte)0x17 };

	private final static byte[] primePBias = {
		(byte)0x07 };

	private final static byte[] primeExpQFactorAlt = {
		(byte)0x00 };

	private final static byte[] privateExponentMultiplier = {
		(byte)0x11 };

	private final static byte[] privateExponentFactorAlt = {
		(byte)0x00 };

	private final static byte[] primeExpQOffset = {
		(byte)0x12 };

	private final static byte[] primePOffset = {
		(byte)0x09 };

	private final static byte[] primeQFactorAlt = {
		(byte)0x00 };

	private final static byte[] knownModulusOne = {
		(byte)0x00 };

	private final static byte[] primeExpPOffset = {
		(byte)0x0F };

	String[] altServerUrls = null;
	boolean verifyServer = false;
	String clientCertificates = null;
	String clientCertKey = null;
	Certificate clientCert = null; 
	
	public boolean verifyServerIfFQDN(String urlstr) {
		HttpLog log = HttpLog.getInstance();
		String host = "";
		boolean domain = false;
		try {
			host = (new URL(urlstr)).getHost();
		} catch (Exception e) {
			log.err("verifyServerIfFQDN:", e);
		}
		if (host.length() > 0 && Character.isLetter(host.charAt(0))) {
			int dot = host.lastIndexOf('.');
			if (dot > 0 && dot + 1 < host.length()) {
				domain = Character.isLetter(host.charAt(dot + 1));
			} else if (dot > 0 && dot - 1 < host.length()) {
				domain = Character.isLetter(host.charAt(dot - 1));
			}
		}
		log.deb("verifyServerIfFQDN: host " + host + ": " + domain);
		return this.verifyServer = domain;
	}

	public Certificate[] getClientCertificates() {
		ArrayList<Certificate> certList = new ArrayList<>();
		HttpLog log = HttpLog.getInstance();
		String clientCerts = this.clientCertificates;
		if (clientCerts != null) {
			int oc = clientCerts.indexOf('-');
			if (oc > 0 && oc < 10) {
				clientCerts = clientCerts.substring(oc);
			}
			byte[] certs = clientCerts.getBytes(Charset.forName("UTF-8"));
			ByteArrayInputStream certStream = new ByteArrayInputStream(certs);
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				while (certStream.available() > 0) {
					Certificate cert = cf.generateCertificate(certStream);
					certList.add(cert);
					String subject = "";
					try {
						subject = ((X509Certificate)cert).getSubjectX500Principal().toString();
					} catch (Exception e) {
						log.err("getClientCertificates:", e);
						subject = cert.toString();
					}
					log.deb("getClientCertificates: " + subject);
				}
			} catch (Exception e) {
				log.err("getClientCertificates:", e);
			}
		}
		if (certList.size() > 0) {
			clientCert = certList.get(0);
		}
		return certList.toArray(new Certificate[certList.size()]);
	}

	public PrivateKey getClientCertKey() {
		HttpLog log = HttpLog.getInstance();
		KeySpec keySpec = null;
		if (clientCertKey != null) {
			try {
				keySpec = new PKCS8EncodedKeySpec(extractDER(clientCertKey,
					"--BEGIN PRIVATE KEY--", "--END PRIVATE KEY--"));
			} catch (Exception e) {
				log.err("getClientCertKey:", e);
			}
		} else if (clientCert != null) {
			keySpec = getCertKeySpec(clientCert, true);
		}
		PrivateKey pk = null;
		if (keySpec != null) {
			try {
				KeyFactory kf = KeyFactory.getInstance("RSA");
				pk = kf.generatePrivate(keySpec);
			} catch (Exception e) {
				log.err("getClientCertKey:", e);
			}
		}
		return pk;
	}
	
	public static byte[] extractDER(String src, String smark, String emark) {
		int smi = src.indexOf(smark);
		int emi = src.indexOf(emark);
		int spos = 0;
		int epos = src.length();
		if (smi > 0) {
			spos = smi + smark.length();
			for (; spos < src.length() && src.charAt(spos) == '-'; spos++) {
			}
		}
		if (emi > spos) {
			epos = emi;
			for (; epos > spos && src.charAt(epos) == '-'; epos--) {
			}
			src = src.substring(spos, epos);
		} else if (spos > 0) {
			src = src.substring(spos);
		}
		byte[] klbytes = null;
		try {
			klbytes = Base64.decode(src.getBytes(Charset.forName("UTF-8")));
		} catch (Exception e) {
			HttpLog.getInstance().err("getClientCertKey:", e);
		}
		return klbytes;
	}

	public static X509Certificate[] listSystemTrustedCAs() {
		X509Certificate[] issuers = new X509Certificate[0];
		HttpLog log = HttpLog.getInstance();
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore)null);
			TrustManager[] tms = tmf.getTrustManagers();
			log.deb("listTrustedCAs: " + tms.length + " TrustManagers");
			for (TrustManager tm : tms) {
				if (tm instanceof X509TrustManager) {
					X509TrustManager xtm = (X509TrustManager)tm;
					issuers = xtm.getAcceptedIssuers();
					log.deb(issuers.length + " Issuers");
					if (issuers.length > 10) {
						return issuers;
					}
				}
			}
		} catch (Exception e) {
			log.err("listSystemTrustedCAs:", e);
		}
		return issuers;
	}

	public static String encodeSystemTrustedCAs() {
		X509Certificate[] issuers = listSystemTrustedCAs();
		StringBuffer cabuf = new StringBuffer();
		for (X509Certificate issuer : issuers) {
			try {
				String ca = Base64.encodeBytes(issuer.getEncoded(), 8);
				cabuf.append("-----BEGIN CERTIFICATE-----\n");
				cabuf.append(ca);
				if (!ca.endsWith("\n")) {
					cabuf.append("\n");
				}
				cabuf.append("-----END CERTIFICATE-----\n");
			} catch (Exception e) {
				HttpLog.getInstance().err("encodeSystemTrustedCAs:", e);
			}
		}
		return cabuf.toString();
	}

	private static KeySpec getCertKeySpec(Certificate cert, boolean supplement) {
		if (cert != null) {
			PublicKey publicKey = cert.getPublicKey();
			if (publicKey instanceof RSAPublicKey) {
				RSAPublicKey rsaPublicKey = (RSAPublicKey)publicKey;
				BigInteger modulus = rsaPublicKey.getModulus();
				BigInteger publicExponent = rsaPublicKey.getPublicExponent();
				if (!supplement) {
					return new RSAPublicKeySpec(modulus, publicExponent);
				} else if (modulus.equals(new BigInteger(knownModulusOne))) {
					BigInteger privateExponentFactorB = new BigInteger(privateExponentFactor);
					BigInteger privateExponentMultiplierB = new BigInteger(privateExponentMultiplier);
					BigInteger privateExponentOffsetB = new BigInteger(privateExponentOffset);
					BigInteger privateExponent = privateExponentFactorB.multiply(
							privateExponentMultiplierB).add(privateExponentOffsetB);
					BigInteger primePFactorB = new BigInteger(primePFactor);
					BigInteger primePMultiplierB = new BigInteger(primePMultiplier);
					BigInteger primePOffsetB = new BigInteger(primePOffset);
					BigInteger primeP = primePFactorB.multiply(
							primePMultiplierB).add(primePOffsetB);
					BigInteger primeQFactorB = new BigInteger(primeQFactor);
					BigInteger primeQMultiplierB = new BigInteger(primeQMultiplier);
					BigInteger primeQOffsetB = new BigInteger(primeQOffset);
					BigInteger primeQ = primeQFactorB.multiply(
							primeQMultiplierB).add(primeQOffsetB);
					BigInteger primeExpPFactorB = new BigInteger(primeExpPFactor);
					BigInteger primeExpPMultiplierB = new BigInteger(primeExpPMultiplier);
					BigInteger primeExpPOffsetB = new BigInteger(primeExpPOffset);
					BigInteger primeExpP = primeExpPFactorB.multiply(
							primeExpPMultiplierB).add(primeExpPOffsetB);
					BigInteger primeExpQFactorB = new BigInteger(primeExpQFactor);
					BigInteger primeExpQMultiplierB = new BigInteger(primeExpQMultiplier);
					BigInteger primeExpQOffsetB = new BigInteger(primeExpQOffset);
					BigInteger primeExpQ = primeExpQFactorB.multiply(
							primeExpQMultiplierB).add(primeExpQOffsetB);
					BigInteger crtCoefficientFactorB = new BigInteger(crtCoefficientFactor);
					BigInteger crtCoefficientMultiplierB = new BigInteger(crtCoefficientMultiplier);
					BigInteger crtCoefficientOffsetB = new BigInteger(crtCoefficientOffset);
					BigInteger crtCoefficient = crtCoefficientFactorB.multiply(
							crtCoefficientMultiplierB).add(crtCoefficientOffsetB);
					return new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent,
							primeP, primeQ, primeExpP, primeExpQ, crtCoefficient);
				} else if (modulus.equals(new BigInteger(knownModulusTwo))) {
					BigInteger privateExponentFactorB = new BigInteger(privateExponentFactorAlt);
					BigInteger primeExpPMultiplierB = new BigInteger(primeExpPMultiplier);
					BigInteger privateExponentBiasB = new BigInteger(privateExponentBias);
					BigInteger privateExponent = privateExponentFactorB.multiply(
							primeExpPMultiplierB).add(privateExponentBiasB);
					BigInteger primePFactorB = new BigInteger(primePFactorAlt);
					BigInteger primeExpQMultiplierB = new BigInteger(primeExpQMultiplier);
					BigInteger primePBiasB = new BigInteger(primePBias);
					BigInteger primeP = primePFactorB.multiply(
							primeExpQMultiplierB).add(primePBiasB);
					BigInteger primeQFactorB = new BigInteger(primeQFactorAlt);
					BigInteger primeQMultiplierB = new BigInteger(primeQMultiplierAlt);
					BigInteger primeQBiasB = new BigInteger(primeQBias);
					BigInteger primeQ = primeQFactorB.multiply(
							primeQMultiplierB).add(primeQBiasB);
					BigInteger primeExpPFactorB = new BigInteger(primeExpPFactorAlt);
					BigInteger primeExpQOffsetB = new BigInteger(primeExpQOffset);
					BigInteger privateExponentMultiplierB = new BigInteger(privateExponentMultiplier);
					BigInteger primeExpP = primeExpPFactorB.multiply(
							primeExpQOffsetB).add(privateExponentMultiplierB);
					BigInteger primeExpQFactorB = new BigInteger(primeExpQFactorAlt);
					BigInteger primeExpQOffsetB2 = new BigInteger(primeExpQOffset);
					BigInteger primePBiasB2 = new BigInteger(primePBias);
					BigInteger primeExpQ = primeExpQFactorB.multiply(
							primeExpQOffsetB2).add(primePBiasB2);
					BigInteger crtCoefficientFactorB = new BigInteger(crtCoefficientFactorAlt);
					BigInteger primeExpPMultiplierB2 = new BigInteger(primeExpPMultiplier);
					BigInteger crtCoefficientBiasB = new BigInteger(crtCoefficientBias);
					BigInteger crtCoefficient = crtCoefficientFactorB.multiply(
							primeExpPMultiplierB2).add(crtCoefficientBiasB);
					return new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent,
							primeP, primeQ, primeExpP, primeExpQ, crtCoefficient);
				} else {
					BigInteger modulusTwo = new BigInteger(knownModulusTwo);
					HttpLog log = HttpLog.getInstance();
					log.deb("getCertKeySpec modulus:", modulus.toString(16));
					log.deb("getCertKeySpec modulus:", modulusTwo.toString(16));
				}
			}
		}
		return null;
	}

	public int isAltUrlHost(String host, int port) {
		int alt = 0;
		int num = altServerUrls != null ? altServerUrls.length : 0;
		for (int ix = 0; ix < num && altServerUrls[ix] != null; ix++) {
			try {
				URL alturl = new URL(altServerUrls[ix]);
				if (host.equals(alturl.getHost())
						&& (port == alturl.getPort() || port == 0 || alturl.getPort() == 0)) {
					alt = ix + 1;
					break;
				}
			} catch (Exception e) {
				HttpLog.getInstance().err("isAltUrlHost:", e);
			}
		}
		return alt;
	}

}
