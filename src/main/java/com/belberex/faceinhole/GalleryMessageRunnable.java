package com.belberex.faceinhole;

/**
 * Stops FbGallery's spinner and shows a message.
 */
class GalleryMessageRunnable extends ScreenMessageRunnable {
	GalleryMessageRunnable(FbGallery gallery, String message) {
		super(gallery, message);
	}
}
