/*
 * Carries CSTA XML payloads over a single SIP dialog and hands the replies back to the caller's
 * transactions. The constructor builds a SIP stack, an outbound proxy setting and a listening
 * point. sendSipRequest sends the first payload in an INVITE that opens the dialog, and later
 * payloads as INFO requests inside the confirmed dialog. Responses are matched to waiting
 * transactions by CSeq number through mResponseCallback, while unsolicited INFO/BYE bodies and
 * transport-loss notices go to every listener in mInfoCallback. A session timer driven by
 * Session-Expires headers either re-INVITEs with a system status request or reports loss. close()
 * tears the stack down.
 */
package SelbeBex.sipcsta;

import SelbeBex.common.PalTransport;
import SelbeBex.common.Transaction;
import SelbeBex.logging.CstaLog;

import com.telesfmc.javax.sip.SipStackExt;
import com.telesfmc.javax.sip.SipStackImpl;
import com.telesfmc.javax.sip.Utils;
import com.telesfmc.javax.sip.address.AddressFactoryImpl;
import com.telesfmc.javax.sip.clientauthutils.AuthenticationHelper;
import com.telesfmc.javax.sip.header.HeaderExt;
import com.telesfmc.javax.sip.header.HeaderFactoryImpl;
import com.telesfmc.javax.sip.message.MessageFactoryImpl;
import com.telesfmc.javax.sip.message.SIPRequest;
import com.telesfmc.javax.sip.stack.MessageChannel;
import com.telesfmc.javax.sip.stack.NioMessageProcessorFactory;
import com.telesfmc.javax.sip.stack.NioTcpMessageChannel;
import com.telesfmc.javax.sip.stack.SIPTransaction;
import com.telesfmc.javax.sip.stack.TCPChannelListener;
import com.telesfmc.javax.sip.stack.TCPMessageChannel;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TooManyListenersException;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.Timeout;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionDoesNotExistException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransactionUnavailableException;
import javax.sip.TransportNotSupportedException;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Acts as the stack's SipListener for requests, responses and timeouts, and as a TCP channel
 * listener so a closed connection can be reported to the registered listeners.
 */
public class PalConnection implements SipListener, PalTransport, TCPChannelListener {

	private SipStack sipStack;
	private SipProvider sipProvider;
	/**
	 * The three factories are static and shared by every instance; the constructor creates each
	 * one only if it is still null.
	 */
	private static MessageFactory messageFactory;
	private static HeaderFactory headerFactory;
	private static AddressFactory addressFactory;
	private ListeningPoint siplisteningpoint;
	/**
	 * Next local SIP port to hand out. Each constructor takes the current value and advances it,
	 * wrapping after 5999 back to 5070, so successive instances listen on 5070, 5071 and so on.
	 */
	private static int localport = 5070;
	private static int nc = 4;
	private String localIp;
	/**
	 * Set for each out-of-dialog INVITE; dialog comes from the same transaction and is reused for
	 * every later in-dialog INFO, BYE and refresh.
	 */
	private ClientTransaction inviteTid;
	private Dialog dialog;
	/**
	 * Last ACK sent for a 200 to INVITE, kept so it can be re-sent when a 200 arrives with no
	 * client transaction.
	 */
	private Request ackRequest;
	private ContactHeader contactHeader;

	public static int SIP_ERROR = 3;
	public static int SIP_EMPTY_RESPONSE = 4;

	private String mHost = null;
	private String mPort = null;
	private String mUser = null;
	private String mDomain = null;
	private String mPassword;
	private String mAuthuser;
	private String mUserAgent;
	/**
	 * Session length in seconds, taken from the latest Session-Expires header; 800 until a
	 * response says otherwise.
	 */
	private int mSessionExpires;
	/**
	 * Which side refreshes the session, REFRESHER_UAC or REFRESHER_UAS, as given by the last
	 * refresher parameter seen.
	 */
	private int mSessionRefresher;

	private Timer mTimerThread = null;
	private TimerTask mSessionTimer = null;
	/**
	 * Expiry of the currently scheduled timer; it is also stamped onto every handler queued to
	 * callers as its transport expiry, and stays null until a timer is first started.
	 */
	private Date   mSessionExpiry = null;
	/**
	 * Time the current SessionTimerTask is scheduled to fire; it can differ from the expiry by the
	 * deviation passed to startSessionTimer.
	 */
	private Date   mSessionWakeup = null;
	/**
	 * Expiry most recently confirmed by a response header; used to decide whether a 491 refresh
	 * failure still leaves time for a retry.
	 */
	private Date   mConfirmedExpiry = null;
	private static final int TIMER_INACTIVE = 0;
	private static final int TIMER_ACTIVE = 1;
	private static final int TIMER_STOPPED = 2;
	/**
	 * Moves from TIMER_INACTIVE to TIMER_ACTIVE on the first 2xx that carries Session-Expires, and
	 * to TIMER_STOPPED in stopSessionTimer. Only the INACTIVE state is ever promoted, so after a
	 * stop handleSessionTimer returns without acting.
	 */
	private int mSessionTimerState;
	public static final int REFRESHER_UAC = 1;
	public static final int REFRESHER_UAS = 2;
	/**
	 * CSeq of the latest refresh re-INVITE. Responses and timeouts carrying this number are
	 * treated as refresh results rather than as replies to a caller's transaction.
	 */
	private long mSessionRefreshCSeq = 0;

	private String mTransport = null;
	private String wsHttpHost = null;
	private String wsLocation = "/";

	/**
	 * Listeners for unsolicited content and transport loss; every read and write is done while
	 * holding this list's monitor.
	 */
	private ArrayList<Transaction> mInfoCallback = null;
	/**
	 * Maps a request's CSeq number to the transaction waiting for its final response; entries are
	 * removed once a final response has been delivered.
	 */
	private HashMap<Long,Transaction> mResponseCallback = null;

	public CstaLog log;


	public PalConnection() {
	}

