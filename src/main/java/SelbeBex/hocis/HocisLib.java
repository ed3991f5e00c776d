/*
 * Builds the Lua table that hocis scripts call into. Most entries bind a Lua name to a
 * PjsipGenericFunction that carries a numeric function index; "newParameter", "strerror" and
 * "release" are bound to their own function objects. FINIT has no generic entry of its own and is
 * reached through the release entry.
 */
package SelbeBex.hocis;

import SelbeBex.voip.PjsipGenericFunction;
import SelbeBex.voip.PjsipStringError;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;


public class HocisLib extends LuaTable {

    /**
     * Each index is this base plus a fixed offset, so TX_UPDATE is 60 + 6 = 66. Changing the base
     * shifts every index handed to PjsipGenericFunction and to PjsipLib.invoke.
     */
    public static final int HOCIS = 60;
    public static final int INIT = HOCIS + 1;
    public static final int FINIT = HOCIS + 2;
    public static final int CONFIG = HOCIS + 3;
    public static final int CONNECTED = HOCIS + 4;
    public static final int DISCONNECTED = HOCIS + 5;
    public static final int TX_UPDATE = HOCIS + 6;
    public static final int RX_UPDATE = HOCIS + 7;
    public static final int RTT_UPDATE = HOCIS + 8;
    public static final int JITTER_UPDATE = HOCIS + 9;
    public static final int WLAN_UPDATE = HOCIS + 10;
    public static final int PUT_EVENT = HOCIS + 11;
    public static final int ANNOUNCE_CALL = HOCIS + 12;
    public static final int MOBILE_UPDATE = HOCIS + 13;

    public HocisLib() {

        set(valueOf("newParameter"), new NewParameter());
        add_generic_method(INIT, "init");
        add_generic_method(CONFIG, "config_update");
        add_generic_method(ANNOUNCE_CALL, "announce_call");
        add_generic_method(CONNECTED, "connected");
        add_generic_method(DISCONNECTED, "disconnected");

        add_generic_method(TX_UPDATE, "tx_update");
        add_generic_method(RX_UPDATE, "rx_update");
        add_generic_method(RTT_UPDATE, "rtt_update");
        add_generic_method(JITTER_UPDATE, "jitter_update");
        add_generic_method(WLAN_UPDATE, "wlan_update");
        add_generic_method(MOBILE_UPDATE, "mobile_update");
        add_generic_method(PUT_EVENT, "put_event");
        set(valueOf("strerror"), new PjsipStringError());

        set(valueOf("release"), new HocisRelease());
    }

    /**
     * Stores the function under the Lua key name. LuaTable.set replaces any existing value, so
     * registering the same name twice keeps only the last index.
     */
    public void add_generic_method(int fidx, String name) {
        PjsipGenericFunction s = new PjsipGenericFunction(fidx, name);
        this.set(valueOf(name), s);
    }
}
