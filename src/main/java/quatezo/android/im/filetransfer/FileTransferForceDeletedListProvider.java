/*
 * Parser that keeps the parsed children of the deleted element as the list's content and ignores
 * its attributes.
 */
package quatezo.android.im.filetransfer;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

public class FileTransferForceDeletedListProvider extends EmbeddedExtensionProvider<FileTransferForceDeletedList> {

    @Override
    protected FileTransferForceDeletedList createReturnExtension(String currentElement, String currentNamespace, Map<String, String> attributeMap, List<? extends ExtensionElement> content) {

        // The children arrive already parsed by their own registered providers.
        FileTransferForceDeletedList ret = new FileTransferForceDeletedList(content);

        return ret;
    }
}
