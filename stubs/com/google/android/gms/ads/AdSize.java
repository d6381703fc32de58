// Stand-in for the Google Mobile Ads SDK (not available here): shows nothing, every load succeeds.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
