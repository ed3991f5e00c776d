/*
 * IQ request for the file stored under a key. It is written as an element whose only content is a
 * key attribute.
 */
package quatezo.android.im.filetransfer;

import org.jivesoftware.smack.packet.IQ;

public class FileIQ extends IQ {
    public static final String NAME = "file";
    public static final String NAMESPACE = "urn:teles:im:filetransfer:file";

    private String key;

    /**
     * The constructor is protected, so only this package can build the request, as download does.
     */
    protected FileIQ(String key) {
        super(NAME, NAMESPACE);
        this.key = key;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        xml.attribute("key", key);
        xml.rightAngleBracket();

        return xml;
    }
}
