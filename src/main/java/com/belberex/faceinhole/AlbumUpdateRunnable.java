package com.belberex.faceinhole;

import android.view.View;

/**
 * Stops FbAlbum's spinner and shows the albums that arrived.
 */
class AlbumUpdateRunnable implements Runnable {
	private final FbAlbum album;

	AlbumUpdateRunnable(FbAlbum album) {
		this.album = album;
	}

	public void run() {
		album.findViewById(R.id.loading).clearAnimation();
		album.findViewById(R.id.loading).setVisibility(View.GONE);
		((AlbumAdapter) album.albumList.getAdapter()).notifyDataSetChanged();
	}
}
