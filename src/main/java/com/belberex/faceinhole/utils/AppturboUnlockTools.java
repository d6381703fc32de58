package com.belberex.faceinhole.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The AppTurbo promotion: while its app is installed on the device, the promoted extras are
 * unlocked.
 */
public class AppturboUnlockTools {
	private static final String APPTURBO_PACKAGE = "com.appturbo.appturbo";

	public static boolean isAppturboUnlockable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(APPTURBO_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
