/*
 * Filters android.util.Log calls by one static threshold that all callers share; level starts at
 * Log.VERBOSE, so every message is logged until init raises it.
 */
package es.valridor.lib.util;

import android.util.Log;

/**
 * Log through android.util.Log, only at or above the level set with init (Log.VERBOSE to
 * Log.ERROR).
 */
public class TLog {
	
	private static int level = Log.VERBOSE;
	
	/**
	 * Any int is taken; one above Log.ERROR, such as Log.ASSERT, silences every method here.
	 */
	public static void init(int level) {
		TLog.level = level;
	}
	
	public static void v(String tag, String msg) {
		if (level <= Log.VERBOSE) {
			Log.v(tag, msg);
		}
	}
	
	public static void d(String tag, String msg) {
		if (level <= Log.DEBUG) {
			Log.d(tag, msg);
		}
	}
	
	public static void i(String tag, String msg) {
		if (level <= Log.INFO) {
			Log.i(tag, msg);
		}
	}
	
	public static void w(String tag, String msg) {
		if (level <= Log.WARN) {
			Log.w(tag, msg);
		}
	}
	
	public static void e(String tag, String msg) {
		if (level <= Log.ERROR) {
			Log.e(tag, msg);
		}
	}
	
	public static void e(String tag, String msg, Throwable t) {
		if (level <= Log.ERROR) {
			Log.e(tag, msg, t);
		}
	}
}
