/*
 * Lua function dns.addServer(self, trxn, frag) that takes an XML fragment table, reads the text of
 * its name and port children, and registers that address with the shared DNSClient, using the port
 * only when both are present. It then serializes the whole fragment back to XML and passes it to
 * the association's PjsipLib through invoke with code 2, returning the integer result to Lua.
 */
package SelbeBex.dns;

import SelbeBex.common.Association;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.logging.ScriptLog;
import SelbeBex.voip.PjsipLib;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

public class DnsAddServerFunction extends ThreeArgFunction {

    protected ScriptLog log = ScriptLog.getInstance();

    // dns.addServer(self, trxn, frag)
    @Override
    public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
        Transaction trxn = (Transaction) arg2.checktable();
        Association assoc = trxn.getAssociation();
        // this works with a fragment as parameter
        LuaTable frag = arg3.checktable();
        LuaValue sname = null;
        LuaValue dnsname = LuaXmlTable.getChild(frag, "name");
        if (dnsname != null && dnsname.istable())
            sname = LuaXmlTable.getText(dnsname.checktable());
        LuaValue sport = null;
        LuaValue dnsport = LuaXmlTable.getChild(frag, "port");
        if (dnsport != null && dnsport.istable())
            sport = LuaXmlTable.getText(dnsport.checktable());
        if (sname != null && sport != null) {
            String ipaddr = sname.tojstring();
            // A non-numeric port makes parseInt throw NumberFormatException, which leaves this
            // call before pjsip is reached.
            int port = Integer.parseInt(sport.tojstring());
            DNSClient.getInstance().addServer(ipaddr, port);
        } else if (sname != null) {
            String ipaddr = sname.tojstring();
            DNSClient.getInstance().addServer(ipaddr);
        }
        String sfrag = LuaXmlTable.encodeXml(frag, LuaXmlTable.getNameString(frag), 0);
        log.info("calling pjsip.addDnsServer with "+sfrag);
        PjsipLib pjsmod = PjsipLib.getInstance(assoc);
        // DNSClient is already updated by now, so returning -38 here skips only the pjsip side.
        if (pjsmod == null) {
            log.warn("Cannot invoke pjsip.addServer: PjsipLib not initialized");
            return valueOf(-38);
        }
        int rv = pjsmod.invoke(assoc, trxn, 2, sfrag);
        if (rv < 0)
            log.err("pjsip.addDnsServer returned "+rv);
        else
            log.deb("pjsip.addDnsServer returned " + rv);
        return valueOf(rv);
    }

    public String getFuncName() {
        return "addServer";
    }
}
