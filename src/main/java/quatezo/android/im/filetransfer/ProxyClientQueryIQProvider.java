/*
 * Reads a single proxy client reply by walking parser events until the query element closes,
 * keeping the full JID from a jid attribute.
 */
package quatezo.android.im.filetransfer;

import org.jivesoftware.smack.provider.IQProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.xmlpull.v1.XmlPullParser;

/*
<query xmlns="urn:teles:im:filetransfer#proxy">
  <proxyclient jid="..." />
</query>
 */
public class ProxyClientQueryIQProvider extends IQProvider<ProxyClientQueryIQ> {

    public ProxyClientQueryIQProvider() {
    }

    @Override
    public ProxyClientQueryIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
        ProxyClientQueryIQ proxyClientQueryIQ = new ProxyClientQueryIQ();

        while (true) {

            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    int attCount = parser.getAttributeCount();
                    for (int i = 0; i < attCount; ++i) {
                        String value = parser.getAttributeValue(i);
                        String name = parser.getAttributeName(i);
                        switch (name) {
                            case "jid":
                                // Each jid seen overwrites the previous one, so with several the
                                // last in the document wins, and none leaves the field null. A JID
                                // without a resource part throws.
                                proxyClientQueryIQ.proxyClient = JidCreate.entityFullFrom(value);
                                break;
                        }
                    }

                    break;
                case XmlPullParser.END_TAG:
                    // Returns at the query element's own end tag; deeper end tags, such as that of
                    // proxyclient, are skipped.
                    if (parser.getDepth() == initialDepth) {
                        return proxyClientQueryIQ;
                    }
                    break;
            }
        }
    }
}
