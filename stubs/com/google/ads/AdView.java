// Stand-in for the legacy AdMob SDK (not available here), under its obfuscated names: shows nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}

	/** Destroys the view. */
	public void a() {
	}
}
