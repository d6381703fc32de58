/*
 * Shows one image full-screen before it is chosen. onCreate reads a URL from the intent extras,
 * starts a spinner and hands the URL to ImageLoader, whose result arrives through handler. The
 * choose button gets a ChooseClickListener tied to this activity. onDestroy detaches the image and
 * the listeners and recycles the stored bitmap.
 */
package com.belberex.faceinhole;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.belberex.faceinhole.net.ImageLoader;

public class FbPreview extends Activity {
	ImageView previewImage;
	private ImageView chooseButton;
	/**
	 * If this is non-null at onDestroy, it is recycled there.
	 */
	Bitmap bitmap;
	private Handler handler = new PreviewHandler(this);
	private AdView adView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = this.getIntent().getExtras().getString("url");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Inflate our UI from its XML layout description.
		setContentView(R.layout.fbpreview);

		previewImage = (ImageView) findViewById(R.id.preview);
		chooseButton = (ImageView) findViewById(R.id.bt_choose);
		chooseButton.setOnClickListener(new ChooseClickListener(this));

		RotateAnimation animation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		findViewById(R.id.loading).startAnimation(animation);

		ImageLoader imgLoader = new ImageLoader(handler);
		// No tag is passed, because this screen loads only one image.
		imgLoader.load(url, null);
		
		if (AppSettings.useAds) {
			adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			// Initiate a generic request to load it with an ad
			adView.loadAd(new AdRequest());

			LinearLayout adContainer = (LinearLayout) findViewById(R.id.adContainer);
			adContainer.addView(adView);
			adContainer.setVisibility(View.VISIBLE);
		}
		

	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		
		// The view is cleared before the bitmap is recycled, since a view that still draws a
		// recycled bitmap throws when it draws.
		previewImage.setImageBitmap(null);
		chooseButton.setOnClickListener(null);
		previewImage.setOnClickListener(null);
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = null;
		super.onDestroy();
	}
}
