/*
 * Extension element that describes a transferred file by key, name, size, sender, recipient,
 * content type, preview size and stream, written as one empty element with those attributes. Its
 * fields are package-private, and the force provider in this package sets them directly on the
 * subclass. The wrapping message is kept only in memory.
 */
package quatezo.android.im.filetransfer;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jxmpp.jid.Jid;

public class FileTransferNotification implements ExtensionElement {
    public static final String NAME = "x";
    public static final String NAMESPACE = "urn:teles:im:filetransfer";

    String key;
    String filename;
    /**
     * -1 marks an unknown size and toXML writes it out as "-1".
     */
    long size= -1;
    Jid from;
    Jid to;
    String contentType;
    /**
     * hasPreview is true only above zero, so both the default -1 and 0 mean no preview.
     */
    long preview = -1L;
    String stream;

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

        xml.closeEmptyElement();

        return xml;
    }

    public String getKey() {
        return key;
    }

    public String getFilename() {
        return filename;
    }

    public long getSize() {
        return size;
    }

    public Jid getTo() {
        return to;
    }

    public Jid getFrom() {
        return from;
    }

    public boolean hasPreview() {
        return preview > 0L;
    }

    public String getContentType() {
        return contentType;
    }

    public String getStream() {
        return stream;
    }

    /**
     * This field is not part of the XML. It lets code that received the extension keep the message
     * it came in.
     */
    private Message wrappingMessage;

    public Message getWrappingMessage() {
        return wrappingMessage;
    }

    public void setWrappingMessage(Message wrappingMessage) {
        this.wrappingMessage = wrappingMessage;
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
