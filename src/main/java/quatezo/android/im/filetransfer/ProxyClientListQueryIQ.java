/*
 * Sends an empty get query asking for the list of proxy clients. The provider fills proxyClients
 * from the reply, and getProxyClients returns that same list, not a copy.
 */
package quatezo.android.im.filetransfer;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.EntityFullJid;

/*
<query xmlns="urn:teles:im:filetransfer#prox?list">
    <proxyclient jid="..." />
    <proxyclient jid="..." />
</query>
 */

public class ProxyClientListQueryIQ extends IQ {

    public static final String NAME = "query";
    public static final String NAMESPACE = "urn:teles:im:filetransfer#prox?list";

    /**
     * Starts empty, so a reply without proxyclient elements yields an empty list rather than null.
     */
    List<EntityFullJid> proxyClients = new ArrayList<>();

    public ProxyClientListQueryIQ() {
        super(NAME, NAMESPACE);
        setType(IQ.Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        return xml;
    }

    public List<EntityFullJid> getProxyClients() {
        return proxyClients;
    }
}
