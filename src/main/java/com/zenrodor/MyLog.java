package com.zenrodor;

import android.util.Log;

/**
 * Debug logging helpers, only active when LEVEL is below Log.ERROR
 */
public class MyLog {

	/**
	 * With the default ERROR nothing is printed; set LEVEL lower, e.g. Log.DEBUG, to enable
	 * output.
	 */
	public static int LEVEL = Log.ERROR;
	
	public static String logName = "MyLog";
	
	public static void d(String s) {
		d(logName, s);
	}
	
	public static void d(String s, Throwable e) {
		d(logName, e, s);
	}
	
	public static void d(String tag, String format, Object... values) {
		// Values are applied only when given, so a plain message may hold a '%'.
		if (LEVEL < Log.ERROR) {
			Log.d(tag, values.length > 0 ? String.format(format, values) : format);
		}
	}
	 /**
     * Print a string to the debug console via {@link Log#d(String, String)}.
     * 
     * @param tag
     * @param e
     * @param format
     * @param values
     */
    public static void d(String tag, Throwable e, String format, Object... values) {
    	if (LEVEL < Log.ERROR) {
    		Log.d(tag, values.length > 0 ? String.format(format, values) : format, e);
    	}
    }
}
