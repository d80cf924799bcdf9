package com.dorvoto.toolbox;

import android.util.Log;

/**
 * The app's logging entry point.
 */
public class AppLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
