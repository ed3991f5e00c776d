/*
 * Notification under the force namespace that carries the same attributes as the plain
 * notification, plus child elements. One of those children can be a deleted list holding further
 * notifications, which getDeletedItems finds and copies once.
 */
package quatezo.android.im.filetransfer;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.pubsub.EmbeddedPacketExtension;

public class FileTransferForceNotification extends FileTransferNotification implements EmbeddedPacketExtension {
    public static final String NAME = "x";
    public static final String NAMESPACE = "urn:teles:im:filetransfer#force";

    /**
     * Children as parsed by the provider. getDeletedExtension walks this list, so it must be set
     * before that method is called.
     */
    List<? extends ExtensionElement> items;
    List<FileTransferNotification> deletedItems;

    @Override
    public XmlStringBuilder toXML() {

        XmlStringBuilder xml = new XmlStringBuilder(this);

        xml.attribute("key", key);
        xml.attribute("filename", filename);
        xml.attribute("size", size+"");
        xml.attribute("to", to);
        xml.attribute("from", from);
        xml.attribute("preview", preview + "");
        xml.attribute("contentType", contentType);
        xml.attribute("stream", stream);
        // Unlike the parent, it writes a full element so that children can follow the attributes.
        xml.rightAngleBracket();

        if (items != null) {
            for (ExtensionElement packetExtension : items) {
                xml.element(packetExtension);
            }
        }

        xml.closeElement(this);

        return xml;
    }

    @Override
    public List<ExtensionElement> getExtensions() {
        return (List<ExtensionElement>) items;
    }

    FileTransferForceDeletedList getDeletedExtension() {
        for(ExtensionElement xe : items) {
            if(xe instanceof FileTransferForceDeletedList) {
                return (FileTransferForceDeletedList) xe;
            }
        }
        return null;
    }

    public List<FileTransferNotification> getDeletedItems() {
        // Built on the first call and cached, so later changes to items are not reflected. A
        // missing deleted list gives an empty list.
        if(deletedItems==null) {
            deletedItems = new ArrayList<>();
            FileTransferForceDeletedList df = getDeletedExtension();
            if(df!=null && df.getItems()!=null) deletedItems.addAll(df.getItems());
        }
        return deletedItems;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getElementName() {
        return NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

}
