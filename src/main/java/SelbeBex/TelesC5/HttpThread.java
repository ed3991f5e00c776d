/*
 * Runs one HTTP request on its own thread by passing the values captured at construction to
 * PalHttpClient.request, which writes the response to the given output stream. The first
 * constructor supplies a default ConnectParams and the second takes the caller's. Exceptions
 * thrown in run are logged and not propagated, so the caller learns of failure only through the
 * stream's contents or the log.
 */
package SelbeBex.TelesC5;

import SelbeBex.logging.HttpLog;

import java.io.OutputStream;

/**********************************************************************//**
 * \class HttpThread
 * 
 * \brief A Threaded class to sendHttp and receive back reponses to and from 
 * 		some http application server.
 * 
 **************************************************************************/
public class HttpThread extends Thread
{
	private String  mAddress;
	private int 			mPort;
	private ConnectParams	mConnectParams;
	private String			mMethod;
	private String			mUrl;
	private String[]		mExtraheaders;
	/**
	 * The body array and response stream are kept by reference, so changes the caller makes before
	 * run completes are seen by the request.
	 */
	byte[] 			mBody;
	OutputStream	mResponseStream;

	public HttpThread(String adr, int port,
			 	  String method, String url,
             	String[] extraheaders,  
             	byte[] body,
             	OutputStream resp )
	{
		mAddress = adr;
		mMethod = method;
		mPort = port;
		mUrl =  url;
		mExtraheaders =  extraheaders;
		mBody =  body;
		mResponseStream = resp ;
		mConnectParams = new ConnectParams();
	}

	public HttpThread(String adr, int port,
				ConnectParams connectParams,
				String method, String url,
				String[] extraheaders,  
				byte[] body,
				OutputStream resp )
	{
		mAddress = adr;
		mMethod = method;
		mPort = port;
		mConnectParams = connectParams ;
		mUrl =  url;
		mExtraheaders =  extraheaders;
		mBody =  body;
		mResponseStream = resp ;
	}

	public void run()
	{
    	HttpLog	log = HttpLog.getInstance();

 		log.info( "HttpThread::run()", "creating palHttpClient");
 		try {
 			PalHttpClient ph = new PalHttpClient();
 			
 			ph. request(	mAddress, mPort,
 						mConnectParams, 
 						mMethod, mUrl, 
 						mExtraheaders, mBody , 
 						mResponseStream);
 		} catch( Exception ex ) {
 			log.err ( "HttpThread::run()" , ex ); 
 		}
 		
	}

}
