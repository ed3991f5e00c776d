/*
 * Pairs a Smack outgoing file transfer with the full JID of the client it is addressed to. Both
 * are set once by the package-private constructor and read through the two getters.
 */
package quatezo.android.im.filetransfer;

import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jxmpp.jid.EntityFullJid;

public class OutgoingFileTransferC5 {
    private OutgoingFileTransfer mOft;
    private EntityFullJid mClient;

    OutgoingFileTransferC5(OutgoingFileTransfer oft, EntityFullJid client) {
        mOft = oft ;
        mClient = client;
    }

    public OutgoingFileTransfer getOft() {
        return mOft;
    }

    public EntityFullJid getClient() {
        return mClient;
    }
}
