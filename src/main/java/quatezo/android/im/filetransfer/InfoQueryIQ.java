/*
 * Carries the file transfer limits and image resize settings exchanged as attributes of an info
 * get query. The provider fills the package-private fields from a reply, and the getters expose
 * them. The builder writes back only the values that are set.
 */
package quatezo.android.im.filetransfer;

import org.jivesoftware.smack.packet.IQ;

public class InfoQueryIQ extends IQ {

    public static final String NAME = "info";
    public static final String NAMESPACE = "urn:teles:im:filetransfer:info";

    /**
     * Limits as sent by the server; 0 means the attribute was absent.
     */
    long userLimit;
    long boxSize;
    long fileSizeLimit;
    int previewWidth;
    boolean imageResizeEnabled;
    int imageResizeHeight;
    int imageResizeWidth;


    public InfoQueryIQ() {
        super(NAME, NAMESPACE);
        setType(IQ.Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Only positive numbers are written, so a default 0 or a negative value leaves its
        // attribute out. A freshly created query therefore serialises as an element with no
        // attributes.
        if (userLimit > 0) {
            xml.attribute("userLimit", "" + userLimit);
        }
        if (boxSize > 0) {
            xml.attribute("boxSize", "" + boxSize);
        }
        if (fileSizeLimit > 0) {
            xml.attribute("fileSizeLimit", "" + fileSizeLimit);
        }
        if (previewWidth > 0) {
            xml.attribute("previewWidth", "" + previewWidth);
        }
        // Written only when true, as "true"; false is expressed by leaving the attribute out.
        if (imageResizeEnabled) {
            xml.attribute("imageResizeEnabled", "" + imageResizeEnabled);
        }
        if (imageResizeHeight > 0) {
            xml.attribute("imageResizeHeight", "" + imageResizeHeight);
        }
        if (imageResizeWidth > 0) {
            xml.attribute("imageResizeWidth", "" + imageResizeWidth);
        }

        xml.rightAngleBracket();
        return xml;
    }

    public long getUserLimit() {
        return userLimit;
    }

    public long getBoxSize() {
        return boxSize;
    }

    public long getFileSizeLimit() {
        return fileSizeLimit;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public boolean isImageResizeEnabled() {
        return imageResizeEnabled;
    }

    public int getImageResizeHeight() {
        return imageResizeHeight;
    }

    public int getImageResizeWidth() {
        return imageResizeWidth;
    }
}
