// Stand-in for the desk phone SDK's com.gs.core.utils.ProductUtil (not served by any registry): tells
// which phone model the app runs on, from the device's model name.
package com.gs.core.utils;

import android.os.Build;

public class ProductUtil {
	public static boolean isGXV3370() {
		return "GXV3370".equals(Build.MODEL);
	}

	public static boolean isGXV3380() {
		return "GXV3380".equals(Build.MODEL);
	}
}