	/**
	 * Order matters: the host is resolved first because the local address, the outbound proxy and
	 * the default WebSocket host are all derived from it. Only an InvalidArgumentException from
	 * the stack makes the constructor throw; other stack failures are only logged, leaving
	 * sipProvider, and possibly sipStack, null.
	 */
	public PalConnection(String username, String password, String host, String dport, String transport,
	                     String domain, String authuser, String userAgent) throws Exception {

		log = CstaLog.getInstance();
		mUser = username;
		mPassword = password;
		// Replaces a host name with its literal address; on a lookup failure the name is kept as
		// given.
		mHost = resolve_csta_server(host);
		mPort = dport;
		mDomain = domain;
		mAuthuser = authuser != null ? authuser : username;
		mUserAgent = userAgent;
		mSessionExpires = 800;
		mSessionRefresher = REFRESHER_UAC;
		mSessionTimerState = TIMER_INACTIVE;
		// Keeps only the scheme before the first colon, for example "sip" or "wss".
		// setSipTransport may then overwrite it, and a string matching neither pattern keeps this
		// prefix as the transport name.
		mTransport = transport.replaceAll(":.*$","");
		wsHttpHost = mHost + ":" + mPort;
		wsLocation = "/websocket";
		if (transport.matches("^sips?:.*$")) {
			setSipTransport(transport);
		} else if (transport.matches("^wss?://.*$")) {
			setWsTransport(transport);
		}

		mResponseCallback = new HashMap<Long,Transaction>();
		mInfoCallback = new ArrayList<Transaction>();

		// getLocalIpAddress(peer) catches most failures itself and falls back to another address;
		// only socket creation can throw here, and then localIp stays null.
		try {
			localIp = getLocalIpAddress(mHost);
		} catch (Exception e) {
			log.err("PalConnection: getLocalIpAddress", e);
		}

		sipStack = null;
		Properties properties = new Properties();

		String outbndproxyAdddr = mHost + ":" + mPort;
		if (mHost.indexOf(':') >= 0) {
			// If host contains ':' it's an IPv6 address and must be escaped
			outbndproxyAdddr = "[" + mHost + "]:" + mPort;
		}
		// Property keys are built from the package names of the classes in use, so
		// "javax.sip.SipFactory" gives the prefix "javax.sip." and the key
		// "javax.sip.OUTBOUND_PROXY".
		String apiPrefix = SipFactory.class.getName().replaceAll("SipFactory$","");
		String stackPrefix = SipStackImpl.class.getName().replaceAll("SipStackImpl$","");

		// Value has the form "host:port/transport", for example "[v6addr]:5060/tcp" for an IPv6
		// host, which sends every request through the CSTA server.
		properties.setProperty(apiPrefix + "OUTBOUND_PROXY",
			outbndproxyAdddr + "/" + mTransport);
        properties.setProperty(apiPrefix +"STACK_NAME", "csta");
        properties.setProperty(stackPrefix +"LOG4J_LOGGER_NAME", "pal.csta.transport");
        properties.setProperty(stackPrefix +"CACHE_CLIENT_CONNECTIONS","true");
        properties.setProperty(stackPrefix +"THREAD_POOL_SIZE","1");
        properties.setProperty(stackPrefix +"TRACE_LEVEL","DEBUG");
		// Makes the stack use NIO channels, which is why setupTCPChannelListener also accepts
		// NioTcpMessageChannel.
		NioMessageProcessorFactory  processorfactory = new NioMessageProcessorFactory();
		properties.setProperty(stackPrefix + "MESSAGE_PROCESSOR_FACTORY" , processorfactory.getClass().getName());
		log.deb("NioMessageProcessorFactory: " + processorfactory.getClass().getName());
		try {
			sipStack = new SipStackImpl(properties);
            if (headerFactory==null) {
                headerFactory = new HeaderFactoryImpl();
            }
            if (addressFactory==null) {
                addressFactory = new AddressFactoryImpl();
            }
            if (messageFactory==null) {
                messageFactory = new MessageFactoryImpl();
            }
            // Claims the current port and advances the shared counter before the listening point
            // is created, so the next instance gets the next port even if this one fails.
            int port = localport;
            localport = port < 5999 ? port + 1 : 5070;
            siplisteningpoint =  sipStack.createListeningPoint(localIp, port, mTransport);
            sipProvider = sipStack.createSipProvider(siplisteningpoint);
            sipProvider.addSipListener(this);
            log.deb("createSipStack " + sipStack +  " port " + port);
        } catch (PeerUnavailableException e) {
            e.printStackTrace();
            log.crit(e.getMessage());
        } catch (TransportNotSupportedException e) {
            e.printStackTrace();
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            throw new Exception();
        } catch (ObjectInUseException e) {
            e.printStackTrace();
        } catch (TooManyListenersException e) {
            e.printStackTrace();
        }


	}

	/**
	 * Defaults to "tcp". A "sips:" URI forces "tls" and skips the parameter search; otherwise the
	 * letters following ";transport=" (11 characters) are used. For "sip:pbx;transport=udp;lr" the
	 * scan stops at ';' and gives "udp".
	 */
	private void setSipTransport(String transport) {
		mTransport = "tcp";
		int transportPos = 0;
		if (transport.startsWith("sips:")) {
			mTransport = "tls";
		} else {
			transportPos = transport.indexOf(";transport=");
			if (transportPos > 0) {
				transportPos += 11;
			}
		}
		if (transportPos > 0) {
			int e;
			for (e = transportPos; e < transport.length() && Character.isLetter(transport.charAt(e)); e++) {
			}
			mTransport = transport.substring(transportPos, e);
		}
	}

	private void setWsTransport(String transport) {
		wsHttpHost = mHost + ":" + mPort;
		wsLocation = "/websocket";
		int transportPos = transport.indexOf("://");
		if (transportPos > 0) {
			transportPos += 3;
			int slashPos = transport.indexOf("/", transportPos);
			if (slashPos > transportPos) {
				wsHttpHost = transport.substring(transportPos, slashPos);
				wsLocation = transport.substring(slashPos);
			} else {
				wsHttpHost = transport.substring(transportPos);
			}
		}
	}

	/**
	 * Returns the textual address of the first resolution result; if resolution fails it logs and
	 * returns the input unchanged.
	 */
	static String resolve_csta_server(String host) {
		try {
			InetAddress a = InetAddress.getByName(host);
			host = a.getHostAddress();
		} catch (Exception e) {
			CstaLog.getInstance().err("resolve_csta_server("+host+")", e);
		}
		return host;
	}

    /**
     * Supplies the single product token used for the User-Agent header, falling back to a fixed
     * client string when no user agent was configured.
     */
    public List getProductTokens() {
        ArrayList result = new ArrayList();
        String productToken = null;
        if (mUserAgent != null) {
            productToken = mUserAgent;
            result.add(productToken);
        } else {
            log.warn("getProductTokens: UserAgent not set!");
            productToken = "EXAMPLE-UC.CLIENT/1.0.0 (Android)";
            result.add(productToken);
        }

        return result;
    }

