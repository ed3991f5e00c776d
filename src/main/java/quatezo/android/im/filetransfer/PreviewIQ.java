/*
 * Builds a preview request IQ whose child element carries the file key and, when given, a width
 * attribute.
 */
package quatezo.android.im.filetransfer;

import org.jivesoftware.smack.packet.IQ;

public class PreviewIQ extends IQ {

    public static final String NAME = "preview";
    public static final String NAMESPACE = "urn:teles:im:filetransfer:preview";

    private String key;
    private Integer width;

    protected PreviewIQ(String key) {
        super(NAME, NAMESPACE);

        this.key = key;
    }

    protected PreviewIQ(String key, Integer width) {
        this(key);
        this.width = width;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.attribute("key", this.key);

        // A null width, as left by the one-argument constructor, omits the attribute entirely.
        if (width != null) {
            xml.attribute("width", width.intValue());
        }

        xml.rightAngleBracket();
        return xml;
    }
}
