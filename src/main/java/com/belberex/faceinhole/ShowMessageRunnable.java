package com.belberex.faceinhole;

import android.view.View;
import android.widget.Toast;

/**
 * Stops FbAlbum's spinner and shows a message.
 */
class ShowMessageRunnable implements Runnable {
	private final FbAlbum album;
	private final String message;

	ShowMessageRunnable(FbAlbum album, String message) {
		this.album = album;
		this.message = message;
	}

	public void run() {
		album.findViewById(R.id.loading).clearAnimation();
		album.findViewById(R.id.loading).setVisibility(View.GONE);
		Toast.makeText(album, message, Toast.LENGTH_LONG).show();
	}
}
