// Stand-in for the MoPub SDK (not available here): shows nothing, every load succeeds, a shown interstitial is dismissed at once.
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

public class MoPubView extends View {
	private BannerAdListener listener;

	public interface BannerAdListener {
		public void onBannerLoaded(MoPubView banner);

		public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

		public void onBannerClicked(MoPubView banner);

		public void onBannerExpanded(MoPubView banner);

		public void onBannerCollapsed(MoPubView banner);
	}

	public MoPubView(Context context) {
		super(context);
	}

	/** Shows nothing, so takes no room. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setBannerAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		if (listener != null) listener.onBannerLoaded(this);
	}

	public void destroy() {
	}
}
