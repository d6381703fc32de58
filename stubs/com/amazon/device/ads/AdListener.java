// Stand-in for the Amazon Mobile Ads SDK (not available here): shows nothing, every load succeeds, a shown interstitial is dismissed at once.
package com.amazon.device.ads;

public interface AdListener {
	public void onAdLoaded(Ad ad, AdProperties adProperties);

	public void onAdFailedToLoad(Ad ad, AdError error);

	public void onAdExpanded(Ad ad);

	public void onAdCollapsed(Ad ad);

	public void onAdDismissed(Ad ad);
}