	/**
	 * Sends a CSTA payload and links it to trans by CSeq so the reply can be routed back. Inside a
	 * confirmed dialog it sends INFO; otherwise it builds a fresh INVITE, which replaces dialog
	 * and inviteTid even if an earlier INVITE is still pending. It always returns 0 and reports
	 * failures as IOException. The method is synchronized, as is handleSessionTimer, so a refresh
	 * never interleaves with a send.
	 */
	public synchronized int sendSipRequest(Transaction trans, String servData) throws ParseException, IOException {
		log.deb("Tessa : " + servData);
        SipURI domain = addressFactory.createSipURI(mUser, mDomain);
        if (dialog!=null && dialog.getState() == DialogState.CONFIRMED) {
            try {
                Request request = dialog.createRequest(Request.INFO);
                request.setRequestURI(domain);
                setViaRPort(request);
                addContentDisposition(request);
                addUserAgentString(request);
                addContact(request, mUser);
                addCstaContent(request, servData);
                ClientTransaction ctid = sipProvider.getNewClientTransaction(request);
                log.info(request.toString());
                // The link is made before sending so that an early response finds the transaction
                // in mResponseCallback.
                linkPalTransaction(request, trans);
                dialog.sendRequest(ctid);
            } catch (Exception e) {
                log.err("send INFO",e);
                throw new IOException(e);
            }
        } else {
            String uname = mUser;
            String domainname = mDomain;
            // For ws and wss transports, the request URI carries a method=GET parameter and
            // Host/Location URI headers taken from the WebSocket target.
            if (mTransport.startsWith("ws")) {
                domain.setMethodParam("GET");
                domain.setHeader("Host", wsHttpHost);
                domain.setHeader("Location", wsLocation);
            }
            SipURI from = addressFactory.createSipURI(uname, domainname);
            Address fromNameAddress = addressFactory.createAddress(from);
            // The From tag is fixed and the To header has no tag, because the dialog does not
            // exist until the server answers.
            FromHeader fromHeader = headerFactory.createFromHeader(fromNameAddress,"12345");
            SipURI to = addressFactory.createSipURI(uname, domainname);
            Address toNameAddress = addressFactory.createAddress(to);
            ToHeader toHeader = headerFactory
                    .createToHeader(toNameAddress, null);
            ArrayList viaHeaders = new ArrayList();
            String ipAddress = siplisteningpoint.getIPAddress();
            ViaHeader viaHeader = null;
            try {
                viaHeader = headerFactory.createViaHeader(
                        ipAddress, siplisteningpoint.getPort(), mTransport,
                        null);
                // rport asks the server to reply to the source port the request actually came
                // from.
                viaHeader.setRPort();
            } catch (InvalidArgumentException e) {
                log.err("creating Via header", e);
            }
            //add via headers
            viaHeaders.add(viaHeader);
            log.deb("getNewCallId("+this.toString()+")");
            log.deb("getInstance "+(Utils.getInstance()==null?"(null)":Utils.getInstance().toString()));
            log.deb("sipProvider "+(sipProvider==null?"(null)":sipProvider.toString()));
            log.deb("getListeningPoint "+(sipProvider.getListeningPoint()==null?"(null)":sipProvider.getListeningPoint().toString()));
            log.deb("getIPAddress "+(sipProvider.getListeningPoint().getIPAddress()==null?"(null)":sipProvider.getListeningPoint().getIPAddress().toString()));
            // A new Call-ID for each INVITE means each out-of-dialog INVITE starts a new dialog.
            CallIdHeader callId = sipProvider.getNewCallId();
            CSeqHeader cSeqHeader = null;
            try {
                // Every out-of-dialog INVITE starts at CSeq 1, so its mResponseCallback entry is
                // always keyed 1.
                cSeqHeader = headerFactory.createCSeqHeader(1L,
                        Request.INVITE);
            } catch (InvalidArgumentException e) {
                log.err("creating CSeq header", e);
            }
            MaxForwardsHeader maxForwards = null;
            try {
                maxForwards = headerFactory
                        .createMaxForwardsHeader(70);
            } catch (InvalidArgumentException e) {
                log.err("creating MaxForwards header", e);
            }
            Request inviteRequest = messageFactory.createRequest(domain,
                    Request.INVITE, callId, cSeqHeader, fromHeader,
                    toHeader, viaHeaders, maxForwards);
            // Adds a loose-routing Route to the CSTA server, so the request URI can name the user
            // and domain while the request still goes to mHost:mPort.
            addRoute(inviteRequest, domain);
            addContact(inviteRequest, uname);
            addContentDisposition(inviteRequest);
            addUserAgentString(inviteRequest);
            // When the client is the refresher, this also schedules the first refresh timer before
            // the INVITE is sent.
            addSessionExpires(inviteRequest);
            // **************Adding the csta content into the request*********************//
            addCstaContent(inviteRequest, servData);

            try {
                inviteTid = sipProvider.getNewClientTransaction(inviteRequest);
                log.info(inviteRequest.toString());
                linkPalTransaction(inviteRequest, trans);
                // The dialog is captured before sending so later calls can switch to INFO once a
                // 200 confirms it.
                dialog = inviteTid.getDialog();
                inviteTid.sendRequest();
                // Registers for close notifications on the INVITE's connection, so a dropped TCP
                // link reaches channelClosed.
                setupTCPChannelListener(inviteTid);
            } catch (Exception e) {
                log.err("send INVITE",e);
                throw new IOException(e);
            }
        }
		return 0;
	}

	/**
	 * Adds rport to the top Via of a request created by the dialog; any failure is only logged.
	 */
	private void setViaRPort(Request request) {
		try {
			ViaHeader via = (ViaHeader)request.getHeader(ViaHeader.NAME);
			via.setRPort();
        } catch (Exception e) {
	        log.err("setViaRPort",e);
        }
	}

	/**
	 * Only a transport named exactly "ws" (ignoring case) yields "WS"; "wss", "tls", "udp" and
	 * every other value yield "TCP".
	 */
	private String getTransportParam() {
		return "ws".equalsIgnoreCase(mTransport) ? "WS" : "TCP";
	}

