/*
 * Runs the client's XMPP session on top of Smack and turns server traffic into the app's chat
 * data. connectAsync builds an XMPPTCPConnection on a background thread, connects and logs in,
 * then wires the roster, chat state, archive (MAM), file transfer, group chat and carbon managers
 * and runs the first roster, room and archive sync. Incoming Message and IQ stanzas go through
 * MyStanzaListener into the process* methods, which resolve the chat's jabber id, update
 * Data.getChats(), write messages and notify open ChatSessions or the registered
 * ChatEngineListeners. mConnection is replaced or cleared from several threads, so readers that
 * must not see it change take a local copy first. Archive paging depends on call order:
 * queryMessageArchive sets mLastQueryId, and queryMessageArchivePrevious only works while that
 * cursor is set.
 */
package quatezo.android.im;

import android.os.AsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatMessageFile;
import quatezo.android.datamodel.ChatMessageGroupStatus;
import quatezo.android.datamodel.ChatRoom;
import quatezo.android.datamodel.Chats;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MucChat;
import quatezo.android.filecache.InstantMessagingFileCache;
import quatezo.android.im.filetransfer.C5FileTransferManager;
import quatezo.android.im.filetransfer.FileTransferForceNotification;
import quatezo.android.im.filetransfer.FileTransferNotification;
import quatezo.android.im.groupchat.C5GroupChatManager;
import quatezo.android.im.groupchat.Room;
import quatezo.android.im.groupchat.RoomInfoExtension;
import quatezo.android.notifications.LocalNotificationManager;
import quatezo.android.settings.SettingsView;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5Proxy;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.rsm.packet.RSMSet;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Holds one connection at a time; every failed attempt flips mUseRedundantHostIfAvailable, so
 * attempts alternate between the primary and secondary host for both XMPP and file upload.
 */
public class ChatEngine {

    static final String LOG_TAG = "ChatEngine";
    /**
     * Keyed by the registrant's toString(), so registering the same object again replaces its
     * listener, and two registrants with equal toString() overwrite each other.
     */
    private HashMap<String,ChatEngineListener> mListenerMap=new HashMap<>();
    /**
     * Null until connectAsync builds it; disconnect() and a failed connect set it back to null,
     * which makes the next connectAsync build a fresh connection and configuration.
     */
    private XMPPTCPConnection mConnection;
    /**
     * One session per jabber id; a second createSession for the same id replaces the map entry,
     * and live messages are delivered only to sessions found here.
     */
    private HashMap<String,ChatSession> mSessionMap;
    /**
     * Called for every IQ of type error, in the order they were added; duplicates are allowed and
     * each one is called.
     */
    private ArrayList<GenericListener> mIqErrorListeners;
    /**
     * Created only after a non-test connect; stays null before the first connect and for test
     * engines, and the subscribe methods then return false.
     */
    private RosterEngine mRosterEngine;
    private ChatStateManager mChatStateManager;
    private MamManager mMamManager;
    private UploadManager mUploadManager;
    private C5FileTransferManager mC5FileTransferManager;
    private C5GroupChatManager mC5GroupChatManager;
    /**
     * Set only when a connect attempt fails with an SSLHandshakeException as its cause; it selects
     * the certificate error text and is cleared at the start of every attempt and on disconnect.
     */
    private boolean mHasCertError;
    private String mLastQueryId; // current offset to query for more messages
    /**
     * Reused by queryMessageArchivePrevious to page backward; rebuilt with a page size of 100
     * whenever no archive paging is in progress.
     */
    private MamQueryBuilder mMamQuery;
    private int mReconnectInSeconds;
    /**
     * False selects the primary host and file service; the secondary is used only while this is
     * true and the secondary value is non-empty.
     */
    private boolean mUseRedundantHostIfAvailable;

    /**
     * Sets the Smack debugger class property before any connection exists, so every connection
     * built later with the debugger enabled logs through that class.
     */
    public ChatEngine() {
        ClientLog.i(LOG_TAG, "using Smack "+SmackConfiguration.getVersion());

        // we use our custom debugger going to our own ClientLog system
        System.setProperty("smack.debuggerClass", "quatezo.android.im.ConsoleDebuggerPrivat");

        mConnection = null;
        mReconnectInSeconds =0;
        mSessionMap = new HashMap<>();
        mIqErrorListeners = new ArrayList<>();
        mHasCertError=false;
        mUseRedundantHostIfAvailable=false;
        mUploadManager = new UploadManager();
    }

    /**
     * Listeners are only called from connection callbacks and stanza processing, which run on
     * Smack's threads rather than on the caller's thread.
     */
    public void registerListener(Object obj, ChatEngineListener listener) {
        mListenerMap.put(obj.toString(), listener);
        ClientLog.v(LOG_TAG,"registerListener:" + obj.toString() + " listener list size=" + mListenerMap.size());
    }

    /**
     * Pass the same object, or one with an equal toString(), that was used to register; a key that
     * is not present leaves the map unchanged.
     */
    public void unregisterListener(Object obj) {

        if(mListenerMap.containsKey(obj.toString()))
            mListenerMap.remove(obj.toString());
        ClientLog.v(LOG_TAG,"unregisterListener:" + obj.toString() + " listener list size=" + mListenerMap.size());
    }

    protected String getUserName() {
        return ServerInfo.getIMUser();
    }

    protected String getPassword() {
        return ServerInfo.getIMPassword();
    }

    public XMPPTCPConnection getConnection() {
        return mConnection;
    }

