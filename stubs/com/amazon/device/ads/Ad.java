// Stand-in for the Amazon Mobile Ads SDK (not available here): shows nothing, every load succeeds, a shown interstitial is dismissed at once.
package com.amazon.device.ads;

public interface Ad {
}
