/*
 * Builds a Lua table of DNS functions: addServer and newRequest run directly, while submit goes
 * through the generic native-library dispatcher with its function index.
 */
package SelbeBex.voip;

import SelbeBex.dns.DnsAddServerFunction;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

public class DnsResolverLib extends LuaTable {

	// non-async functions are created directly below
	public DnsResolverLib() {
		set("addServer", new DnsAddServerFunction());
		set("newRequest", new NewDnsRequestFunction());
		add_generic_method(PjsipLib.DNS_SUBMIT, "submit");
	}

	public void add_generic_method(int fidx, String name) {
		PjsipGenericFunction f = new PjsipGenericFunction(fidx, name);
		set(name, f);
	}
}
