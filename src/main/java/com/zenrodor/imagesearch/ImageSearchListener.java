package com.zenrodor.imagesearch;

import android.graphics.Bitmap;

/**
 * Receives the picture chosen in ImageSearch.
 */
public interface ImageSearchListener {
	public void onImageSearchItemSelected(Bitmap picture);
}
