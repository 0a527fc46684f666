/*
 * Stand-in for the maker's common library, which no registry serves: keeps the application context.
 */
package com.pax.commonlib.init;

import android.content.Context;

public class CommonLibInit {
	private static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}
}
