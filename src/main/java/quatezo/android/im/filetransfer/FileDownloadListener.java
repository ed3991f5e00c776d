/*
 * Callback taking a transfer key, the incoming transfer, a file and a force-notification flag.
 */
package quatezo.android.im.filetransfer;

import java.io.File;

import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

public interface FileDownloadListener {
    void process(String key, IncomingFileTransfer ift, File file, boolean flagForceNotification);
}
