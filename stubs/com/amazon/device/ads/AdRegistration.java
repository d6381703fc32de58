// Stand-in for the Amazon Mobile Ads SDK (not available here): shows nothing, every load succeeds, a shown interstitial is dismissed at once.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
	public static void registerApp(Context context) {
	}

	public static void setAppKey(String appKey) {
	}
}
