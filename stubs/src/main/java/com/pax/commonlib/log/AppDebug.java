/*
 * Stand-in for the maker's common library, which no registry serves: debug logging switched by flag.
 */
package com.pax.commonlib.log;

import android.util.Log;

public class AppDebug {
	public static boolean DEBUG_D = false;
	public static boolean DEBUG_E = true;
	public static boolean DEBUG_I = false;
	public static boolean DEBUG_V = false;
	public static boolean DEBUG_W = true;

	public static void d(String tag, String msg) {
		if (DEBUG_D) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (DEBUG_E) {
			Log.e(tag, msg);
		}
	}
}
