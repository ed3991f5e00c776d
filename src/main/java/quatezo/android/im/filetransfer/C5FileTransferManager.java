/*
 * Runs a server-specific file exchange on top of Smack's file transfer. Outgoing files and streams
 * go to a proxy client that the server names. Downloads and previews are requested by key with an
 * IQ, and the file then arrives as an incoming transfer. One instance is kept per connection, and
 * creating it registers the IQ and extension providers and advertises the namespace through
 * service discovery. Before sending their request, download and preview store the target file, and
 * optionally a listener, under the key in two shared synchronized maps. The incoming transfer
 * listener matches the key in the transfer description against those maps to decide whether to
 * reject the transfer, save it straight to the file, or copy it to the file and then call the
 * listener.
 */
package quatezo.android.im.filetransfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import quatezo.android.app.ClientLog;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;

/**
 * Instances come only from getInstanceFor, since the constructor is private. Each instance adds
 * its own listener to the shared Smack FileTransferManager of its connection.
 */
public class C5FileTransferManager extends Manager {

    private static final String LOG_TAG = C5FileTransferManager.class.getSimpleName();

    /**
     * Default maximum pixel size used by the preview overloads that take no maxpixel argument.
     */
    public static final int PREVIEW_DEFAULT_PIXEL = 360;

    public static final String NAMESPACE = "urn:teles:im:filetransfer";
    /**
     * An incoming description must start with this prefix, and the text after it is the map key.
     * For example, the prefix followed by abc?preview gives the key abc?preview, which is the key
     * a listener-based preview stores.
     */
    public static final String NAMESPACE_KEY = NAMESPACE+"#key=";


    /**
     * Holds one manager per connection, with the connection as a weak key. It is read and written
     * only inside the synchronized getInstanceFor.
     */
    private static final Map<XMPPConnection, C5FileTransferManager> INSTANCES = new WeakHashMap<>();

    /**
     * Listeners by key, filled by download and by the preview overloads that take a listener. An
     * entry is removed once its listener has been called.
     */
    private Map<String, PreviewImageListener> previewStreamListenerMap = Collections.synchronizedMap(new HashMap<String, PreviewImageListener>());
    /**
     * Target files by key, written by download and by every preview overload. The incoming
     * listener rejects any keyed transfer whose key has no entry here.
     */
    private Map<String, File> downloadKeyFileMap = Collections.synchronizedMap(new HashMap<String, File>());


    private FileTransferManager fileTransferManager;

