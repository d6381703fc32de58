// Stand-in for the Amazon Mobile Ads SDK (not available here): shows nothing, every load succeeds, a shown interstitial is dismissed at once.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;

	public InterstitialAd(Activity activity) {
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean loadAd() {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) listener.onAdLoaded(InterstitialAd.this, new AdProperties());
			}
		});
		return true;
	}

	public boolean showAd() {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) listener.onAdDismissed(InterstitialAd.this);
			}
		});
		return true;
	}
}
