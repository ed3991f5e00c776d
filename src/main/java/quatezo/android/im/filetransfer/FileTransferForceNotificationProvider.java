/*
 * Parser that builds a force notification from the element's attributes and keeps the parsed
 * children as its items.
 */
package quatezo.android.im.filetransfer;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jxmpp.jid.impl.JidCreate;

public class FileTransferForceNotificationProvider extends EmbeddedExtensionProvider<FileTransferForceNotification> {

    @Override
    protected FileTransferForceNotification createReturnExtension(String currentElement, String currentNamespace, Map<String, String> attributeMap, List<? extends ExtensionElement> content) {

        FileTransferForceNotification ret = new FileTransferForceNotification();

        ret.key = attributeMap.get("key");
        ret.filename = attributeMap.get("filename");


        // Any parse failure, such as a missing or non-numeric size or an invalid JID, is rethrown
        // unchecked and aborts parsing of the element.
        try {
            ret.size = Long.parseLong(attributeMap.get("size"));
            ret.to = JidCreate.from(attributeMap.get("to"));
            ret.from = JidCreate.from(attributeMap.get("from"));
            // previewSize and stream are optional. Without previewSize, preview stays -1 and
            // hasPreview returns false.
            if(attributeMap.get("previewSize")!=null) ret.preview = Long.parseLong(attributeMap.get("previewSize"));
            ret.contentType = attributeMap.get("contentType");
            if(attributeMap.get("stream")!=null) ret.stream = attributeMap.get("stream");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        ret.items = content;

        return ret;
    }
}
