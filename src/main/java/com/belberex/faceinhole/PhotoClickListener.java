/*
 * Starts FbPreview with the full-size source url at the tapped position, which is the same index
 * PhotoAdapter uses for the thumbnail.
 */
package com.belberex.faceinhole;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the full picture of the photo tapped in FbGallery.
 */
class PhotoClickListener implements AdapterView.OnItemClickListener {
	private final FbGallery gallery;

	PhotoClickListener(FbGallery gallery) {
		this.gallery = gallery;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(gallery, FbPreview.class);
		intent.putExtra("url", gallery.sourceUrls[position]);
		gallery.startActivity(intent);
	}
}
