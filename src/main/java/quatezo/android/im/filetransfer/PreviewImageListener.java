/*
 * Callback that receives a decoded preview bitmap together with the file id and the incoming
 * transfer it belongs to.
 */
package quatezo.android.im.filetransfer;

import android.graphics.Bitmap;

import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

// callback used for preview request
public interface PreviewImageListener {
    void process(String fileId, IncomingFileTransfer transfer, Bitmap previewData);
}
