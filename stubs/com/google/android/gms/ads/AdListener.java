// Stand-in for the Google Mobile Ads SDK (not available here): shows nothing, every load succeeds.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
