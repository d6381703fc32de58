/*
 * On the main thread, each LOADED message's bitmap goes into AlbumAdapter.covers under the album
 * index in its tag, and the list is redrawn. Other messages are ignored.
 */
package com.belberex.faceinhole;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belberex.faceinhole.net.ImageLoader;

/**
 * Receives FbAlbum's loaded covers and shows them.
 */
class AlbumHandler extends Handler {
	private final FbAlbum album;

	AlbumHandler(FbAlbum album) {
		super(Looper.getMainLooper());
		this.album = album;
	}

	@Override
	public void handleMessage(Message msg) {
		ImageLoader.Image image = (ImageLoader.Image) msg.obj;
		// The list may have no adapter yet, in which case the image is dropped.
		if (msg.what == ImageLoader.LOADED && album.albumList.getAdapter() != null) {
			AlbumAdapter adapter = (AlbumAdapter) album.albumList.getAdapter();
			adapter.covers.put((Integer) image.tag, image.bitmap);
			adapter.notifyDataSetChanged();
		}
	}
}
