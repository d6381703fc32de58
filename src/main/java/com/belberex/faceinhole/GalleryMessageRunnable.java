package com.belberex.faceinhole;

import android.view.View;
import android.widget.Toast;

/**
 * Stops FbGallery's spinner and shows a message.
 */
class GalleryMessageRunnable implements Runnable {
	private final FbGallery gallery;
	private final String message;

	GalleryMessageRunnable(FbGallery gallery, String message) {
		this.gallery = gallery;
		this.message = message;
	}

	public void run() {
		gallery.findViewById(R.id.loading).clearAnimation();
		gallery.findViewById(R.id.loading).setVisibility(View.GONE);
		Toast.makeText(gallery, message, Toast.LENGTH_LONG).show();
	}
}
