// Stand-in for the MoPub SDK (not available here): shows nothing, every load succeeds, a shown interstitial is dismissed at once.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private InterstitialAdListener listener;

	public interface InterstitialAdListener {
		public void onInterstitialLoaded(MoPubInterstitial interstitial);

		public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		public void onInterstitialShown(MoPubInterstitial interstitial);

		public void onInterstitialClicked(MoPubInterstitial interstitial);

		public void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	public MoPubInterstitial(Activity activity, String adUnitId) {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) listener.onInterstitialLoaded(MoPubInterstitial.this);
			}
		});
	}

	public boolean show() {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onInterstitialShown(MoPubInterstitial.this);
					listener.onInterstitialDismissed(MoPubInterstitial.this);
				}
			}
		});
		return true;
	}

	public void destroy() {
	}
}
