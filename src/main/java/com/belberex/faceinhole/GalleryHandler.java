/*
 * On the main thread, each LOADED image's bitmap goes into PhotoAdapter.thumbnails under the grid
 * position in its tag, and the grid is redrawn. Other messages, or a grid with no adapter, are
 * ignored.
 */
package com.belberex.faceinhole;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belberex.faceinhole.net.ImageLoader;

/**
 * Receives FbGallery's loaded thumbnails and shows them.
 */
class GalleryHandler extends Handler {
	private final FbGallery gallery;

	GalleryHandler(FbGallery gallery) {
		super(Looper.getMainLooper());
		this.gallery = gallery;
	}

	@Override
	public void handleMessage(Message msg) {
		ImageLoader.Image image = (ImageLoader.Image) msg.obj;
		if (msg.what == ImageLoader.LOADED && gallery.gridView.getAdapter() != null) {
			PhotoAdapter adapter = (PhotoAdapter) gallery.gridView.getAdapter();
			adapter.thumbnails.put((Integer) image.tag, image.bitmap);
			adapter.notifyDataSetChanged();
		}
	}
}
