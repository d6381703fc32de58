/*
 * Queues picture downloads on a single PhotoManager shared by every loader and created on the
 * first load. Each load stores the caller's tag against its queue entry. When PhotoManager calls
 * PhotoEvent, the tag is taken back out, and an Image holding it and the bitmap is sent to this
 * loader's handler: LOADED if a bitmap came back, FAILED otherwise.
 */
package com.belberex.faceinhole.net;

import android.graphics.Bitmap;
import android.os.Handler;

import com.belberex.faceinhole.core.PhotoListener;
import com.belberex.faceinhole.core.PhotoManager;

import java.util.HashMap;

/**
 * Loads a picture by URL through PhotoManager and sends it to a handler: what is LOADED or FAILED,
 * obj is an Image with the caller's tag.
 */
public class ImageLoader implements PhotoListener {
	public static final int LOADED = 1;
	public static final int FAILED = 2;

	private static PhotoManager photoManager;
	private final Handler handler;
	private final HashMap<PhotoManager.QueuePhotoEntry, Object> tags = new HashMap<PhotoManager.QueuePhotoEntry, Object>();

	public static class Image {
		public Object tag;
		public Bitmap bitmap;
	}

	public ImageLoader(Handler handler) {
		this.handler = handler;
	}

	public void load(String url, Object tag) {
		// Locked on the class so that concurrent first loads create only one PhotoManager.
		synchronized (ImageLoader.class) {
			if (photoManager == null) {
				photoManager = new PhotoManager();
			}
		}
		PhotoManager.QueuePhotoEntry entry = photoManager.new QueuePhotoEntry(url, this, PhotoManager.TYPE_BASE, url);
		// The tag is stored before the entry is enqueued, so PhotoEvent finds it even if the
		// download ends at once.
		synchronized (tags) {
			tags.put(entry, tag);
		}
		photoManager.enqueue(entry);
	}

	public void PhotoEvent(PhotoManager.QueuePhotoEntry entry) {
		Image image = new Image();
		synchronized (tags) {
			// Removing the tag keeps the map from growing with finished entries.
			image.tag = tags.remove(entry);
		}
		image.bitmap = entry.photo;
		handler.sendMessage(handler.obtainMessage(entry.photo != null ? LOADED : FAILED, image));
	}
}