    private C5FileTransferManager(final XMPPConnection connection) {
        super(connection);
        // This timeout is set on the OutgoingFileTransfer class rather than on one transfer, so it
        // takes this connection's reply timeout for outgoing transfers in general.
        OutgoingFileTransfer.setResponseTimeout((int) connection().getReplyTimeout());

        fileTransferManager = FileTransferManager.getInstanceFor(connection);

        // Called for every incoming stream initiation on the connection. Transfers with no
        // description or without the key prefix return early and are left unanswered by this
        // listener.
        fileTransferManager.addFileTransferListener(new FileTransferListener() {
            @Override
            public void fileTransferRequest(FileTransferRequest request) {
                String description = request.getDescription();
                if(description==null) return;
                if(!description.startsWith(NAMESPACE_KEY)) return;
                if(description.endsWith("?preview")) {
                }

                // Everything after the prefix becomes the key, so a "?preview" suffix stays part
                // of it and must match the map key built in preview.
                String key = description.substring(NAMESPACE_KEY.length());
                ClientLog.d(LOG_TAG, "fileTransferRequest key: "+key);

                try {
                    // A listener entry selects the stream path. A download given a null listener
                    // stores null here, so it takes the direct-to-file path below.
                    PreviewImageListener previewImageListener = previewStreamListenerMap.get(key);
                    if (previewImageListener == null) {

                        // Keys this client never registered are rejected.
                        if (!downloadKeyFileMap.containsKey(key)) {
                            ClientLog.d(LOG_TAG, "fileTransferRequest key: "+key+" isn't in downloadKeys, reject");
                            request.reject();
                            return;
                        }

                        File file = downloadKeyFileMap.get(key);
                        // A key mapped to a null file is only logged, and the request is neither
                        // accepted nor rejected.
                        if (file!= null) {
                            ClientLog.i(LOG_TAG,"fileTransferRequest key: "+key+" file: "+request.getFileName()+" destination file: "+file);
                            // Smack writes into the file itself. The map entry stays in place and
                            // no listener is called.
                            request.accept().recieveFile(file);
                            ClientLog.i(LOG_TAG,"fileTransferRequest done. key="+key);
                        } else {
                            ClientLog.e(LOG_TAG,"no file in map for download. key=" + key);
                        }
                    } else {
                        ClientLog.d(LOG_TAG, "fileTransferRequest key: " + key + " file: " + request.getFileName() + " receive inputstream");

                        // Accepting the request yields the input stream. The data is copied to the
                        // target file before the listener runs.
                        IncomingFileTransfer accept = request.accept();
                        InputStream recieveFile = accept.recieveFile();
                        try {
                        if(downloadKeyFileMap.get(key)!=null) {
                            OutputStream fos = new FileOutputStream(downloadKeyFileMap.get(key));
                            try {
                                int nRead;
                                // Copies in 4096-byte chunks until read returns -1 at end of
                                // stream. For example, a 10,000-byte file takes reads of 4096,
                                // 4096 and 1808 bytes.
                                byte[] data = new byte[4096];
                                while ((nRead = recieveFile.read(data)) != -1) {
                                    fos.write(data, 0, nRead);
                                }
                                fos.flush();
                            } finally {
                                // Closing in finally releases the file even when a read or write
                                // throws, and that exception then reaches the catch below.
                                fos.close();
                            }
                            // The file argument is null, so the listener gets only the key and the
                            // transfer.
                            previewImageListener.process(key, accept, null);
                            // Both entries are dropped, so a later transfer with the same key is
                            // rejected as unknown.
                            previewStreamListenerMap.remove(key);
                            downloadKeyFileMap.remove(key);
                        } else {
                            ClientLog.e(LOG_TAG, "download failed for key="+key);
                            // The listener is still called with the accepted transfer, although
                            // nothing was written to a file.
                            previewImageListener.process(key, accept, null);
                            previewStreamListenerMap.remove(key);
                        }
                        } finally {
                            // Closes the incoming stream whether or not the copy succeeded.
                            recieveFile.close();
                        }
                    }
                } catch (SmackException | InterruptedException | IOException | XMPPException.XMPPErrorException e) {
                    // A waiting listener is told the request ended, with no transfer, and its entries
                    // are removed as after a complete one.
                    ClientLog.e(LOG_TAG, "fileTransferRequest key: "+key+" failed"+e.getMessage());
                    // remove returns the listener, so only keys on the stream path are cleaned up
                    // here. A direct-to-file key keeps its file entry.
                    PreviewImageListener previewImageListener = previewStreamListenerMap.remove(key);
                    if (previewImageListener != null) {
                        downloadKeyFileMap.remove(key);
                        previewImageListener.process(key, null, null);
                    }
                }
            }
        });
    }

    /**
     * Synchronized so that concurrent callers for one connection share one instance.
     * ProviderManager is process-wide, so each new connection registers the same providers again,
     * replacing the earlier registrations.
     */
    public static synchronized C5FileTransferManager getInstanceFor(final XMPPConnection connection) {
        C5FileTransferManager factoryManager = INSTANCES.get(connection);

        if (factoryManager == null) {
            factoryManager = new C5FileTransferManager(connection);
            INSTANCES.put(connection, factoryManager);


            ProviderManager.addIQProvider("query", "urn:teles:im:filetransfer#proxy", new ProxyClientQueryIQProvider());
            ProviderManager.addIQProvider("query", "urn:teles:im:filetransfer#prox?list", new ProxyClientListQueryIQProvider());
            ProviderManager.addIQProvider("info", "urn:teles:im:filetransfer:info", new InfoQueryIQProvider());

            ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
            // Adds NAMESPACE to this client's service discovery features.
            sdm.addFeature(NAMESPACE);

            ProviderManager.addExtensionProvider(FileTransferNotification.NAME,FileTransferNotification.NAMESPACE,new FileTransferNotificationProvider());
            ProviderManager.addExtensionProvider(FileTransferForceNotification.NAME,FileTransferForceNotification.NAMESPACE,new FileTransferForceNotificationProvider());
            ProviderManager.addExtensionProvider(FileTransferForceDeletedList.NAME,FileTransferForceDeletedList.NAMESPACE,new FileTransferForceDeletedListProvider());

        }
        return factoryManager;
    }

