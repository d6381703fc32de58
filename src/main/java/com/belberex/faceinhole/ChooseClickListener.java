package com.belberex.faceinhole;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Hands a copy of FbPreview's picture to the studio that asked for it, then closes every Facebook
 * screen.
 */
class ChooseClickListener implements View.OnClickListener {
	private final FbPreview preview;

	ChooseClickListener(FbPreview preview) {
		this.preview = preview;
	}

	public void onClick(View v) {
		if (preview.bitmap == null) {
			return;
		}
		if (FbScreen.fbListener != null) {
			FbScreen.fbListener.onPhotoSelected(preview.bitmap.copy(Bitmap.Config.ARGB_8888, true));
		}
		MyApp app = MyApp.instance;
		if (app.fbGallery != null) app.fbGallery.finish();
		if (app.fbAlbum != null) app.fbAlbum.finish();
		if (app.fbScreen != null) app.fbScreen.finish();
		preview.finish();
	}
}
