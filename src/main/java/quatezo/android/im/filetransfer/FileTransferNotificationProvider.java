/*
 * Turns the attributes of a file transfer notification element into a FileTransferNotification. It
 * reads only the attributes of the element the parser is on and never advances the parser. Each
 * recognised attribute name fills one field, unknown names are skipped, and absent ones leave
 * their field at its default.
 */
package quatezo.android.im.filetransfer;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.xmlpull.v1.XmlPullParser;

public class FileTransferNotificationProvider extends ExtensionElementProvider<FileTransferNotification> {

    @Override
    public FileTransferNotification parse(XmlPullParser parser, int initialDepth) throws Exception {
        FileTransferNotification fileTransferNotification = new FileTransferNotification();
        int attCount = parser.getAttributeCount();
        // Attribute order does not matter; if a name repeats, the last value wins.
        for (int i = 0; i < attCount; ++i) {
            String attName = parser.getAttributeName(i);
            switch (attName) {
                case "from":
                    // JidCreate.from throws on a malformed address, which aborts the whole parse.
                    fileTransferNotification.from = JidCreate.from(parser.getAttributeValue(i));
                    break;
                case "to":
                    fileTransferNotification.to = JidCreate.from(parser.getAttributeValue(i));
                    break;
                case "contentType":
                    fileTransferNotification.contentType = parser.getAttributeValue(i);
                    break;
                case "filename":
                    fileTransferNotification.filename = parser.getAttributeValue(i);
                    break;
                case "size":
                    try {
                        fileTransferNotification.size = Long.parseLong(parser.getAttributeValue(i));
                    } catch (NumberFormatException e) {
                        // A non-numeric size such as "12kb" becomes a SmackException, so the
                        // caller gets a protocol error instead of a NumberFormatException.
                        throw new SmackException("size should be number");
                    }

                    break;
                case "key":
                    fileTransferNotification.key = parser.getAttributeValue(i);
                    break;
                case "stream":
                    fileTransferNotification.stream = parser.getAttributeValue(i);
                    break;
                case "previewSize":
                    // The previewSize attribute lands in the preview field; a non-numeric value
                    // here propagates as NumberFormatException.
                    fileTransferNotification.preview = Long.parseLong(parser.getAttributeValue(i));
                    break;
            }
        }

        return fileTransferNotification;
    }
}
