package SelbeBex.voip;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * <p>
 * The Voip library provides functions to communicate with the local Voip System
 * through the Lua library pjsip.
 * 
 * The strerror() function turns an error code into a descriptive string.
 * 
 */
public class VoipLib extends LuaTable {

	/**
	 * Instantiates the Voip library with functions to initialize the pjsip
	 * stack, listen to events.
	 */
	public VoipLib() {
		set(LuaValue.valueOf("init"), new PjsipInit());
		set(LuaValue.valueOf("active"), new PjsipActive());
		set(LuaValue.valueOf("newParameter"), new NewParameter());
		set(LuaValue.valueOf("configureLogging"), new PjsipConfigureLog());
		set(LuaValue.valueOf("listen"), new PjsipListen());
		set(LuaValue.valueOf("stoplisten"), new PjsipStoplisten());
		// Each index selects the service operation that the generic function invokes. Indices must
		// be unique, and the Lua name is the table key.
		add_generic_method(19, "get_audio");
		add_generic_method(20, "set_audio");
		add_generic_method(24, "newAccount");
		add_generic_method(21, "register");
		add_generic_method(37, "modifyAccount");
		add_generic_method(12, "make_call");
		add_generic_method(13, "answer_call");
		add_generic_method(36, "intend");
		add_generic_method(15, "hangup");
		add_generic_method(18, "mute");
		add_generic_method(16, "xfer");
		add_generic_method(17, "xfer_replaces");
		add_generic_method(22, "reinvite");
		add_generic_method(14, "hold");
		add_generic_method(26, "dial_dtmf");
		add_generic_method(41, "sip_request");
		add_generic_method(23, "update");
		add_generic_method(25, "tone");
		add_generic_method(31, "feedback_call_state");
		add_generic_method(40, "set_zrtp");
		add_generic_method(28, "subscribe");
		add_generic_method(29, "unsubscribe");
		add_generic_method(30, "subscribe_presence");
		add_generic_method(34, "check_network");
		add_generic_method(35, "prepare_background");
		add_generic_method(38, "get_video");
		add_generic_method(39, "set_video");
		set(LuaValue.valueOf("strerror"), new PjsipStringError());
		set(LuaValue.valueOf("release"), new PjsipRelease());
	}

	/**
	 * Installs a voip function.
	 * @param fidx function index.
	 * @param name function name.
	 */
	public void add_generic_method(int fidx, String name) {
		PjsipGenericFunction func = new PjsipGenericFunction(fidx, name);
		set(LuaValue.valueOf(name), func);
	}

	/**
	 * Installs a voip function.
	 * @param fidx function index.
	 * @param name function name.
	 */
	public void add_responded_method(int fidx, String name) {
		// Unlike add_generic_method, this installs a PjsipRespondedFunction. The constructor does
		// not use it.
		PjsipRespondedFunction func = new PjsipRespondedFunction(fidx, name);
		set(LuaValue.valueOf(name), func);
	}
}
