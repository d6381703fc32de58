// Stand-in for the MoPub SDK (not available here): shows nothing, every load succeeds, a shown interstitial is dismissed at once.
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NO_FILL, NETWORK_INVALID_STATE
}
