/*
 * Clears the loading spinner's animation and hides it, then redraws the grid so PhotoAdapter reads
 * FbGallery's arrays again.
 */
package com.belberex.faceinhole;

import android.view.View;

/**
 * Stops FbGallery's spinner and shows the photos that arrived.
 */
class GalleryUpdateRunnable implements Runnable {
	private final FbGallery gallery;

	GalleryUpdateRunnable(FbGallery gallery) {
		this.gallery = gallery;
	}

	public void run() {
		gallery.findViewById(R.id.loading).clearAnimation();
		gallery.findViewById(R.id.loading).setVisibility(View.GONE);
		((PhotoAdapter) gallery.gridView.getAdapter()).notifyDataSetChanged();
	}
}