	/**
	 * Builds a Contact from the listening point's address and port, replacing any Contact already
	 * present, and keeps it in contactHeader as well.
	 */
	private void addContact(Request request, String uname) {
		try {
			SipURI contactUrl = addressFactory.createSipURI(uname, siplisteningpoint.getIPAddress());
			contactUrl.setPort(siplisteningpoint.getPort());
			contactUrl.setTransportParam(getTransportParam());

			Address contactNameAddress = addressFactory.createAddress(contactUrl);
			contactHeader = headerFactory.createContactHeader(contactNameAddress);
			if (request.getHeader(ContactHeader.NAME) != null) {
				request.removeHeader(ContactHeader.NAME);
			}
			request.addHeader(contactHeader);
    } catch (Exception e) {
	    log.err("addContact",e);
    }
	}

	private void addContentDisposition(Request request) {
		try {
    		request.addHeader(headerFactory.createContentDispositionHeader("signal;handling=required"));
    } catch (Exception e) {
	    log.err("addContentDisposition",e);
    }
	}

    private void addUserAgentString(Request request) {
		try {
            List productTokens = getProductTokens();
    		request.addHeader(headerFactory.createUserAgentHeader(productTokens));
    } catch (Exception e) {
	    log.err("addUserAgentString",e);
    }
	}


	/**
	 * Adds Supported: timer, Session-Expires and Min-SE only when mSessionExpires is positive.
	 * With 800 and the client as refresher the header is "800;refresher=uac", and a timer is
	 * started that fires at expiry, 800 s from now.
	 */
	private void addSessionExpires(Request request) {
		if (mSessionExpires > 0) {
			try {
				String sid = ""+mSessionExpires;
				if (mSessionRefresher == REFRESHER_UAS) {
					sid += ";refresher=uas";
				} else {
					sid += ";refresher=uac";
					startSessionTimer(mSessionExpires,0);
				}
				request.addHeader(headerFactory.createSupportedHeader("timer"));
				request.addHeader(headerFactory.createHeader("Session-Expires",sid));
				request.addHeader(headerFactory.createHeader("Min-SE","90"));
			} catch (Exception e) {
				log.err("addSessionExpires",e);
			}
		}
	}

	/**
	 * Builds the Route from mHost and mPort; if mPort does not parse as an int, the error is
	 * logged and the request goes without a Route.
	 */
	private void addRoute(Request request, SipURI toUrl) {
		try {
			SipURI crURI = addressFactory.createSipURI(null, mHost);
			crURI.setSecure(toUrl.isSecure());
			crURI.setPort(Integer.parseInt(mPort));
			crURI.setTransportParam(getTransportParam());
			crURI.setLrParam();
			Address crtore = addressFactory.createAddress(crURI);
			request.addHeader(headerFactory.createRouteHeader(crtore));
		} catch (Exception e) {
			log.err("addRoute",e);
		}
	}