    /**
     * Chat notifications are switched on 10000 ms later on the app handler whether or not the
     * connection attempt succeeds, because connectAsync does not report its result.
     */
    public void connect() {
        connectAsync();

        MobileClientApp.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LocalNotificationManager.getInstance().enableChat();
            }
        }, 10000);
    }

    /**
     * Notifications are switched off at once on the calling thread, while the disconnect runs on a
     * new thread so the caller does not wait for it.
     */
    public void disconnectAsync() {
        ClientLog.d(LOG_TAG,"disconnectAsync");
        LocalNotificationManager.getInstance().disableChat();

        new Thread(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        }).start();
    }

    /**
     * mConnection is set to null even when disconnect throws, so a later connect never reuses a
     * broken connection object.
     */
    public void disconnect() {
        ClientLog.d(LOG_TAG,"disconnect");
        if(mConnection!=null) {
            try {
                mHasCertError = false;
                mConnection.disconnect();

            } catch (Exception e) {
                ClientLog.e(LOG_TAG, "disconnect exception " + e.getMessage());
            }
            mConnection = null;
        }
    }

    /**
     * Counts as connected only after login; a connection that has TCP and TLS but is not yet
     * authenticated returns false.
     */
    public boolean isConnected() {
        ClientLog.i(LOG_TAG,"isConnected?");

        final XMPPTCPConnection connection = mConnection; // connectAsync's thread may clear mConnection
        if(connection==null) {
            ClientLog.i(LOG_TAG,"isConnected? no mConnection");
            return false;
        }

        ClientLog.i(LOG_TAG,"isConnecte/tryind? c="+connection.isConnected() +" a="+connection.isAuthenticated());

        return connection.isAuthenticated();
    }

    /**
     * Returns the certificate-specific message only after the last attempt failed its SSL
     * handshake; every other failure gives the generic message.
     */
    int getErrorMessageId(){
        if(mHasCertError)
            return R.string.im_not_connected_cert;
        return R.string.im_not_connected;

    }


    /**
     * The log names the host about to be used: while the flag is still true the switch goes back
     * to the 1st host, otherwise to the 2nd.
     */
    private void switchServerHost( ){
        ClientLog.d(LOG_TAG,"switchServerHost to "+(mUseRedundantHostIfAvailable?"1st":"2nd"));
        mUseRedundantHostIfAvailable = !mUseRedundantHostIfAvailable;
    }

    /**
     * Falls back to the primary host when the secondary is empty, so with only one host set the
     * switch has no effect: flag true and empty host2 still returns getIMHost().
     */
    private String getServerHost(){
        String host = ServerInfo.getIMHost();
        if ( mUseRedundantHostIfAvailable && !ServerInfo.getIMHost2().isEmpty() )
            host=ServerInfo.getIMHost2();
        ClientLog.d(LOG_TAG,"getServerHost "+host+" ("+mUseRedundantHostIfAvailable+")");
        return host;
    }

    /**
     * Uses the same flag as getServerHost, so uploads go to the file service that pairs with the
     * XMPP host in use.
     */
    protected String getFileTransferRestPath() {
        String path = ServerInfo.getIMFileTransferService();
        if ( mUseRedundantHostIfAvailable && !ServerInfo.getIMFileTransferService2().isEmpty() )
            path = ServerInfo.getIMFileTransferService2();
        ClientLog.d(LOG_TAG,"getFileTransferRestPath "+path+" ("+mUseRedundantHostIfAvailable+")");
        return path;
    }

    /**
     * All work runs on a new thread in this order: build or disconnect the connection, connect,
     * set up the roster, log in, enable reconnection, get the managers, enable carbons, then do
     * the first sync. An existing connection is disconnected and connected again rather than
     * rebuilt.
     */
    private void connectAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    ClientLog.d(LOG_TAG,"trying to connect to " + getServerHost() + ":" + ServerInfo.getIMPort());
                    ClientLog.d(LOG_TAG, "user " + getUserName() + " password *** " + "(" + ServerInfo.getIMDomain() + ")");
                    ClientLog.d(LOG_TAG, "mConnection=" + mConnection);
                if (mConnection == null) {
                    SSLContext context;
                    try {
                        // Without a TLS implementation the attempt stops here without switching
                        // hosts or touching mConnection.
                        context = SSLContext.getInstance("TLS");
                    } catch (NoSuchAlgorithmException nsae) {
                        ClientLog.e(LOG_TAG, "connect exception " + nsae.getMessage());
                        return;
                    }

                    try {
                        // Null key and trust managers select the platform defaults; a
                        // KeyManagementException is only logged and the context is still passed to
                        // the builder.
                        context.init(null, null, new SecureRandom());
                        context.getServerSocketFactory();
                    } catch (KeyManagementException kme) {
                        ClientLog.e(LOG_TAG, "init SSLContext exception" + kme.getMessage());
                    }

                    try {
                        // Called before getIMResource() is read for the builder, so each newly
                        // built connection takes its resource from the reset state.
                        UserInfo.resetIMResource();

                        // The Smack debugger is enabled only when logging is on and the logging
                        // level is exactly 2.
                        boolean privateDebug = SettingsView.getLoggingStatus() && SettingsView.getLoggingLevel() == 2;

                        DomainBareJid domain = JidCreate.domainBareFrom(ServerInfo.getIMDomain());
                        XMPPTCPConnectionConfiguration.Builder builder;
                        // InetAddress.getByName resolves the chosen host here, so a name that does
                        // not resolve fails in the catch below, before any socket is opened; the
                        // connect timeout is 30000 ms.
                        builder =
                                XMPPTCPConnectionConfiguration.builder()
                                        .setUsernameAndPassword(getUserName(), getPassword())
                                        .setXmppDomain(domain)
                                        .setHostAddress(InetAddress.getByName(getServerHost()))
                                        .setPort(ServerInfo.getIMPort())
                                        .setConnectTimeout(30000)
                                        .setDebuggerEnabled(privateDebug)
                                        .setResource(UserInfo.getIMResource());

                        builder.setSendPresence(true);
                        // With ifpossible, TLS is used when the server offers it and the session
                        // stays unencrypted when it does not.
                        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible);

                        builder.setKeystoreType(null);
                        builder.setKeystorePath(null);
                        builder.setCustomSSLContext(context);
                        // Hostnames are checked with the default HttpsURLConnection verifier, the
                        // same one the platform's HTTPS calls use.
                        builder.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                        XMPPTCPConnectionConfiguration config = builder.build();

                        mConnection = new XMPPTCPConnection(config);
                        // FromMode.USER makes outgoing stanzas carry the logged-in user's address
                        // as their from attribute.
                        mConnection.setFromMode(XMPPConnection.FromMode.USER);
                        mConnection.addConnectionListener(new MyConnectionListener());
                        mConnection.setUseStreamManagement(true);
                        // Stream management is on but resumption is off, so a dropped stream
                        // starts a new session instead of resuming the old one.
                        mConnection.setUseStreamManagementResumption(false);
                        // The listener runs asynchronously and the filter admits only Message and
                        // IQ stanzas, so presence never reaches MyStanzaListener.
                        mConnection.addAsyncStanzaListener(new MyStanzaListener(), new StanzaFilter() {
                            @Override
                            public boolean accept(Stanza stanza) {
                                return (stanza instanceof Message) || (stanza instanceof IQ);
                            }
                        });

                    } catch (UnknownHostException | XmppStringprepException uhe) {
                        ClientLog.e(LOG_TAG, "could get get serviceName for chat.example: " + uhe.getMessage());
                        ChatEngine.this.switchServerHost();
                        return;
                    }
                    // Turns off Smack's local SOCKS5 proxy process-wide; it runs only when a new
                    // connection is built.
                    Socks5Proxy.setLocalSocks5ProxyEnabled(false);
                }
                else if (mConnection.isConnected()) {
                    mConnection.disconnect();
                }
                mHasCertError=false;

                // Guards against the connection being cleared by disconnect() on another thread
                // between the block above and connect.
                if (mConnection == null) {
                    ClientLog.e(LOG_TAG,"connectAsync: no mConnection");
                    return;
                }

                ClientLog.d(LOG_TAG,"connectAsync: trying to connect");
                // connect and login block this thread; any exception from here to the end jumps to
                // the catch, so the later setup steps are skipped.
                mConnection.connect();
                ClientLog.d(LOG_TAG,"connectAsync: connected");
                    // A test engine switches the roster to manual subscriptions and gets no
                    // RosterEngine, so the sync calls below must also be skipped for it.
                    if (isTestEngine()) {
                        ClientLog.i(LOG_TAG, "test engine using dummy roster and MAM");

                        Roster roster = Roster.getInstanceFor(mConnection);
                        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
                    } else
                        mRosterEngine = new RosterEngine(mConnection);

                ClientLog.d(LOG_TAG,"connectAsync: trying to login");
                mConnection.login();
                ClientLog.d(LOG_TAG,"login");

                ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(mConnection);
                // After each loss Smack waits a random delay that grows with every attempt, and
                // reports it through reconnectingIn.
                reconnectionManager.setReconnectionPolicy( ReconnectionManager.ReconnectionPolicy.RANDOM_INCREASING_DELAY );
                reconnectionManager.enableAutomaticReconnection();
                ClientLog.i(LOG_TAG,"automatic reconnection enabled="+reconnectionManager.isAutomaticReconnectEnabled());

                mChatStateManager = ChatStateManager.getInstance(mConnection);
                mMamManager = MamManager.getInstanceFor(mConnection);
                // A server without MAM support is only logged; mMamManager stays set, so archive
                // queries are still attempted.
                if (!mMamManager.isSupportedByServer()) {
                    ClientLog.e(LOG_TAG,"MAM XEP-0313 is not supported by server");
                }
                mC5FileTransferManager = C5FileTransferManager.getInstanceFor(mConnection);
                    mC5GroupChatManager = C5GroupChatManager.getInstanceFor(mConnection);

                    // With carbons enabled, messages this account sends from other clients arrive
                    // wrapped as "sent" carbons, which MyStanzaListener unwraps.
                    CarbonManager carbonManager = CarbonManager.getInstanceFor(mConnection);
                    if (!carbonManager.isSupportedByServer()) {
                        ClientLog.e(LOG_TAG,"Carbon Copy XEP-0280 is not supported by server");
                    } else {
                        carbonManager.enableCarbons();
                    }

                    // The first sync runs on this connect thread after login: roster request, then
                    // rooms (which join each one), then the newest archive page.
                    if (!isTestEngine()) {
                        mRosterEngine.request();
                        queryRooms();
                        queryMessageArchive();
                    }
                }
                catch (Exception e) {
                    ClientLog.e( LOG_TAG, "connectAsync exception " + e.getMessage() );
                    if ( mConnection!=null && !mConnection.isConnected() ) {
                        mConnection = null;
                        if ( e.getCause()!=null && e.getCause() instanceof SSLHandshakeException)
                            mHasCertError=true;
                        ChatEngine.this.switchServerHost();
                    }
                }
            } // run
        }).start();
    }

    /**
     * Returns null for an empty id; otherwise the new session is started and stored, and any
     * earlier session for that id is dropped from the map without being touched.
     */
    public ChatSession createSession(String jabberId) {
        ClientLog.i(LOG_TAG,"createSession for jabberId="+jabberId);
        if(jabberId.isEmpty()) {
            ClientLog.e(LOG_TAG,"createSession for empty jabberId");
            return null;
        }

        ChatSession session = new ChatSession(jabberId);
        mSessionMap.put(jabberId, session);
        session.startChat();



        ClientLog.i(LOG_TAG,"createSession done. available sessions: "+mSessionMap.size());
        return session;
    }

    /**
     * Removes by jabber id only when this exact object is still stored; if a newer session has
     * replaced it, nothing is removed and an error is logged.
     */
    public void removeSession(ChatSession chatSession) {
        ClientLog.i(LOG_TAG,"removeSession for "+chatSession.getJabberId());
        if(!mSessionMap.containsValue(chatSession))
           ClientLog.e(LOG_TAG,"removeSession: session not found");
        else
            mSessionMap.remove(chatSession.getJabberId());
    }

    /**
     * Returns false when there is no connection, when it is not connected or when the send is
     * interrupted; other exceptions from sendPacket reach the caller.
     */
    public boolean sendPacket(Stanza packet) {
        try {
            final XMPPTCPConnection connection = mConnection; // may be cleared by disconnect
            if (connection == null) {
                ClientLog.e(LOG_TAG,"sendPacket: no mConnection");
                return false;
            }
            connection.sendPacket(packet);
            return true;
        } catch (SmackException.NotConnectedException nce) {
            ClientLog.e(LOG_TAG,"sendPacket: not connected "+nce.getMessage());
        } catch (InterruptedException ie) {
            ClientLog.e(LOG_TAG,"sendPacket: interruped "+ie.getMessage());
        }

        return false;
    }


    /**
     * The four subscription methods only delegate to RosterEngine, and each returns false while
     * there is none.
     */
    boolean subscribe(String jabberId) {
        ClientLog.i(LOG_TAG,"subscribe "+jabberId);
        if(mRosterEngine==null) {
            ClientLog.e(LOG_TAG, "subscribe failed due to missing roster");
            return false;
        }

        return mRosterEngine.subscribe(jabberId);
    }

    boolean subscribed(String jabberId) {
        ClientLog.i(LOG_TAG,"subscribed "+jabberId);
        if(mRosterEngine==null) {
            ClientLog.e(LOG_TAG, "subscribed failed due to missing roster");
            return false;
        }

        return mRosterEngine.subscribed(jabberId);
    }

    boolean unsubscribe(String jabberId) {
        ClientLog.i(LOG_TAG,"unsubscribe "+jabberId);
        if(mRosterEngine==null) {
            ClientLog.e(LOG_TAG, "unsubscribe failed due to missing roster");
            return false;
        }

        return mRosterEngine.unsubscribe(jabberId);
    }

    boolean unsubscribed(String jabberId) {
        ClientLog.i(LOG_TAG,"unsubscribed "+jabberId);
        if(mRosterEngine==null) {
            ClientLog.e(LOG_TAG, "unsubscribed failed due to missing roster");
            return false;
        }

        return mRosterEngine.unsubscribed(jabberId);
    }

    /**
     * True while an earlier archive page reported more messages, meaning
     * queryMessageArchivePrevious can fetch older pages.
     */
    boolean isQueryMessageArchivePending() {

        return mLastQueryId != null;
    }

    /**
     * Always fetches the newest page of up to 100 messages; the builder is reused only while
     * paging is in progress. Returns true when the archive is exhausted or the result is null,
     * false when older pages remain.
     */
    boolean queryMessageArchive() {
        ClientLog.i(LOG_TAG,"queryMessageArchive");
        if(getMamManager()==null) {
            ClientLog.w(LOG_TAG, "queryMessageArchive: no MamManager");
            return false;
        }

        if(mLastQueryId==null || mMamQuery ==null) {
            mMamQuery = new MamQueryBuilder(getMamManager()).setMax(100);
        }

        MamManager.MamQueryResult result = mMamQuery.queryMostRecent();
        return querySessionMessageArchiveFromResult(result);
    }

    /**
     * Returns true without querying when no cursor is set, so callers treat it as finished;
     * otherwise it fetches up to 100 messages older than mLastQueryId.
     */
    boolean queryMessageArchivePrevious() {
        ClientLog.i(LOG_TAG,"queryMessageArchivePrevious");

        if(mLastQueryId==null || mMamQuery ==null) {
            ClientLog.e(LOG_TAG, "queryMessageArchivePrevious without query pending");
            return true;
        }

        MamManager.MamQueryResult result = mMamQuery.pagePrevious(mLastQueryId,100);

        return querySessionMessageArchiveFromResult(result);
    }

    /**
     * The archive page is used only to find chat peers; the messages themselves are loaded by a
     * ChatSession query per peer. For example, a page with messages between the user and a@x and
     * in room r@conf gives the set {user, a@x, r@conf}, and after removing the user, a@x and
     * r@conf are queried if each has a contact.
     */
    private boolean querySessionMessageArchiveFromResult(MamManager.MamQueryResult result) {
        if (result == null) {
            ClientLog.e(LOG_TAG, "queryMessageArchive: empty result");
            return true;
        }

        List<Forwarded> list = result.forwardedMessages;
        HashSet<String> chatSet = new HashSet<>();

        for (Forwarded f : list) {
            ClientLog.i(LOG_TAG, "element_name=" + f.getElementName());

            // Assumes every forwarded archive item wraps a Message; any other stanza type would
            // fail this cast.
            Message innerMessage = (Message) f.getForwardedStanza();

            String localJid = XmppUtility.getToOrEmpty(innerMessage);
            String remoteJid = XmppUtility.getFromOrEmpty(innerMessage);

            // verify if group chat already exists
            if ( innerMessage.getType()==Message.Type.groupchat && Data.getChats().getByJabberId(localJid)==null )
                queryRoom( localJid );

            chatSet.add(localJid);
            chatSet.add(remoteJid);

            String innerBody = innerMessage.getBody() == null ? "" : innerMessage.getBody();
            // The body is masked so only its leading characters reach the log, never the full
            // text.
            ClientLog.i(LOG_TAG, "message (" + innerMessage.getStanzaId() + ") from " + remoteJid + " to " + localJid + ": " + innerBody.replaceAll("(.{0,2}).*", "$1*****"));
        }

        // remove current user's jabber id
        chatSet.remove(UserInfo.getJabberId());

        String chatString = "";
        for (String chatJid : chatSet)
            chatString += chatJid + " ";
        ClientLog.i(LOG_TAG, "found following chat peers: " + chatString);

        for (String chatJid : chatSet) {
            // These sessions are used only for the archive query and are not put into mSessionMap,
            // so live messages are not delivered to them.
            ChatSession session = new ChatSession(chatJid);

            // query only jabber ids with a contact
            if (session.getContact() != null)
                session.queryMessageArchive(chatJid);
        }

        // The cursor is the id of the oldest item on this page, which pagePrevious uses as its
        // starting point for the next older page.
        RSMSet rsmSet = result.mamFin.getRSMSet();
        ClientLog.v(LOG_TAG, "MAWI rsmSet: first=" + rsmSet.getFirst() + " last=" + rsmSet.getLast());
        mLastQueryId = rsmSet.getFirst();

        // Clearing the cursor once the server reports the archive complete makes the next
        // queryMamAsync start again at the newest page.
        if(result.mamFin.isComplete()) {
            ClientLog.i(LOG_TAG,"queryMessageArchive global query fin");
            mLastQueryId=null;
        }

        return mLastQueryId == null;
    }

    /**
     * Syncs local group chats with the rooms the group chat manager lists. Each listed room is
     * joined, its members, admins and owners become the ChatRoom's members and the room is
     * written; rooms new to this device also get a chat and an archive query. Local rooms that are
     * no longer listed are marked LEFT.
     */
    void queryRooms() {
        ClientLog.i(LOG_TAG,"queryRooms");

        List<Room> rooms = null;

        if (mC5GroupChatManager!=null) {
            try {
                rooms = mC5GroupChatManager.listRooms();
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                ClientLog.e(LOG_TAG, "queryRooms: listRooms exception "+e.getMessage());
            }
        }

        if (rooms==null) {
            ClientLog.e(LOG_TAG,"queryRooms: no rooms returned");
            return;
        }

        // Starts with every local group chat and drops each one the server lists, so what remains
        // at the end is the set of rooms the user is no longer in.
        HashSet<String> assumeLeavedRooms = new HashSet<>();

        for (Chat existingChat: Data.getChats().getWithFilter(Chats.Filter.GROUP_CHAT))
            assumeLeavedRooms.add(existingChat.getJabberId());

        for (Room room : rooms) {
            ClientLog.i(LOG_TAG, "found room "+room.toString());
            String roomJabberId = room.getJid().toString();

            if( assumeLeavedRooms.contains(roomJabberId))
                assumeLeavedRooms.remove(roomJabberId);

            ChatRoom chatRoom = new ChatRoom(roomJabberId,room.getName(),room.getCreated());
            // Stays empty when the join fails or getMembers throws; if getAdmins or getOwners
            // throws, the affiliates read before the failure are kept.
            List<Affiliate> members = new ArrayList<>();
            MultiUserChat muc=null;
            try {
                muc = mC5GroupChatManager.join( JidCreate.entityBareFrom(room.getJid()));
            } catch (XmppStringprepException e) {
                ClientLog.e(LOG_TAG,"queryRooms: join exception " + e.getMessage());
            }
            if (muc != null) {
                try {
                    members = muc.getMembers();
                    members.addAll(muc.getAdmins());
                    members.addAll(muc.getOwners());

                } catch (SmackException.NotConnectedException | SmackException.NoResponseException | XMPPException.XMPPErrorException | InterruptedException e) {
                    ClientLog.e(LOG_TAG, "queryRooms: listRooms exception " + e.getMessage());
                }
            }

            for (Affiliate member:members) {
                chatRoom.addMember(member.getJid().toString(), getRole(member.getAffiliation()));
                ClientLog.i(LOG_TAG, "room "+room.getName()+" member="+member.getJid()+"/"+member.getAffiliation());
            }
            // The group chat manager's service user takes part in rooms too, so it is removed so
            // it does not appear as a member.
            chatRoom.removeMember(mC5GroupChatManager.getServiceUser());
            chatRoom.write();

            // Only rooms unknown locally get a chat and an archive query; known rooms are updated
            // only through the ChatRoom written above.
            if (Data.getChats().getByJabberId(roomJabberId)==null) {
                // add a new chat
                Contact groupContact = new Contact( room.getName()/*contactName*/, roomJabberId);
                MucChat mucChat = new MucChat(groupContact, chatRoom);
                Data.getChats().add(mucChat);
                ClientLog.i(LOG_TAG,"queryRooms: query messages for new group chat: "+roomJabberId);
                ChatSession session = new ChatSession(roomJabberId);
                session.queryMessageArchive(roomJabberId);
            }
        }

        // check if we really are no longer in any of the leaved ones
        for (String leavedRoomJabberId:assumeLeavedRooms) {
            MucChat chat = Data.getChats().getByRoomJabberId(leavedRoomJabberId);
            if (chat!=null) {
                ClientLog.i(LOG_TAG,"queryRooms: no member anymore in room "+chat.getChatRoom().getName());
                chat.getChatRoom().setMyRole(ChatRoom.Role.LEFT);
                chat.getChatRoom().write();
            }
        }

        ClientLog.i(LOG_TAG,"chat rooms found: "+Data.getChats().getGroupContactList().size());
    }

    /**
     * Builds or refreshes one room from service discovery. The name is the first non-empty
     * conference/text identity, and the method stops if there is none; the creation date comes
     * from the room info form or defaults to now. Affiliates are collected after joining, then an
     * existing chat gets the new room and contact, or a new chat is added and its archive queried.
     */
    public void queryRoom(String jabberId){
        ClientLog.i(LOG_TAG,"queryRoom jabberId="+jabberId);

        String roomName="";
        DiscoverInfo info = null;
        // Reads mConnection directly, so this must only be called while a connection exists.
        ServiceDiscoveryManager discoveryManager = ServiceDiscoveryManager.getInstanceFor(mConnection);

        EntityBareJid roomJabberId;
        try {
            roomJabberId = JidCreate.entityBareFrom(jabberId);
        }catch (XmppStringprepException se) {
            ClientLog.e( LOG_TAG, "queryRoom for invalid jabberId "+jabberId+": "+se.getMessage());
            return;
        }
        try {
            info = discoveryManager.discoverInfo(roomJabberId);
        } catch ( SmackException.NoResponseException | SmackException.NotConnectedException | XMPPException.XMPPErrorException | InterruptedException e) {
            ClientLog.e( LOG_TAG, "queryRoom: exception while discovering "+e.getMessage());
            return;
        }

        ClientLog.i(LOG_TAG, "found " + info);

        // Identities are scanned in the order discovery returned them, and the first non-empty
        // name wins.
        for (DiscoverInfo.Identity identity : info.getIdentities("conference", "text")) {
            roomName = identity.getName();
            if (!roomName.isEmpty())
                break;
        }

        if ( roomName.isEmpty() ) {
            ClientLog.e( LOG_TAG, "queryRoom discovered empty name. jid="+jabberId+" name="+roomName);
            return;
        }

        Date createdAt = new Date();
        // The creation date is read only when the discovery result carries a jabber:x:data form
        // that has a roominfo_creationdate field with at least one value.
        DataForm extension = (DataForm)info.getExtension("jabber:x:data");
        if (extension!=null) {
            FormField extensionCreatedAt = extension.getField("x-muc#roominfo_creationdate");
            if (extensionCreatedAt!=null) {
                List<String> values = extensionCreatedAt.getValues();
                if (values.size()>0) {
                    String isoDateCreated = values.get(0);
                    createdAt = Utilities.getDateFromISO8601String(isoDateCreated);
                }
            }
        }
        ClientLog.i(LOG_TAG,"found room "+roomName+" created="+createdAt.toString());

        MultiUserChat muc= mC5GroupChatManager.join(roomJabberId);

        List<Affiliate> members= new ArrayList<>();
        if (muc!=null) {
            try {
                members = muc.getMembers();
                members.addAll(muc.getAdmins());
                members.addAll(muc.getOwners());

            } catch (SmackException.NotConnectedException | SmackException.NoResponseException | XMPPException.XMPPErrorException | InterruptedException e) {
                ClientLog.e(LOG_TAG, "queryRooms: listRooms exception " + e.getMessage());
            }
        }

        ChatRoom chatRoom = new ChatRoom(jabberId,roomName,createdAt);
        Contact groupContact = new Contact( roomName/*contactName*/, jabberId);
        MucChat mucChat = new MucChat(groupContact, chatRoom);

        // Later changes go to the ChatRoom that mucChat returns, so the object written at the end
        // is the one the MucChat holds.
        chatRoom=mucChat.getChatRoom();
        for (Affiliate member:members) {
            // An affiliate equal to the service user marks the room as a server room instead of
            // being added as a member.
            if(member.getJid().toString().equals(mC5GroupChatManager.getServiceUser()))
                chatRoom.setServerRoom();
            else
                chatRoom.addMember(member.getJid().toString(), getRole(member.getAffiliation()));
            ClientLog.i(LOG_TAG, "room affiliation for "+roomName+": "+member.getJid()+"="+member.getAffiliation());
        }
        chatRoom.removeMember(mC5GroupChatManager.getServiceUser());

        MucChat existingChat = Data.getChats().getByRoomJabberId(jabberId);

        if (existingChat!=null) {
            // update
            existingChat.setChatRoom(chatRoom);
            existingChat.setContact(groupContact);
        }
        else {
            // create
            ClientLog.i(LOG_TAG,"query messages for new group chat: "+jabberId);
            Data.getChats().add(mucChat);
            ChatSession session = new ChatSession(jabberId);
            session.queryMessageArchive(jabberId);
        }

        // Written after both the update and the create branch, so the stored room always matches
        // the affiliates read just now.
        chatRoom.write();


    }

    /**
     * Returns the new room's jabber id, or "" when creation fails. Locally the creator is the only
     * member, with role OWNER, until a later queryRooms reads the server's list.
     */
    String createRoom(String name){
        ClientLog.i(LOG_TAG,"createRoom "+name);

        String description = "Room "+name+" created by "+UserInfo.getFullName();
        MultiUserChat muc;
        try {
            muc = mC5GroupChatManager.create(name, description);
            String jabberId = muc.getRoom().toString();
            ChatRoom chatRoom = new ChatRoom(jabberId,name,new Date());
            chatRoom.addMember(UserInfo.getJabberId(), ChatRoom.Role.OWNER);

            chatRoom.write();
            if (Data.getChats().getByJabberId(jabberId)==null) {
                // add a new chat
                Contact groupContact = new Contact( name/*contactName*/, jabberId);
                MucChat mucChat = new MucChat(groupContact, chatRoom);
                Data.getChats().add(mucChat);
            }
            return jabberId;
        } catch (SmackException.NoResponseException | SmackException.NotConnectedException | XMPPException.XMPPErrorException | MultiUserChatException.MucAlreadyJoinedException | MultiUserChatException.NotAMucServiceException | IllegalArgumentException | InterruptedException e) {
            ClientLog.e(LOG_TAG,"createRoom exception "+e.getMessage());
        }

        return "";
    }

    /**
     * Joins first because destroying a room needs a MultiUserChat; the user's own bare jid is
     * passed as destroy's alternate-address argument. Local data is removed only after destroy
     * succeeds, and the method returns false when the join gives no room or any step throws.
     */
    boolean deleteRoom(String jabberId){
        ClientLog.d(LOG_TAG,"deleteRoom jabberId="+jabberId);
        boolean result=false;

        MultiUserChat muc;
        try {
            muc = mC5GroupChatManager.join(JidCreate.entityBareFrom(jabberId));
            if (muc != null) {
                muc.destroy("room deleted by user",JidCreate.entityBareFrom(UserInfo.getJabberId()));

                MucChat mucChat = Data.getChats().getByRoomJabberId(jabberId);
                if (mucChat!=null) {
                    Data.getChats().remove(mucChat);
                    mucChat.getChatRoom().delete();
                }

                result=true;
            }
        } catch (XmppStringprepException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | SmackException.NoResponseException | InterruptedException e) {
            ClientLog.e(LOG_TAG,"deleteRoom exception "+e.getMessage());
        }

        return result;
    }

    /**
     * Returns false for an id that is not a valid entity bare jid; otherwise returns the group
     * chat manager's result.
     */
    boolean leaveRoom(String jabberId){
        ClientLog.d(LOG_TAG,"leaveRoom jabberId="+jabberId);

        EntityBareJid roomJabberId;
        try {
            roomJabberId = JidCreate.entityBareFrom(jabberId);
        }catch (XmppStringprepException se) {
            ClientLog.e( LOG_TAG, "leaveRoom: invalid jabberId "+jabberId);
            return false;
        }

        return ( mC5GroupChatManager.leave(roomJabberId));
    }

    /**
     * The server rename runs first, and a failure returns false with no local change. After that
     * the stored name and contact are replaced and a NAMECHANGED notice goes to the room; the
     * method returns true even if that notice cannot be sent.
     */
    public boolean renameRoom(String jabberId, String name, String description) {
        try {
            mC5GroupChatManager.rename(jabberId,name,description);
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException e) {
            ClientLog.e( LOG_TAG, "renameRoom roomJabberId="+jabberId+" exception "+e.getMessage());
            return false;
        }

        MucChat mucChat = Data.getChats().getByRoomJabberId(jabberId);
        if (mucChat!=null) {
            ChatRoom chatRoom = mucChat.getChatRoom();
            chatRoom.setName(name);
            Contact groupContact = new Contact(name, jabberId);
            mucChat.setChatRoom(chatRoom);
            mucChat.setContact(groupContact);
            chatRoom.write();
        }

        MultiUserChat muc = null;
        try {
            muc = mC5GroupChatManager.join( JidCreate.entityBareFrom(jabberId) );
        } catch (XmppStringprepException e) {
            ClientLog.e(LOG_TAG,"renameRoom join exception " + e.getMessage());
        }
        if (muc != null)
            sendRoomInfoMessage(muc, UserInfo.getJabberId(), "NAMECHANGED", name);
        else
            ClientLog.e(LOG_TAG,"renameRoom no chat found for "+jabberId);

        return true;
    }
    /**
     * Adding invites each participant, records them as MEMBER and sends ADDED. Removing sends a
     * REMOVED notice for each participant before all memberships are revoked in one request, then
     * removes them locally. An exception part-way leaves the earlier participants already
     * processed and returns false.
     */
    public boolean changeRoom(String groupJabberId, List<String> participantJabberIds, boolean add) {
        ClientLog.d(LOG_TAG,"inviteToRoom jabberId="+groupJabberId);

        boolean result=false;
        try {

            MucChat existingChat = Data.getChats().getByRoomJabberId(groupJabberId);
            if ( existingChat == null ) {
                ClientLog.e(LOG_TAG,"no mucChat for room "+groupJabberId);
                return false;
            }

            MultiUserChat muc = mC5GroupChatManager.join(JidCreate.entityBareFrom(groupJabberId));
            if (muc != null) {
                if (add) {
                    for (String participantJabberId : participantJabberIds) {
                        muc.invite( JidCreate.entityBareFrom(participantJabberId), "invited by " + UserInfo.getFullName());
                        existingChat.getChatRoom().addMember(participantJabberId, ChatRoom.Role.MEMBER);
                        sendRoomInfoMessage(muc,participantJabberId, "ADDED",existingChat.getContact().getFullName());
                    }
                } else { //remove members
                    List<EntityBareJid> jids = new ArrayList<>();
                    for (String participantJabberId : participantJabberIds) {
                        jids.add( JidCreate.entityBareFrom(participantJabberId));
                        sendRoomInfoMessage(muc,participantJabberId, "REMOVED",existingChat.getContact().getFullName());
                    }
                    muc.revokeMembership(jids);
                    existingChat.getChatRoom().removeMembers(participantJabberIds);
                }
                result=true;
            }
        } catch (XmppStringprepException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | SmackException.NoResponseException | InterruptedException e) {
            ClientLog.e(LOG_TAG,"inviteToRoom exception "+e.getMessage());
        }

        return result;
    }

    /**
     * The body holds only the mode, while RoomInfoExtension carries the affected jid, the mode and
     * the room name; processChatContentMessage turns such messages into ChatMessageGroupStatus
     * entries. An invalid jid means nothing is sent.
     */
    private void sendRoomInfoMessage(MultiUserChat muc, String jabberId, String mode, String name) {
        EntityBareJid entityBareJid;
        try{
            entityBareJid = JidCreate.entityBareFrom(jabberId);
        }catch (XmppStringprepException se) {
            ClientLog.e( LOG_TAG, "sendRoomInfoMessage: invalid jabberId "+jabberId);
            return;
        }

        Message xmppMessage = new Message();
        xmppMessage.setBody( mode );
        RoomInfoExtension roomInfoExtension = new RoomInfoExtension();
        roomInfoExtension.jid = entityBareJid;
        roomInfoExtension.mode =  mode;
        roomInfoExtension.name =  name;
        xmppMessage.addExtension(roomInfoExtension);
        try{
            muc.sendMessage( xmppMessage );
        } catch(SmackException.NotConnectedException | InterruptedException e) {
            ClientLog.e(LOG_TAG,"sendRoomInfo: could not send message. " + e.getMessage());
        }
    }

    public  ChatManager getChatmanager() {
        // Smack returns the same ChatManager for the same connection, so after a reconnect that
        // builds a new connection this returns a different manager.
        return ChatManager.getInstanceFor(mConnection);
    }

    public C5GroupChatManager getC5GroupChatManager() {
        return mC5GroupChatManager;
    }

    public ChatStateManager getChatStateManager(){
        return mChatStateManager;
    }

    public MamManager getMamManager() {
        return mMamManager;
    }

    public C5FileTransferManager getC5FileTransferManager() {
        return mC5FileTransferManager;
    }

    public HashMap<String, ChatEngineListener> getListenerMap() {
        return mListenerMap;
    }

    public void sendVideoAsync(final String jabberId, File videoFile, String body, String contentType, ChatEngineListener listener) {
        // Uploads use the file service that pairs with the current host, so after a host switch
        // they go to the secondary service when one is set.
        mUploadManager.upload( getFileTransferRestPath(), jabberId, videoFile, body, contentType, UploadManager.FileType.VIDEO, listener);
    }

    public void sendImageAsync(final String jabberId, File imageFile, String body, String contentType, ChatEngineListener listener) {
        mUploadManager.upload( getFileTransferRestPath(), jabberId, imageFile, body, contentType,  UploadManager.FileType.IMAGE, listener);
    }

    public void sendFileAsync(final String jabberId, File file, String body, String contentType, ChatEngineListener listener) {
        ClientLog.d(LOG_TAG, "sendFileAsync file=" + file.toString());
        mUploadManager.upload( getFileTransferRestPath(), jabberId,file, body, contentType, UploadManager.FileType.FILE, listener);
    }

    /**
     * Mirrors Smack's ChatState values for listeners; UNKNOWN covers a chat-state message whose
     * state matched none of them.
     */
    public enum ChatStatus {
        UNKNOWN,
        ACTIVE,
        INACTIVE,
        GONE,
        COMPOSING,
        PAUSED
    }

    /**
     * Only error IQs reach the registered IQ error listeners; all other IQs are just logged. This
     * runs on Smack's async listener thread.
     */
    private void processIQStanza(IQ iq) {
        ClientLog.i(LOG_TAG, "processIQStanza: " + iq.toString());
        ClientLog.i(LOG_TAG, "processIQStanza: type=" + iq.getType() + " error=" + iq.getError());

        if ( iq.getType() == IQ.Type.error ) {
            for (GenericListener iqErrorListener : mIqErrorListeners)
                iqErrorListener.invoke(iq);
        }
    }

    /**
     * Live entry point: the null date marks the message as new, so open sessions are notified and
     * any room-info message triggers a room query.
     */
    protected void processChatContentMessage(Message message) {
        processChatContentMessage( message, null );
    }

    /**
     * Archive entry point: the date becomes the message timestamp, and session delivery and room
     * queries are skipped.
     */
    protected void processChatContentMessageFromArchive(Message message, Date date) {
        processChatContentMessage( message, date );
    }

    /**
     * Requires a non-null body because getBody() is dereferenced. It works out direction and chat
     * id, hands live messages to matching sessions, builds a plain or group-status ChatMessage,
     * attaches it to the chat (creating the chat from the address book if needed) and writes it. A
     * body that is empty after trimming is ignored.
     */
    private void processChatContentMessage(Message message, Date messageDate) { // message body can, but, contain an empty String

        String bodyCensored = message.getBody().replaceAll("(.{0,2}).*","$1*****");
        ClientLog.i(LOG_TAG, "processChatContentMessage" + (messageDate != null ? " (MAM):" : ":")
                + " id=" + message.getStanzaId() + " from=" + message.getFrom() + " to=" + message.getTo()
                + " body=" + bodyCensored);

        String body = message.getBody().trim();

        if (body.isEmpty()) {
            ClientLog.w(LOG_TAG, "processChatContentMessage: received empty message, ignoring");
            return;
        }

        // identify Sender
        boolean isGroupChat = message.getType() == Message.Type.groupchat;
        ChatMessage.State state = ChatMessage.State.SENT;

        String jidTo = XmppUtility.getToOrEmpty(message);
        String jidFrom = XmppUtility.getFromOrEmpty(message);

        // set session jabberId here, for local and carbon copy; for groupchat it is always the room (to)
        String chatJabberId;

        // In a room the chat is always the room, and a message counts as received unless the user
        // sent it. In a direct chat, a message addressed to the user is received and belongs to
        // the sender's chat; anything else, such as a sent carbon, belongs to the recipient's
        // chat. For example, from a@x to the user gives RECEIVED in chat a@x, and from the user to
        // a@x gives SENT in chat a@x.
        if (isGroupChat) {
            if (!jidFrom.equals(UserInfo.getJabberId()))
                state = ChatMessage.State.RECEIVED;
            chatJabberId = jidTo;

        } else {
            if (jidTo.equals(UserInfo.getJabberId()))
                state = ChatMessage.State.RECEIVED;

            chatJabberId = state == ChatMessage.State.RECEIVED ? jidFrom : jidTo;

        }
        // we dont update the Session for MAM messages as they aren't new
        if (messageDate == null) {
            // Every open session matching either end gets its own copy with the trimmed body, so
            // one message can reach two sessions.
            for (String sessionJid : mSessionMap.keySet()) {
                if (sessionJid.equals(jidTo) || sessionJid.equals(jidFrom)) {
                    ChatSession chatSession = mSessionMap.get(sessionJid);

                    chatSession.getJabberId();

                    ChatMessage session_chatMessage = new ChatMessage(message.getStanzaId(), jidFrom, jidTo);
                    session_chatMessage.setBody(body);
                    session_chatMessage.setState(state);
                    ClientLog.d(LOG_TAG, "processChatContentMessage: add message to session "+session_chatMessage.toString());
                    chatSession.onMessageReceived(session_chatMessage);
                }
            }
        }

        String stanzaId = message.getStanzaId();

        // A missing or empty stanza id is replaced by the text of the archive date, or of the
        // current time for live messages, so the stored message always has an id.
        if (stanzaId==null || (stanzaId!=null && stanzaId.isEmpty()) ) {
            if (messageDate != null)
                stanzaId = messageDate.toString();
            else
                stanzaId = (new Date()).toString();
        }

        ChatMessage chatMessage;
        if (message.hasExtension(C5GroupChatManager.NAMESPACE_ROOMINFO)) {

            ClientLog.v(LOG_TAG, "received groupchat roomInfo message: " + message.getFrom());

            // A headline room-info message comes from the room itself, so the room is its sender;
            // any other type is addressed to the room.
            String groupJabberId = message.getType() == Message.Type.headline ? jidFrom : jidTo;

            // query missing room
            if ( !groupJabberId.isEmpty() && messageDate == null )
                queryRoom( groupJabberId );

            MucChat mucChat = Data.getChats().getByRoomJabberId( groupJabberId );
            if( mucChat == null )
                ClientLog.i(LOG_TAG, "received groupchat sync for unknown room -> create");

            RoomInfoExtension roomInfoExtension = (RoomInfoExtension) message.getExtension(C5GroupChatManager.NAMESPACE_ROOMINFO);
            ClientLog.i(LOG_TAG,"roomInfo extension: jid="+roomInfoExtension.getJid()+" name="+roomInfoExtension.getName());

            chatMessage =  new ChatMessageGroupStatus(stanzaId, jidFrom, jidTo, roomInfoExtension.getJid().toString(), roomInfoExtension.getMode(), roomInfoExtension.getName());

        } else {
            chatMessage = new ChatMessage(stanzaId, jidFrom, jidTo);
        }

        // The stored message keeps the untrimmed body, unlike the trimmed copy that open sessions
        // receive.
        chatMessage.setBody(message.getBody());
        chatMessage.setState(state);

        if (messageDate != null)
            chatMessage.setTimestamp(messageDate);

        // Group-status entries keep their own type; every other message from a room is typed as a
        // group message.
        if (isGroupChat && !( chatMessage instanceof ChatMessageGroupStatus)) {
            chatMessage.setType(chatMessage instanceof ChatMessageFile ? ChatMessage.Type.GROUP_FILE : ChatMessage.Type.GROUP_MESSAGE);
        }

        ClientLog.d(LOG_TAG, "processChatContentMessage: add message to chat "+chatMessage.toString());
        Chat chat = Data.getChats().getByJabberId(chatJabberId);
        // A direct message from a jid with no address book contact is logged and dropped without
        // being stored, even though open sessions may already have received it.
        if (chat == null) {
            Contact contact = Data.getAddressBook().getContactByJabberId(chatJabberId);
            if (contact==null){
                ClientLog.e(LOG_TAG,"got chat message from unknown contact. jabberId="+chatJabberId);
                return;
            }
            chat = new Chat(contact);
            Data.getChats().add(chat);
        }

        chat.addMessage(chatMessage);
        chatMessage.write();
    }

    protected void processHeadlineMessage(Message message) {
        ClientLog.v(LOG_TAG,"processHeadlineMessage");
    }

    /**
     * Resolves the chat id the same way processChatContentMessage does. ACTIVE, COMPOSING and
     * PAUSED update read-confirmation times: the user's own state marks a confirmation as sent, a
     * participant's state in a room is stored for that participant, and a peer's state in a direct
     * chat marks it as received. Delayed states stop after that update; all others are passed to
     * every listener.
     */
    protected void processChatStateMessage(Message message) {
        ClientLog.v(LOG_TAG,"processChatStateMessage");

        // Callers send only messages that have the chatstates extension, so the cast and
        // dereference expect it to be present.
        ChatStateExtension chatStateExtension = (ChatStateExtension) message.getExtension("http://jabber.org/protocol/chatstates");
        ChatState chatState = chatStateExtension.getChatState();

        if ( XmppUtility.isFromEmpty(message)) {
            ClientLog.i(LOG_TAG,"ignore chatStateMessage from empty jabberId");
            return;
        }

        boolean isGroupChat = message.getType() == Message.Type.groupchat;
        ChatMessage.State state = ChatMessage.State.SENT;

        String jidTo = XmppUtility.getToOrEmpty(message);
        String jidFrom = XmppUtility.getFromOrEmpty(message);

        String chatJabberId;
        if (isGroupChat) {
            if (!jidFrom.equals(UserInfo.getJabberId()))
                state = ChatMessage.State.RECEIVED;
            chatJabberId = jidTo;

        } else {
            if (jidTo.equals(UserInfo.getJabberId()))
                state = ChatMessage.State.RECEIVED;

            chatJabberId = state == ChatMessage.State.RECEIVED ? jidFrom : jidTo;
        }

        if (isGroupChat)
            ClientLog.i(LOG_TAG,"isGroupChat: "+jidTo+" / "+chatJabberId);

        ChatStatus status = ChatStatus.UNKNOWN;
        if (ChatState.composing.equals(chatState)) {//Composing State
            ClientLog.d(LOG_TAG, "Chat State " + message.getFrom() + " is typing..");
            status = ChatStatus.COMPOSING;
        } else if (ChatState.gone.equals(chatState)) {//gone state
            ClientLog.d(LOG_TAG, "Chat State " + message.getFrom() + " has left the conversation.");
            status = ChatStatus.GONE;

        } else if (ChatState.active.equals(chatState)) { // active state
            status = ChatStatus.ACTIVE;
        } else if (ChatState.inactive.equals(chatState)) {
            status = ChatStatus.INACTIVE;
        } else if (ChatState.paused.equals(chatState)) {
            status = ChatStatus.PAUSED;
            ClientLog.d(LOG_TAG, "Chat State " + message.getFrom()+": "+chatState.name());
        }

        // The delay stamp, in milliseconds, gives the time the state was originally sent; 0 means
        // the state is live and the current time is used.
        long delayStamp=0;
        DelayInformation delayInformation = (DelayInformation) message.getExtension(DelayInformation.ELEMENT, "urn:xmpp:delay");
        if(delayInformation!=null && delayInformation.getStamp()!=null)
            delayStamp = delayInformation.getStamp().getTime();
        else
            delayStamp=0;

        if (status.equals(ChatStatus.ACTIVE) || status.equals(ChatStatus.COMPOSING) || status.equals(ChatStatus.PAUSED)) {
            Chat chat = Data.getChats().getByJabberId(chatJabberId);

            if (chat != null) {

                if (jidFrom.equals(UserInfo.getJabberId())) {
                    if(delayStamp>0)
                        chat.setLastReadConfirmationSent(delayStamp);
                    else
                        chat.setLastReadConfirmationSent();
                } else if (chat.isGroupChat()) {
                    MucChat mucChat = chat.getMucChat();
                    if(delayStamp>0)
                        mucChat.setLastReadConfirmationReceived(jidFrom, delayStamp);
                    else
                        mucChat.setLastReadConfirmationReceived(jidFrom);

                    mucChat.write();

                } else {
                    if(delayStamp>0)
                        chat.setLastReadConfirmationReceived(delayStamp);
                    else
                        chat.setLastReadConfirmationReceived();
                }

                chat.write();
            }
            // A delayed state is history, so listeners are not told about it as a current status.
            if (delayStamp>0)
                return;
        }

        for (ChatEngineListener listener : mListenerMap.values())
            listener.onChatStatusChanged(chatJabberId, status);
    }

    protected void processFileTransferNotification(FileTransferNotification notification) {
        processFileTransferNotificationFromArchive( notification,null);
    }

    /**
     * A null date marks a live notification; a date is stored as the archived file message's
     * timestamp.
     */
    protected void processFileTransferNotificationFromArchive(FileTransferNotification notification,Date messageDate) {
        ClientLog.i(LOG_TAG, "processFileTransferNotification" + (messageDate != null ? " (MAM):" : ":") + " from " + notification.getFrom() + " to " + notification.getTo());
        ChatMessage.State state;

        Message message = notification.getWrappingMessage();
        boolean isGroupChat = message.getType() == Message.Type.groupchat;
        String jabberIdFrom = XmppUtility.getFromOrEmpty(message);
        String jabberIdTo = XmppUtility.getToOrEmpty(message);

        // Decides direction like the content handler, but room file messages always belong to the
        // room chat, even when the user sent them.
        if (isGroupChat) {
            if (jabberIdFrom.equals(UserInfo.getJabberId()))
                state = ChatMessage.State.SENT;
            else
                state = ChatMessage.State.RECEIVED;
        } else {
            if (jabberIdTo.equals(UserInfo.getJabberId()))
                state = ChatMessage.State.RECEIVED;
            else
                state = ChatMessage.State.SENT;
        }

        String chatJabberId = state == ChatMessage.State.RECEIVED ? jabberIdFrom : jabberIdTo;
        if (isGroupChat)
            chatJabberId = jabberIdTo;

        // Preview and file paths come from a per-chat cache keyed by download key and filename, so
        // every message for the same upload points to the same local files.
        InstantMessagingFileCache fileCache = new InstantMessagingFileCache(MobileClientApp.getInstance(), chatJabberId);

        Chat chat = Data.getChats().getByJabberId(chatJabberId);
        if (chat == null) {
            ClientLog.i(LOG_TAG, "process FTN: create new chat for " + chatJabberId);

            Contact contact = Data.getAddressBook().getContactByJabberId(chatJabberId);
            if (contact==null){
                ClientLog.e(LOG_TAG,"process FTN: no contact for new chat: "+chatJabberId);
                return;
            }

            chat = new Chat(contact);
            Data.getChats().add(chat);
        }


        String downloadKey = notification.getKey();
        String filename = notification.getFilename();
        // The stanza id is used as given here; unlike text messages, there is no fallback when it
        // is missing.
        ChatMessageFile chatFile = new ChatMessageFile(
                message.getStanzaId(),
                jabberIdFrom,
                jabberIdTo,
                filename,
                notification.getContentType(),
                notification.getSize(),
                downloadKey,
                isGroupChat);

        if(notification.hasPreview())
            chatFile.setPreviewFile(fileCache.getPreviewFile(downloadKey,filename));

        chatFile.setFile(fileCache.getFile(downloadKey,filename));

        chatFile.setState(state);
        if (messageDate != null)
            chatFile.setTimestamp(messageDate);

        // Looks up an existing message with the same download key, which is how a message added
        // locally during upload is matched with the server's notification.
        ChatMessageFile localMessage = chat.getMessageByDownloadKey(downloadKey);
        // a local message for the same download key is replaced by the server's one
        if (localMessage!=null && localMessage.isLocal()) {
            ClientLog.d(LOG_TAG,"processFileTransferNotificationFromArchive: replace local message for key "+downloadKey);
            chat.removeMessage(localMessage);
        }

        chat.addMessage(chatFile);
        chatFile.write();

        // Only the first session for the chat gets the file message; the listeners are called only
        // when no session matches, so a file is never reported twice.
        boolean isFound = false;
        for (String jid : mSessionMap.keySet()) {
            if (jid.equals(chatJabberId)) {
                ChatSession session = mSessionMap.get(jid);
                session.onMessageReceived(chatFile);
                isFound = true;
                break;
            }
        }
        if (!isFound) {
            for (ChatEngineListener listener : mListenerMap.values())
                listener.onFileTransferNotification(chatFile);
        }
    }

    public void processFileTransferNotification( FileTransferForceNotification notification ) {
        ClientLog.i(LOG_TAG,"processFileTransferForceNotification");

        // The force variant is handled exactly like a plain file transfer notification with no
        // archive date.
        processFileTransferNotification( (FileTransferNotification)notification );
    }


    /**
     * A null connection gets a fresh attempt. A disconnected one has Smack's automatic
     * reconnection turned off before connectAsync reuses it, so the two do not compete; a
     * successful login turns it back on. A connected one is left as it is.
     */
    public void reconnect() {
        ClientLog.v(LOG_TAG,"reconnect");
        if(mConnection==null)
            connectAsync();
        else if ( mConnection != null && !mConnection.isConnected() ) {
            ClientLog.d(LOG_TAG, "initiate reconnect");

            ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(mConnection);
            reconnectionManager.disableAutomaticReconnection();
            connectAsync();
        }

    }

    /**
     * Each instance keeps a reference to the engine and runs one archive step off the UI thread.
     */
    private static class QueryMamAsyncTask extends AsyncTask<Long, Void, Boolean> {

        ChatEngine ref;

        QueryMamAsyncTask(ChatEngine ref) {
            this.ref = ref;
        }
        @Override
        protected synchronized Boolean doInBackground(Long ... params) {
            ClientLog.i(LOG_TAG,"query mam in background");

            if(!ref.isConnected()) {
                ClientLog.i(LOG_TAG, "queryMamAsync: need reconnect first");
                ref.reconnect();
                return false;
            }

            if (ref.isQueryMessageArchivePending())
                ref.queryMessageArchivePrevious();
            else
                ref.queryMessageArchive();

            return true;
        }
    }

    public void queryMamAsync() {

        // Each call runs a new task, so repeated calls step one more page back through the
        // archive.
        new QueryMamAsyncTask(this).execute();
    }

    /**
     * Subclasses that return true get a manual-subscription roster with no RosterEngine, and the
     * first roster, room and archive sync after login is skipped.
     */
    protected boolean isTestEngine() {
        return false;
    }

    public void addIqErrorListener(GenericListener listener) {
        // The logged size is the count before this listener is added.
        ClientLog.v(LOG_TAG,"addIqErrorListener: list size="+mIqErrorListeners.size());
        mIqErrorListeners.add(listener);
    }

    public void removeIqErrorListener(GenericListener listener) {
        mIqErrorListeners.remove(listener);
    }

    /**
     * Maps Smack room affiliations to ChatRoom roles; none and any unmatched affiliation give
     * Role.NONE.
     */
    private ChatRoom.Role getRole(MUCAffiliation affiliation){
        switch(affiliation) {
            case member:
                return ChatRoom.Role.MEMBER;
            case admin:
                return ChatRoom.Role.ADMIN;
            case owner:
                return ChatRoom.Role.OWNER;
            case outcast:
                return ChatRoom.Role.OUTCAST;
            default:
                return ChatRoom.Role.NONE;
        }
    }

    /**
     * Every connection event becomes the same onConnectionStatusChanged call, so listeners read
     * the new state themselves, for example through isConnected.
     */
    private class MyConnectionListener implements ConnectionListener {

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            ClientLog.d(LOG_TAG, "ConnectionListener: authenticated");

            for (ChatEngineListener listener :mListenerMap.values())
                listener.onConnectionStatusChanged();
        }

        @Override
        public void connected(XMPPConnection connection) {
            ClientLog.d(LOG_TAG, "ConnectionListener: connected "+mListenerMap.size());

            for (ChatEngineListener listener : mListenerMap.values()) {
                ClientLog.d(LOG_TAG, "ConnectionListener: calling " + listener);
                listener.onConnectionStatusChanged();
            }
        }

        @Override
        public void connectionClosed() {
            ClientLog.d(LOG_TAG, "ConnectionListener: connectionClosed");
            for (ChatEngineListener listener :mListenerMap.values())
                listener.onConnectionStatusChanged();
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            ClientLog.d(LOG_TAG, "ConnectionListener: connectionClosedOnError");
            for (ChatEngineListener listener :mListenerMap.values())
                listener.onConnectionStatusChanged();
        }

        @Override
        public void reconnectingIn(int seconds) {
            ClientLog.d(LOG_TAG, "ConnectionListener: reconnectingIn seconds="+seconds);

            // Stores the delay Smack reports before its next automatic reconnection attempt, then
            // notifies listeners like every other event.
            mReconnectInSeconds=seconds;
            for (ChatEngineListener listener :mListenerMap.values())
                listener.onConnectionStatusChanged();
        }

        @Override
        public void reconnectionFailed(Exception e) {
            ClientLog.d(LOG_TAG, "ConnectionListener: reconnectionFailed");
            for (ChatEngineListener listener :mListenerMap.values())
                listener.onConnectionStatusChanged();
        }

        @Override
        public void reconnectionSuccessful() {
            ClientLog.d(LOG_TAG, "ConnectionListener: reconnection success");
            for (ChatEngineListener listener :mListenerMap.values())
                listener.onConnectionStatusChanged();
        }

    }

    /**
     * Dispatch order: IQs go to processIQStanza. For messages, a sent carbon is first replaced by
     * the message it wraps, then a force file transfer notification wins over a plain one. Only if
     * neither is present are chat states and bodies handled, and only for chat, normal, groupchat
     * and headline types, so error messages are dropped.
     */
    private class MyStanzaListener implements StanzaListener {
        @Override
        public void processStanza(Stanza packet) {
            ClientLog.i(LOG_TAG,"processStanza: "+packet.toString());
            if ( packet instanceof IQ ) {
                processIQStanza((IQ)packet);
                return;
            }
            else if (!( packet instanceof Message))
                return;

            Message message = (Message) packet;
            ClientLog.v(LOG_TAG,"received message TO " + message.getTo() +" FROM "+ message.getFrom() );

            // carbon copy inner message for sent state
            CarbonExtension carbonExtension = (CarbonExtension)message.getExtension("sent", "urn:xmpp:carbons:2");
            if ( carbonExtension != null ) {
                Forwarded forwarded = carbonExtension.getForwarded();
                if ( forwarded!= null) {
                    Stanza carbonInner = forwarded.getForwardedStanza();
                    if ( carbonInner!=null && carbonInner instanceof Message ) {
                        message = (Message) carbonInner;
                        if ( message.hasExtension("http://jabber.org/protocol/chatstates") )
                            ClientLog.v(LOG_TAG,"received carbon copy message TO " + message.getTo() +" FROM "+ message.getFrom() );
                    }
                }
            }

            // Both extensions are read from the unwrapped message, so carbons of file messages are
            // handled like the user's own sent files.
            FileTransferNotification fileTransferNotification = (FileTransferNotification) message.getExtension("x", "urn:teles:im:filetransfer");
            FileTransferForceNotification fileTransferForceNotification =  (FileTransferForceNotification) message.getExtension("x", "urn:teles:im:filetransfer#force");

            // we do it in one structure
            if(fileTransferForceNotification!=null) {
                // The wrapping message gives processing the type and addresses, which the
                // notification does not carry itself.
                fileTransferForceNotification.setWrappingMessage(message);
                ClientLog.d(LOG_TAG, "asd xxx deletedItems: " + fileTransferForceNotification.getDeletedItems());
                processFileTransferNotification( (FileTransferNotification) fileTransferForceNotification );

            } else if(fileTransferNotification!=null) {
                fileTransferNotification.setWrappingMessage(message);
                processFileTransferNotification(fileTransferNotification);

            } else if ( Message.Type.chat == message.getType() ||
                        Message.Type.normal == message.getType() ||
                        Message.Type.groupchat == message.getType() ||
                        Message.Type.headline == message.getType()   ) { // ignore error for now

                // A message can carry both a chat state and a body; the state is handled first,
                // then the content.
                if (message.hasExtension("http://jabber.org/protocol/chatstates"))
                    processChatStateMessage(message);

                // Only messages with at least one body reach the content handler, which
                // dereferences getBody().
                if (!message.getBodies().isEmpty())
                    processChatContentMessage(message);

            }


        }
    }

}
