/*
 * Builds an InfoQueryIQ from the attributes of the element the parser is on, without moving the
 * parser. Each known attribute name is parsed into the matching field, unknown names are ignored,
 * and missing ones leave 0 or false. A malformed number stops the parse with a SmackException.
 */
package quatezo.android.im.filetransfer;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class InfoQueryIQProvider extends IQProvider<InfoQueryIQ> {

    @Override
    public InfoQueryIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
        InfoQueryIQ infoQueryIQ = new InfoQueryIQ();
        {
            int attCount = parser.getAttributeCount();
            // Attribute order is free; a repeated name keeps its last value.
            for (int i = 0; i < attCount; ++i) {
                String attName = parser.getAttributeName(i);
                switch (attName) {
                    case "userLimit":
                        try {
                            // The three size limits are parsed as long, so a value beyond int
                            // range, such as 5000000000, is kept intact.
                            infoQueryIQ.userLimit = Long.parseLong(parser.getAttributeValue(i));
                        } catch (NumberFormatException e) {
                            throw new SmackException("userLimit should be number");
                        }
                        break;
                    case "boxSize":
                        try {
                            infoQueryIQ.boxSize = Long.parseLong(parser.getAttributeValue(i));
                        } catch (NumberFormatException e) {
                            throw new SmackException("boxSize should be number");
                        }
                        break;
                    case "fileSizeLimit":
                        try {
                            infoQueryIQ.fileSizeLimit = Long.parseLong(parser.getAttributeValue(i));
                        } catch (NumberFormatException e) {
                            throw new SmackException("fileSizeLimit should be number");
                        }
                        break;
                    case "previewWidth":
                        try {
                            // The width and height fields are int, so a value above 2147483647
                            // fails here as not a number.
                            infoQueryIQ.previewWidth = Integer.parseInt(parser.getAttributeValue(i));
                        } catch (NumberFormatException e) {
                            throw new SmackException("previewWidth should be number");
                        }
                        break;
                    case "imageResizeEnabled":
                        try {
                            // Only "true", ignoring case, gives true; any other text, such as "1"
                            // or "yes", gives false.
                            infoQueryIQ.imageResizeEnabled = Boolean.parseBoolean(parser.getAttributeValue(i));
                        } catch (NumberFormatException e) {
                            throw new SmackException("imageResizeEnabled should be boolean");
                        }
                        break;
                    case "imageResizeHeight":
                        try {
                            infoQueryIQ.imageResizeHeight = Integer.parseInt(parser.getAttributeValue(i));
                        } catch (NumberFormatException e) {
                            throw new SmackException("imageResizeHeight should be number");
                        }
                        break;
                    case "imageResizeWidth":
                        try {
                            infoQueryIQ.imageResizeWidth = Integer.parseInt(parser.getAttributeValue(i));
                        } catch (NumberFormatException e) {
                            throw new SmackException("previewWidth should be number");
                        }
                        break;
                }
            }
        }
        return infoQueryIQ;
    }

}
