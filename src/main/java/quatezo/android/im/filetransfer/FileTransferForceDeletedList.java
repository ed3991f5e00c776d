/*
 * Extension element that wraps a list of already parsed child elements under the force namespace.
 * It writes those children back out in order, and getItems exposes them as notifications.
 */
package quatezo.android.im.filetransfer;

import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.pubsub.EmbeddedPacketExtension;

public class FileTransferForceDeletedList implements EmbeddedPacketExtension {

    public static final String NAME = "deleted";
    public static final String NAMESPACE = FileTransferForceNotification.NAMESPACE;

    List<? extends ExtensionElement> items;


    public FileTransferForceDeletedList(List<? extends ExtensionElement> content) {
        this.items = content;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();

        // A null list writes an opening and a closing tag with nothing between them.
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

    public List<FileTransferNotification> getItems() {
        // The cast is unchecked, so a child that is not a FileTransferNotification only fails when
        // it is read from the returned list.
        return (List<FileTransferNotification>) items;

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