	/**
	 * Encodes the payload as UTF-8 with type application/csta+xml; failures are logged and leave
	 * the request without a body.
	 */
	private void addCstaContent(Request request, String content) {
		try {
			ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "csta+xml");
			request.setContent((content.getBytes("UTF-8")), contentTypeHeader);
		} catch (Exception e) {
			log.err("addCstaContent",e);
		}
	}

	/**
	 * Keys the transaction by the request's CSeq number; linking another request with the same
	 * number replaces the earlier entry.
	 */
	private void linkPalTransaction(Request request, Transaction trans) {
		try {
			CSeqHeader cseqHdr = (CSeqHeader)request.getHeader(CSeqHeader.NAME);
			mResponseCallback.put(cseqHdr.getSeqNumber(),trans);
		} catch (Exception e) {
			log.err("linkPalTransaction",e);
		}
	}

	/**
	 * Records the refresh CSeq so processResponse and processTimeout can recognise its outcome.
	 */
	private void linkSessionRefresh(Request request) {
		try {
			CSeqHeader cseqHdr = (CSeqHeader)request.getHeader(CSeqHeader.NAME);
			mSessionRefreshCSeq = cseqHdr.getSeqNumber();
		} catch (Exception e) {
			log.err("linkPalTransaction",e);
		}
	}


	/**
	 * Answers INFO and BYE with 200 OK. Any request body, whatever the method, is broadcast to the
	 * listeners. A BYE also gives each listener that has an event template an empty 200 notice
	 * whose expiry is now, since the session has ended.
	 */
	public void processRequest(RequestEvent arg0) {
		Request request = arg0.getRequest();
		byte[] serverresponse = (byte[]) request.getContent();
		log.deb("processRequest received : Status Code = "
				+ request.getMethod() + ":" + (serverresponse != null ? new String(serverresponse) : ""));
        Request inforequest = arg0.getRequest();
        String method = inforequest.getMethod();
		if (method.equals(Request.INFO) || method.equals(Request.BYE)) {
			try {
				Response response = messageFactory.createResponse(200,
						arg0.getRequest());
				ServerTransaction serverTransactionId = arg0
						.getServerTransaction();
				log.deb("Tessa Sending 200 O.K :" + response.toString());
				log.deb("getServerTransaction: "+(serverTransactionId==null?("(null)"):serverTransactionId.toString()));
				// The event's server transaction is only logged and then replaced by the
				// transaction attached to the request itself, which is the one used to send the
				// 200.
				serverTransactionId = (ServerTransaction)((SIPRequest)inforequest).getTransaction();
				log.deb("request.getTransaction: "+(serverTransactionId==null?("(null)"):serverTransactionId.toString()));
				try {
					serverTransactionId.sendResponse(response);
				} catch (SipException e) {
					e.printStackTrace();
				} catch (InvalidArgumentException e) {
					e.printStackTrace();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				log.err("Sending 200 Exception", e);
			}
		}
		if (serverresponse != null) {
			sendCstaResponse(new String(serverresponse));
		}
		if (method.equals(Request.BYE)) {
			long timenow = System.currentTimeMillis();
			Date expiry = new Date(timenow);
			Transaction [] translist;
			// The listener list is copied under its lock and then walked outside it, so listeners
			// can be added or removed while notices are queued.
			synchronized (mInfoCallback) {
				Transaction [] array1 = {};
				translist = mInfoCallback.toArray(array1);
			}
			for (Transaction trans : translist) {
				if (trans != null && trans.getEventTemplate() != null) {
					log.deb("sendSipEmptyResponse: trans "+trans.getTransactionId());
					SipEmptyResponseHandler output = new SipEmptyResponseHandler(200, method, trans);
					output.setTransportExpiry(expiry);
					output.enqueue();
				}
			}
		}

	}

	/**
	 * Handles responses in order: test headers first, then any Session-Expires (for any status),
	 * then routing by status. Everything after a successful 200 is keyed on the CSeq: a waiting
	 * transaction gets the body or an empty notice, and a refresh response is broadcast. 401/407
	 * are answered with credentials, and other statuses of 300 and above become errors.
	 */
	public void processResponse(ResponseEvent responseReceivedEvent) {
		log.deb("Got a response");
		Response response = responseReceivedEvent.getResponse();
		ClientTransaction responseTid = responseReceivedEvent
				.getClientTransaction();
		CSeqHeader cSeqHeader = (CSeqHeader) response
				.getHeader(CSeqHeader.NAME);
		log.deb("Response received : Status Code = " + response.getStatusCode() + " " + cSeqHeader);

		handlePalTestHeaders(response);

		try {
			Header mySession = response.getHeader("Session-Expires");
			if (mySession != null) {
				updateSessionTimer(response.getStatusCode(),((HeaderExt)mySession).getValue());
			}

		} catch (Exception e) {
			log.err("Handling Session-Expires in response", e);
		}

		// A 200 with no client transaction is a retransmission after the INVITE transaction has
		// ended, so the stored ACK is sent again.
		if (responseTid == null) {
            if (ackRequest!=null && dialog!=null) {
                log.warn("re-sending ACK");
                try {
                    dialog.sendAck(ackRequest);
                } catch (SipException e1) {
                    e1.printStackTrace();
                }
            }
		} else {
			log.deb("transaction state is " + responseTid.getState());

			log.deb("Dialog = " + responseTid.getDialog());
			log.deb("Dialog State is "
					+ responseTid.getDialog().getState());
		try {

			if (response.getStatusCode() == Response.OK) {
			    if (cSeqHeader.getMethod().equals(Request.INVITE) || cSeqHeader.getMethod().equals(Request.INFO)) {
					log.deb("Dialog after 200 OK  " + dialog);
					log.deb("Dialog State after 200 OK  "
							+ dialog.getState());
					if (cSeqHeader.getMethod().equals(Request.INVITE)) {
						// The ACK uses the CSeq number of the 200 itself and is kept in ackRequest
						// for possible retransmission.
						ackRequest = dialog.createAck(((CSeqHeader) response.getHeader("CSeq")).getSeqNumber());
						log.deb("Sending ACK");
						log.deb(ackRequest.toString());
						dialog.sendAck(ackRequest);
					}
					byte [] rawContent = (byte [])response.getContent();
					String rawContentString = rawContent != null ? new String(rawContent,"UTF-8") : "";
					Transaction trans = mResponseCallback.get(cSeqHeader.getSeqNumber());
					if (null != trans) {
						if (rawContentString.length() > 0) {
							sendCstaResponse(rawContentString, trans);
						} else {
							sendSipEmptyResponse(response.getStatusCode(), cSeqHeader.getMethod(), trans);
						}
						// Removing the entry ensures each final response is delivered to its
						// transaction once.
						mResponseCallback.remove(cSeqHeader.getSeqNumber());
					} else if (cSeqHeader.getSeqNumber() == mSessionRefreshCSeq) {
						sendCstaResponse(rawContentString);
					}

				} else if (cSeqHeader.getMethod().equals(Request.CANCEL)) {
					if (dialog.getState() == DialogState.CONFIRMED) {
						System.out
								.println("Sending BYE -- cancel went in too late !!");
						Request byeRequest = dialog
								.createRequest(Request.BYE);
						ClientTransaction ct = sipProvider
								.getNewClientTransaction(byeRequest);
						dialog.sendRequest(ct);
					}

				}
			} else if (response.getStatusCode() == Response.UNAUTHORIZED ||
					response.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED) {
				// The waiting transaction is taken out under the challenged CSeq and relinked
				// under the CSeq of the re-sent request. The re-sent transaction is held in a
				// local variable; the field inviteTid keeps its old value, while dialog is taken
				// from the new transaction.
				long infoSeq = cSeqHeader.getSeqNumber();
				Transaction trans = mResponseCallback.get(infoSeq);
				mResponseCallback.remove(infoSeq);
				AccountManagerImpl accounts = new AccountManagerImpl(mAuthuser, mDomain, mPassword);
				AuthenticationHelper aHelper = ((SipStackExt) sipStack)
						.getAuthenticationHelper(accounts, headerFactory);
				log.deb("response: " + response.toString());
				ClientTransaction inviteTid = aHelper.handleChallenge(response,
						responseReceivedEvent.getClientTransaction(), sipProvider, 5);
				SipURI rurl = addressFactory.createSipURI(mUser, mDomain);
				inviteTid.getRequest().setRequestURI(rurl);
				linkPalTransaction(inviteTid.getRequest(), trans);
				log.deb("handleChallenge: " + inviteTid.getRequest().toString());

				inviteTid.sendRequest();
				dialog = inviteTid.getDialog();
			} else if (response.getStatusCode() >= 300) {
				long infoSeq = cSeqHeader.getSeqNumber();
				Transaction trans = mResponseCallback.get(infoSeq);
				if (trans != null) {
					sendSipErrorResponse(response.getStatusCode(), cSeqHeader.getMethod(), trans);
				} else if (cSeqHeader.getSeqNumber() == mSessionRefreshCSeq) {
					sendSessionRefreshError(response.getStatusCode());
				}
				mResponseCallback.remove(infoSeq);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
       }

	}

	/**
	 * The queued handler carries mSessionExpiry, which is null if no session timer has been
	 * started.
	 */
	private void sendSipEmptyResponse(int status, String method, Transaction trans) {
		SipEmptyResponseHandler handler = new SipEmptyResponseHandler(status, method, trans);
		handler.setTransportExpiry(mSessionExpiry);
		handler.enqueue();
	}

	private void sendSipErrorResponse(int status, String method, Transaction trans) {
		SipErrorHandler handler = new SipErrorHandler(status, method, trans);
		handler.setTransportExpiry(mSessionExpiry);
		handler.enqueue();
	}

	private void sendSipErrorResponse(int status, String reason, String method, Transaction trans) {
		SipErrorHandler handler = new SipErrorHandler(status, reason, method, trans);
		handler.setTransportExpiry(mSessionExpiry);
		handler.enqueue();
	}

	/**
	 * A 491 on a refresh is retried after one second when the timer is active and the confirmed
	 * expiry is more than a second away; for example, with 5 s left the wakeup moves to now+1 s
	 * and the expiry is kept. Any other case sends BYE unless the status is 481, then tells every
	 * listener, e.g. "<info><status>408</status></info>".
	 */
	private void sendSessionRefreshError(int status){
		long timenow = System.currentTimeMillis();
		if (status == 491 && mSessionTimerState == TIMER_ACTIVE
				&& mConfirmedExpiry != null
				&& (mConfirmedExpiry.getTime()-timenow) > 1000) {
			// retry the refresh after one second
			log.warn("sendSessionRefreshError: "+status+" on session refresh: retrying in one second");
			startSessionTimer(mConfirmedExpiry,new Date(timenow+1000));

		} else {
			log.err("sendSessionRefreshError: "+status+" on session refresh");
			if (status != 481) {
				sendBye();
			}
			String infostring = "<info><status>"+status+"</status></info>";
			(new TransportLostInformer(infostring)).start();
		}
	}

	private void removeBranchID(Request reoriginatedRequest) {
		ViaHeader viaHeader = (ViaHeader) reoriginatedRequest
				.getHeader(ViaHeader.NAME);
		viaHeader.removeParameter("branch");
	}

	/**
	 * Only client transaction timeouts of type TRANSACTION are handled. An INFO timeout yields a
	 * 408 error for its transaction; another method is handled only when its CSeq is the
	 * refresh's. Any other timeout, such as one on the first INVITE, is only logged.
	 */
	public void processTimeout(TimeoutEvent arg0) {
		try {
			log.err("Time Out");
			if (!arg0.isServerTransaction() && arg0.getTimeout() == Timeout.TRANSACTION) {
				CSeqHeader cseq = (CSeqHeader)arg0.getClientTransaction().getRequest().getHeader("CSeq");
				if (cseq.getMethod().equals("INFO")) {
					long infoSeq = cseq.getSeqNumber();
					Transaction trans = mResponseCallback.get(infoSeq);
					if (trans != null) {
						sendSipErrorResponse(408, "Request Timeout", cseq.getMethod(), trans);
						mResponseCallback.remove(infoSeq);
					}
				} else if (cseq.getSeqNumber() == mSessionRefreshCSeq) {
					sendSessionRefreshError(408);
				}
			}
		} catch (Exception e) {
			log.err("processTimeout",e);
		}
	}

	public void setCstaInfoListener(Transaction transaction) {
		synchronized (mInfoCallback) {
			mInfoCallback.add(transaction);
		}
	}

	public void stopCstaInfoListener(Transaction transaction) {
		synchronized (mInfoCallback) {
			mInfoCallback.remove(transaction);
		}
	}

	/**
	 * True while the transaction is either a registered listener or still waiting for a response.
	 */
	public boolean isListenActive(Transaction transaction) {
		boolean infoFound;
		boolean invFound;
		synchronized (mInfoCallback) {
			infoFound = mInfoCallback.contains(transaction);
		}
		invFound = mResponseCallback.containsValue(transaction);
		return (infoFound || invFound);
	}

	/**
	 * Acts only on a confirmed dialog and stops the session timer first, which sets TIMER_STOPPED.
	 * Each step catches its own exception, so later steps still run.
	 */
	public void sendBye() {
		if (dialog!=null && dialog.getState()==DialogState.CONFIRMED) {
			stopSessionTimer();
			Request byeRequest = null;
			try {
				byeRequest = dialog.createRequest(Request.BYE);
            } catch (SipException e) {
	            e.printStackTrace();
            }
			ClientTransaction ct = null;
            try {
	            ct = sipProvider.getNewClientTransaction(byeRequest);
            } catch (TransactionUnavailableException e) {
	            e.printStackTrace();
            }
            try {
	            dialog.sendRequest(ct);
            } catch (TransactionDoesNotExistException e) {
	            e.printStackTrace();
            } catch (SipException e) {
	            e.printStackTrace();
            }
		}
	}

	/**
	 * Each listener gets its own copy of its event template carrying the content and current
	 * expiry. The loop stops at the first null entry, and a template that is not a
	 * CstaInfohandlerImpl causes a ClassCastException.
	 */
	private void sendCstaResponse(String cstaresponse) {
		log.deb("sendCstaResponse ...");
		Transaction [] translist;
		synchronized (mInfoCallback) {
			Transaction [] array1 = {};
			translist = mInfoCallback.toArray(array1);
		}
		for (int idx = 0; idx < translist.length; idx++) {
			Transaction trans = translist[idx];
			if (trans == null) break;
			log.deb("sendCstaResponse: trans "+trans.getTransactionId());
			CstaInfohandlerImpl servdatavalue = (CstaInfohandlerImpl)trans.getEventTemplate();
			if (servdatavalue != null) {
				CstaInfohandlerImpl event = new CstaInfohandlerImpl(servdatavalue);
				event.setContent(cstaresponse);
				event.setTransportExpiry(mSessionExpiry);
				event.enqueue();
			} else {
				log.warn("sendCstaResponse: No template");
			}
		}

	}

	/**
	 * Queues a copy of the transaction's response template carrying the content; the template
	 * itself is also given the content.
	 */
	private void sendCstaResponse(String cstaresponse, Transaction trans) {
		CstaResponse servdatavalue = (CstaResponse)trans.getResponseTemplate();
		if (servdatavalue != null) {
			CstaResponse response = new CstaResponse(servdatavalue);
			response.setResponse(cstaresponse);
			servdatavalue.setResponse(cstaresponse);
			response.setTransportExpiry(mSessionExpiry);
			response.enqueue();
		} else {
			log.warn("sendCstaResponse: No response template");
		}
	}

	/**
	 * expires is in seconds and deviation in milliseconds relative to the expiry. For 800 and
	 * -10000, the expiry is now+800000 ms and the wakeup now+790000 ms. expires*1000 is computed
	 * in int, so it wraps for values above 2147483.
	 */
	private void startSessionTimer(int expires, int deviation) {
		long timenow = System.currentTimeMillis();

		Date expiry_date = new Date(timenow+expires*1000);
		Date wakeup_date = new Date(timenow+expires*1000+deviation);
		log.info("startSessionTimer: "+expires);
		startSessionTimer(expiry_date, wakeup_date);
	}

	/**
	 * Creates the Timer thread on first use and cancels the previous task before scheduling the
	 * new one. The fields are updated together under the Timer's lock, and SessionTimerTask acts
	 * only if it is still the current task.
	 */
	private void startSessionTimer(Date expires, Date wakeup) {
		log.info("startSessionTimer: wakeup "+wakeup.toString());
		if (mTimerThread == null) {
			mTimerThread = new Timer();
		}
		if (mSessionTimer != null) {
			TimerTask timertask = mSessionTimer;
			mSessionTimer = null;
			timertask.cancel();
		}
		TimerTask newTask = new SessionTimerTask(this);
		synchronized (mTimerThread) {
			mTimerThread.schedule(newTask, wakeup);
			mSessionExpiry = expires;
			mSessionWakeup = wakeup;
			mSessionTimer = newTask;
		}
	}

	/**
	 * Cancels the pending task but keeps the Timer thread; close() cancels the thread.
	 */
	private void stopSessionTimer() {
		log.info("stopSessionTimer");
		mSessionTimerState = TIMER_STOPPED;
		if (mSessionTimer != null) {
			TimerTask timertask = mSessionTimer;
			mSessionTimer = null;
			timertask.cancel();
		}
	}

	/**
	 * Takes the number before any ';'. "1800;refresher=uac" stores 1800, selects the client as
	 * refresher, activates the timer on a 2xx and wakes 10 s before expiry. A server refresher
	 * wakes 10 s after expiry to check the server refreshed. Values of 40 or less are not stored
	 * but still schedule. 0 or less gives a wakeup 200 ms from now without updating
	 * mConfirmedExpiry. A value that is not a number throws NumberFormatException, which
	 * processResponse catches.
	 */
	private void updateSessionTimer(int statustype, String sessionexp) {
		log.info("updateSessionTimer: "+sessionexp);
		int delim = sessionexp.indexOf(';');
		String expirestring = (delim > 0) ? sessionexp.substring(0,delim) : sessionexp;
		int expires = Integer.parseInt(expirestring.trim());
		if (expires > 40) {
			mSessionExpires = expires;
		}

		if (sessionexp.contains("refresher=uas")) {
			mSessionRefresher = REFRESHER_UAS;
		} else if (sessionexp.contains("uac")) {
			mSessionRefresher = REFRESHER_UAC;
		}

		if (statustype>=200 && statustype<300 && mSessionTimerState==TIMER_INACTIVE) {
			mSessionTimerState = TIMER_ACTIVE;
			log.info("SessionTimer now ACTIVE");
		}

		if (mSessionRefresher==REFRESHER_UAS) {
			startSessionTimer(expires,10000);
			mConfirmedExpiry = mSessionExpiry;
		} else if (expires > 10) {
			startSessionTimer(expires,-10000);
			mConfirmedExpiry = mSessionExpiry;
		} else if (expires > 0) {
			startSessionTimer(expires,-800);
			mConfirmedExpiry = mSessionExpiry;
		} else {
			startSessionTimer(0,200);
		}
	}

	/**
	 * Runs only while the timer is ACTIVE and both dates are set. If the server was the refresher
	 * and the wakeup passed, the session is treated as lost with 504. If the client is the
	 * refresher, a re-INVITE with a RequestSystemStatus body is sent in the confirmed dialog, and
	 * its CSeq is recorded so its outcome takes the refresh paths.
	 */
	public synchronized void handleSessionTimer() {

		Date now_date = new Date();
		log.info("handleSessionTimer");
		if (mSessionTimerState != TIMER_ACTIVE || mSessionExpiry == null || mSessionWakeup == null) {
			return;
		}
		if (now_date.compareTo(mSessionWakeup) < 0) {
			log.err("handleSessionTimer called too early");
			long millisec = mSessionWakeup.getTime() - now_date.getTime();
			if (mTimerThread != null) {
				TimerTask timertask = new SessionTimerTask(this);
				mTimerThread.schedule(timertask, millisec);
			}
		} else if (mSessionRefresher == REFRESHER_UAS) {
			log.err("handleSessionTimer: NOT refreshed by UAS");
			sendSessionRefreshError(504);
		} else if (dialog!=null && dialog.getState()==DialogState.CONFIRMED) {
			try {
				Request refreshRequest = dialog.createRequest(Request.INVITE);
					SipURI rurl = addressFactory.createSipURI(mUser, mDomain);
				refreshRequest.setRequestURI(rurl);
				setViaRPort(refreshRequest);
				addRoute(refreshRequest, rurl);
				addContact(refreshRequest, mUser);
				addContentDisposition(refreshRequest);
				addUserAgentString(refreshRequest);
				// For the client refresher this also reschedules the timer at the current
				// mSessionExpires until the response's header adjusts it.
				addSessionExpires(refreshRequest);
				addCstaContent(refreshRequest, REQUEST_SYSTEM_STATUS );

				ClientTransaction refreshTid = sipProvider.getNewClientTransaction(refreshRequest);
				log.info(refreshRequest.toString());
				linkSessionRefresh(refreshRequest);
				dialog.sendRequest(refreshTid);
			} catch (Exception e) {
				log.err("handleSessionTimer",e);
			}

		}

	}

	/**
	 * Clears the listeners and stops the timer, then nulls the fields before tearing the stack
	 * down. Each teardown step logs its failure and continues. It expects the constructor to have
	 * created the provider, and always returns 0.
	 */
	public int close() {
		SipStack ss = sipStack;
		SipProvider sp = sipProvider;
		ListeningPoint lp = siplisteningpoint;
		log.deb("PalConnection:close: "+this.toString());
		synchronized (mInfoCallback) {
			mInfoCallback.clear();
		}
		stopSessionTimer();
		siplisteningpoint = null;
		sipProvider = null;
		sipStack = null;

		try {
			sp.removeSipListener(this);
		} catch (Exception e) {
			log.err("PalConnection:close:removeSipListener",e);
		}
		log.deb(" deleting ListeningPoint: "+lp);
		try {
			ss.deleteListeningPoint(lp);
		} catch (Exception e) {
			log.err("PalConnection:close:deleteListeningPoint",e);
		}
		log.deb(" deleting sipProvider: "+sp.toString());
		try {
			ss.deleteSipProvider(sp);
		} catch (Exception e) {
			log.err("PalConnection:close:deleteSipProvider",e);
		}
		try {
			ss.stop();
		} catch (Exception e) {
			log.err("PalConnection:close:stop",e);
		}
		if (mTimerThread != null) {
			mTimerThread.cancel();
			mTimerThread = null;
		}
		return 0; // success
	}

	/**
	 * Body of the refresh re-INVITE, asking the CSTA server for its system status.
	 */
	private static final String REQUEST_SYSTEM_STATUS =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
		+ "<RequestSystemStatus xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\"/>\r\n";

	/**
	 * Returns the first non-loopback address in the order the interfaces list them, which may be
	 * IPv6, or null when there is none.
	 */
	public static String getLocalIpAddress() throws SocketException {
		for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
			NetworkInterface intf = en.nextElement();
			for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
				InetAddress inetAddress = enumIpAddr.nextElement();
				if (!inetAddress.isLoopbackAddress()) {
					return inetAddress.getHostAddress();
				}
			}
		}
		return null;
	}

	/**
	 * Compares the address the route to mHost would use now with localIp. The helper never returns
	 * null, so only a non-empty, different address counts as a change (1); everything else is 0.
	 */
	public int isNetworkChange() {
		try {
			String newIp = getLocalIpAddress(mHost);
			if (localIp != null) {
				log.deb("isNetworkChange: Old IP = "+ localIp);
			}
			if (newIp.length() > 0 && !newIp.equals(localIp)) {
				log.deb("isNetworkChange: New IP = "+ newIp);
				log.deb("isNetworkChange: changed!");
				return 1; // true
			}
		} catch (SocketException e) {
			log.err("isNetworkChange:",e);
		}
		return 0; // false
	}

	/**
	 * On a changed address, listeners receive a transport-lost notice from a separate thread.
	 */
	public void checkNetworkChange () {
		if (isNetworkChange() != 0) {
			log.deb("Tranport is lost due to network change");
			(new TransportLostInformer("TransPortLost")).start();
		}
	}

	public static String getLocalIpAddress(String peer) throws SocketException {
		CstaLog log = CstaLog.getInstance();
		DatagramSocket s = new DatagramSocket();
		String myaddr = null;
		try {
			InetAddress peerAddr = InetAddress.getByName(peer);
			s.connect(peerAddr, 9);
			myaddr = s.getLocalAddress().getHostAddress();
	    } catch (Exception e) {
			log.err("getLocalIpAddress",e);
			myaddr = null;
	    }
		try {
			s.close();
	    } catch (Exception e) {
			log.err("getLocalIpAddress: close",e);
	    }
		if (myaddr != null) {
			log.deb("getLocalIpAddress(peer "+peer+"): "+myaddr);
			return myaddr;
		}
		try {
			myaddr = InetAddress.getLocalHost().getHostAddress();
	    } catch (Exception e) {
			log.err("getLocalIpAddress: getLocalHost",e);
			myaddr = "127.0.0.1";
	    }
		return myaddr;
	}

	/**
	 * Only transactions on TCP or NIO TCP channels can report closes; any other channel type is
	 * just logged.
	 */
	public void setupTCPChannelListener(ClientTransaction inviteClientTransaction) {
		if (inviteClientTransaction instanceof SIPTransaction) {
			SIPTransaction sipTrans = (SIPTransaction)inviteClientTransaction;
			MessageChannel mc = sipTrans.getMessageChannel();
			log.info("send INVITE: messageChannel "+mc);
			if (mc instanceof TCPMessageChannel) {
			((TCPMessageChannel)mc).setListener(this);
			}
			else if (mc instanceof NioTcpMessageChannel) {
				((NioTcpMessageChannel)mc).setListener(this);
			} else {
				log.err("setupChannelListener: no TCPMessageChannel");
			}
		} else {
			log.err("setupChannelListener: no SIPTransaction");
		}
	}

	/**
	 * A closed connection stops the session timer and tells every listener, with the channel's
	 * description as the info content.
	 */
	public void channelClosed(MessageChannel tcpChannel) {
		log.info("CLOSED "+tcpChannel);
		String infostring = "<info><messageChannel>"+tcpChannel.toString()+"</messageChannel></info>";
		stopSessionTimer();
		(new TransportLostInformer(infostring)).start();
	}

	/**
	 * The identity check lets a task that was already running when it was replaced or cancelled do
	 * nothing.
	 */
	private class SessionTimerTask extends TimerTask {
		private PalConnection conn;
		public SessionTimerTask(PalConnection conn) {
			this.conn = conn;
		}
		public void run() {
			if (conn != null && conn.mSessionTimer == this) {
				conn.handleSessionTimer();
			}
		}
	}


	public void processDialogTerminated(DialogTerminatedEvent arg0) {
	}

	public void processIOException(IOExceptionEvent arg0) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent arg0) {
	}

	/**
	 * Runs on its own thread and waits 100 ms before notifying. It then queues one
	 * TransportLostHandler per listener that has an event template, and stops at the first null
	 * entry.
	 */
	private class TransportLostInformer extends Thread {
		private String infostring;
		public TransportLostInformer(String infostring) {
			this.infostring = infostring;
		}
		public void run() {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				log.deb("TransportLostInformer: "+e.toString());
			}
			Transaction [] translist;
			synchronized (mInfoCallback) {
				Transaction [] array1 = {};
				translist = mInfoCallback.toArray(array1);
			}
			log.deb("TransportLostInformer: "+translist.length);
			for (int idx = 0; idx < translist.length; idx++) {
				Transaction trans = translist[idx];
				if (trans == null) {
					log.warn("TransportLostInformer: translist["+idx+"] == null");
					break;
				}
				log.deb("TransportLostInformer: trans "+trans.getTransactionId());
				if (trans.getEventTemplate() != null) {
					TransportLostHandler event = new TransportLostHandler(trans, this.infostring);
					event.enqueue();
				} else {
					log.warn("transportLostInformer: No template");
				}
			}
			log.deb("TransportLostInformer: done.");
		}
	}

	/**
	 * An X-PAL-ForceCurrentIP header overrides localIp, which changes what the next
	 * isNetworkChange compares against; the listening point keeps its address.
	 */
	void handlePalTestHeaders(Response response) {
		try {
			Header fcIpAddr = response.getHeader("X-PAL-ForceCurrentIP");
			if (fcIpAddr != null) {
				localIp = ""+((HeaderExt) fcIpAddr).getValue();
			}
		} catch (Exception e) {
			log.err("Handling PalTest headers in response", e);
		}
	}

}
