/*
 * Sends an empty get query for a single proxy client; the provider stores the JID from the reply
 * in proxyClient.
 */
package quatezo.android.im.filetransfer;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.EntityFullJid;

/*
<query xmlns="urn:teles:im:filetransfer#proxy">
  <proxyclient jid="..." />
</query>
 */

public class ProxyClientQueryIQ extends IQ {

    public static final String NAME = "query";
    public static final String NAMESPACE = "urn:teles:im:filetransfer#proxy";

    /**
     * Stays null when the reply holds no jid attribute.
     */
    EntityFullJid proxyClient;

    public ProxyClientQueryIQ() {
        super(NAME, NAMESPACE);
        setType(IQ.Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        return xml;
    }

    public EntityFullJid getProxyClient() {
        return proxyClient;
    }
}
