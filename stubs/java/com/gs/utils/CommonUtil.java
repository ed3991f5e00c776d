// Stand-in for the desk phone SDK's com.gs.utils.CommonUtil (not served by any registry): the
// string comparison that the com.gs entities use in their equality checks.
package com.gs.utils;

import android.text.TextUtils;

public class CommonUtil {
	/** True when both are null or both hold the same characters. */
	public static boolean isSameString(String a, String b) {
		return TextUtils.equals(a, b);
	}
}
