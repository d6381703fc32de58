package com.belberex.faceinhole;

/**
 * Stops FbAlbum's spinner and shows a message.
 */
class ShowMessageRunnable extends ScreenMessageRunnable {
	ShowMessageRunnable(FbAlbum album, String message) {
		super(album, message);
	}
}