    /**
     * Answers from the server's service discovery features, which may take one disco round trip.
     */
    public boolean isSupportedByServer() throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException {
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection());
        return sdm.serverSupportsFeature(NAMESPACE);
    }

    /**
     * Used by every request method here. It takes the collector's single reply and cancels the
     * collector in finally, so the collector is unregistered even when the wait is interrupted.
     */
    private Stanza nextReply(StanzaCollector collector) throws SmackException.NotConnectedException, InterruptedException {
        Stanza result;
        try {
            result = collector.nextResult();
        } finally {
            collector.cancel();
        }
        // Turns a timeout, which nextResult reports as null, into NotConnectedException.
        if (result == null) {
            throw new SmackException.NotConnectedException("No reply within the reply timeout");
        }
        return result;
    }

    /**
     * The cast relies on the IQ provider registered in getInstanceFor parsing the reply as a
     * ProxyClientListQueryIQ.
     */
    public List<EntityFullJid> getProxyClients() throws SmackException.NotConnectedException, InterruptedException, XMPPException.XMPPErrorException {
        ProxyClientListQueryIQ queryIQ  = new ProxyClientListQueryIQ();
        // nextReply() waits up to the reply timeout and throws if no reply arrives, so the error
        // check below always has a reply.
        StanzaCollector collector = connection().createStanzaCollectorAndSend(queryIQ);
        Stanza requestResult;
        requestResult = nextReply(collector);

        // An error reply is rethrown together with the original request, so callers see the
        // server's error condition.
        if (requestResult.getError() != null) {
            throw new XMPPException.XMPPErrorException(queryIQ, requestResult.getError());
        }
        return ((ProxyClientListQueryIQ)requestResult).getProxyClients();
    }

    /**
     * Every send method calls this first, so each send costs one extra round trip before the
     * transfer starts.
     */
    public EntityFullJid getProxyClient() throws SmackException.NotConnectedException, InterruptedException, XMPPException.XMPPErrorException {
        ProxyClientQueryIQ proxyClientQuery = new ProxyClientQueryIQ();

        StanzaCollector collector = connection().createStanzaCollectorAndSend(proxyClientQuery);

        Stanza iq = nextReply(collector);

        if (iq.getError() != null) {
            throw new XMPPException.XMPPErrorException(proxyClientQuery, iq.getError());
        }
        return ((ProxyClientQueryIQ)iq).getProxyClient();
    }

    /**
     * Returns the whole parsed reply, and the cast relies on the info provider registered in
     * getInstanceFor.
     */
    public InfoQueryIQ getInfo() throws SmackException.NotConnectedException, InterruptedException, XMPPException.XMPPErrorException {
        InfoQueryIQ proxyClientQuery = new InfoQueryIQ();

        StanzaCollector collector = connection().createStanzaCollectorAndSend(proxyClientQuery);

        Stanza iq = nextReply(collector);

        if (iq.getError() != null) {
            throw new XMPPException.XMPPErrorException(proxyClientQuery, iq.getError());
        }
        return (InfoQueryIQ)iq;
    }

    /**
     * The file goes to the proxy client, not to the recipient. The recipient appears only in the
     * description, as the notification namespace, then "#to=", then the bare JID.
     */
    public OutgoingFileTransferC5 sendFile(EntityBareJid to, File file) throws XMPPException.XMPPErrorException, InterruptedException, SmackException {

        EntityFullJid proxyClient = getProxyClient();
        ClientLog.d(LOG_TAG, "proxy client for send: "+proxyClient);

        OutgoingFileTransfer ofi = fileTransferManager.createOutgoingFileTransfer(proxyClient);
        ofi.sendFile(file, FileTransferNotification.NAMESPACE+"#to="+to);
        return new OutgoingFileTransferC5(ofi, proxyClient);
    }

    /**
     * Works like sendFile but reads from a stream. filesize is passed to Smack as the stream
     * length, since a stream has no size of its own.
     */
    public OutgoingFileTransferC5 sendStream(EntityBareJid to, InputStream in, String filename, long filesize) throws XMPPException.XMPPErrorException, InterruptedException, SmackException {
        EntityFullJid proxyClient = getProxyClient();
        ClientLog.d(LOG_TAG, "proxy client for send: "+proxyClient);
        OutgoingFileTransfer ofi = fileTransferManager.createOutgoingFileTransfer(proxyClient);
        ofi.sendStream(in, filename, filesize, FileTransferNotification.NAMESPACE+"#to="+to);
        return new OutgoingFileTransferC5(ofi, proxyClient);
    }

    /**
     * Differs from sendFile only in using the force namespace as the description prefix.
     */
    public OutgoingFileTransferC5 sendFileForce(EntityBareJid to, File file) throws XMPPException.XMPPErrorException, InterruptedException, SmackException {

        EntityFullJid proxyClient = getProxyClient();
        ClientLog.d(LOG_TAG, "proxy client for send: "+proxyClient);

        OutgoingFileTransfer ofi = fileTransferManager.createOutgoingFileTransfer(proxyClient);
        ofi.sendFile(file, FileTransferForceNotification.NAMESPACE+"#to="+to);
        return new OutgoingFileTransferC5(ofi, proxyClient);
    }

    public OutgoingFileTransferC5 sendStreamForce(EntityBareJid to, InputStream in, String filename, long filesize) throws XMPPException.XMPPErrorException, InterruptedException, SmackException {
        EntityFullJid proxyClient = getProxyClient();
        ClientLog.d(LOG_TAG, "proxy client for send: "+proxyClient);
        OutgoingFileTransfer ofi = fileTransferManager.createOutgoingFileTransfer(proxyClient);
        ofi.sendStream(in, filename, filesize, FileTransferForceNotification.NAMESPACE+"#to="+to);
        return new OutgoingFileTransferC5(ofi, proxyClient);
    }

    /**
     * The description inserts "#preview#key=" and the key before "#to=". For example, key k1 gives
     * the force namespace, then #preview#key=k1#to=, then the recipient.
     */
    public OutgoingFileTransferC5 sendStreamForceWithKey(EntityBareJid to, InputStream in, String filename, long filesize, String key) throws XMPPException.XMPPErrorException, InterruptedException, SmackException {
        EntityFullJid proxyClient = getProxyClient();
        ClientLog.d(LOG_TAG, "proxy client for send: "+proxyClient);
        OutgoingFileTransfer ofi = fileTransferManager.createOutgoingFileTransfer(proxyClient);
        ofi.sendStream(in, filename, filesize, FileTransferForceNotification.NAMESPACE+"#preview#key="+key+"#to="+to);
        return new OutgoingFileTransferC5(ofi, proxyClient);
    }

    /**
     * size is the length of this stream, while filesize goes into the description as sourceSize.
     * The description uses the plain namespace, with "#force" placed before "#to=".
     */
    public OutgoingFileTransferC5 sendStreamPreviewForce(EntityBareJid to, InputStream in, String filename, long size, long filesize) throws XMPPException.XMPPErrorException, InterruptedException, SmackException {
        EntityFullJid proxyClient = getProxyClient();
        ClientLog.d(LOG_TAG, "proxy client for send: "+proxyClient);
        OutgoingFileTransfer ofi = fileTransferManager.createOutgoingFileTransfer(proxyClient);
        ofi.sendStream(in, filename, size, FileTransferNotification.NAMESPACE+"#preview#sourceSize="+filesize+"#force#to="+to);
        return new OutgoingFileTransferC5(ofi, proxyClient);
    }

    /**
     * Stores the target and the listener under the key before sending, so a transfer that arrives
     * right after the reply still finds them. The method returns once the IQ is answered, and the
     * file itself arrives later through the incoming listener.
     */
    public void download(String key, final File targetFile, PreviewImageListener streamListener) throws IOException, SmackException.NotConnectedException, XMPPException.XMPPErrorException, InterruptedException {
        final FileIQ request = new FileIQ(key);
        // The request is addressed from this client's full JID to its own server domain.
        request.setFrom(connection().getUser());
        request.setTo(connection().getUser().asDomainBareJid());
        downloadKeyFileMap.put(key, targetFile);
        previewStreamListenerMap.put(key, streamListener);

        StanzaCollector collector = connection().createStanzaCollectorAndSend(request);
        Stanza requestResult = nextReply(collector);

        if (requestResult.getError() != null) {
            ClientLog.e(LOG_TAG, "download request failed: "+requestResult.toXML());

            throw new XMPPException.XMPPErrorException(request,requestResult.getError());
        }
    }

    /**
     * Uses the default maximum of 360 pixels.
     */
    public void preview(String key, File targetFile) throws IOException, SmackException.NotConnectedException, XMPPException.XMPPErrorException, InterruptedException {
        preview(key, PREVIEW_DEFAULT_PIXEL, targetFile);
    }

    /**
     * Stores only a target file under the key plus "?preview", so the transfer is saved straight
     * to that file and no callback follows.
     */
    public void preview(String key, Integer maxpixel, final File targetFile) throws IOException, SmackException.NotConnectedException, XMPPException.XMPPErrorException, InterruptedException {
        PreviewIQ request = new PreviewIQ(key, maxpixel);
        request.setFrom(connection().getUser());
        request.setTo(connection().getUser().asDomainBareJid());

        String keyInMap = key + "?preview";
        downloadKeyFileMap.put(keyInMap, targetFile);

        StanzaCollector collector = connection().createStanzaCollectorAndSend(request);
        Stanza requestResult = nextReply(collector);

        if (requestResult.getError() != null) {
            ClientLog.e(LOG_TAG, "download request failed: " + requestResult.toXML());
            throw new XMPPException.XMPPErrorException(request, requestResult.getError());
        }
    }

    /**
     * Listener variant that uses the default maximum of 360 pixels.
     */
    public void preview(String key, final File targetFile, PreviewImageListener streamListener) throws SmackException.NotConnectedException, InterruptedException, XMPPException.XMPPErrorException {
        preview(key,targetFile,PREVIEW_DEFAULT_PIXEL,streamListener);
    }

    /**
     * Stores both the file and the listener under the key plus "?preview", which is the key the
     * incoming listener cuts from a matching description. The listener is called after the file
     * has been written.
     */
    public void preview(String key, final File targetFile, Integer maxpixel, PreviewImageListener streamListener) throws SmackException.NotConnectedException, InterruptedException, XMPPException.XMPPErrorException {
        PreviewIQ request = new PreviewIQ(key, maxpixel);
        request.setFrom(connection().getUser());
        request.setTo(connection().getUser().asDomainBareJid());

        String keyInMap = key + "?preview";
        downloadKeyFileMap.put(keyInMap, targetFile);
        previewStreamListenerMap.put(keyInMap, streamListener);

        StanzaCollector collector = connection().createStanzaCollectorAndSend(request);
        Stanza requestResult = nextReply(collector);

        if (requestResult.getError() != null) {
            ClientLog.e(LOG_TAG, "download request failed: " + requestResult.toXML());
            throw new XMPPException.XMPPErrorException(request, requestResult.getError());
        }
    }
}
