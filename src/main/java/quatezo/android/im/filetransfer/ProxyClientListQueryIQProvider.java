/*
 * Reads a proxy client list reply by walking parser events until the query element closes. It adds
 * one full JID for each jid attribute it meets along the way.
 */
package quatezo.android.im.filetransfer;

import org.jivesoftware.smack.provider.IQProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.xmlpull.v1.XmlPullParser;

/*
<query xmlns="urn:teles:im:filetransfer#prox?list">
    <proxyclient jid="..." />
    <proxyclient jid="..." />
</query>
 */
public class ProxyClientListQueryIQProvider extends IQProvider<ProxyClientListQueryIQ> {

    public ProxyClientListQueryIQProvider() {
    }

    @Override
    public ProxyClientListQueryIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
        ProxyClientListQueryIQ proxyClientListQueryIQ = new ProxyClientListQueryIQ();

        while (true) {

            int eventType = parser.next();

            switch (eventType) {
                // Every start tag is checked, so a jid attribute on any nested element is
                // collected, in document order. For example, two proxyclient children give a
                // two-entry list.
                case XmlPullParser.START_TAG:
                    int attCount = parser.getAttributeCount();
                    for (int i = 0; i < attCount; ++i) {
                        String value = parser.getAttributeValue(i);
                        String name = parser.getAttributeName(i);
                        switch (name) {
                            case "jid":
                                // entityFullFrom requires a resource part; a bare JID throws and
                                // aborts the parse.
                                proxyClientListQueryIQ.proxyClients.add(JidCreate.entityFullFrom(value));
                                break;
                        }
                    }

                    break;
                case XmlPullParser.END_TAG:
                    // Depth equals initialDepth only at the query element's own end tag, so nested
                    // end tags are passed over.
                    if (parser.getDepth() == initialDepth) {
                        return proxyClientListQueryIQ;
                    }
                    break;
            }
        }
    }
}
