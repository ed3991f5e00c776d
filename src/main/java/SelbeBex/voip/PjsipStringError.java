package SelbeBex.voip;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

/**
 * Returns brief description of Voip error code
 */
public class PjsipStringError extends OneArgFunction {

	@Override
	/**
	 * Returns brief description of Voip error code
	 * @param statusVal status code.
	 * @return String error message with associated description.
	 */
	public LuaValue call(LuaValue statusVal) {
		//A value that is not an integer is treated as status 0.
		int status = 0;
		// A non-integer argument such as a string or float is treated as status 0 and reported as
		// success.
		if (statusVal.isint()) {
			status = statusVal.toint();
		}
		String descr;

		if (status == 0) {
			descr = "SUCCESS";
		} else {
			PjsipLib service = PjsipLib.getInstance();

			if (service != null) {
				descr = service.strerror(status);
			} else {
				descr = null;
			}
		}

		// If no description is available, the original argument's text is used, e.g. "Error 42".
		return LuaValue.valueOf(descr != null ? descr : "Error " + statusVal.toString());
	}
}
