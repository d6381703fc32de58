/*
 * Builds FbGallery's grid of photos. The count is the length of thumbnailUrls, and each position
 * indexes FbGallery's parallel arrays. Each thumbnail is loaded once by an ImageLoader posting to
 * FbGallery's handler, which fills thumbnails and redraws.
 */
package com.belberex.faceinhole;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belberex.faceinhole.net.ImageLoader;

import java.util.HashMap;

/**
 * FbGallery's grid of thumbnails, each loaded the first time it is shown.
 */
class PhotoAdapter extends BaseAdapter {
	private final FbGallery gallery;
	/**
	 * Keyed by grid position, which the loader's tag carries back.
	 */
	final HashMap<Integer, Bitmap> thumbnails = new HashMap<Integer, Bitmap>();
	private final HashMap<Integer, Boolean> asked = new HashMap<Integer, Boolean>();

	PhotoAdapter(FbGallery gallery) {
		this.gallery = gallery;
	}

	public int getCount() {
		return gallery.thumbnailUrls.length;
	}

	public Object getItem(int position) {
		return gallery.photoIds[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new 160-pixel-high view is built on each call; convertView is not reused.
		ImageView view = new ImageView(gallery);
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 160));
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (thumbnails.containsKey(position)) {
			view.setImageBitmap(thumbnails.get(position));
		} else if (!asked.containsKey(position)) {
			// Marked before loading, so redraws while the load runs do not start another.
			asked.put(position, true);
			new ImageLoader(gallery.handler).load(gallery.thumbnailUrls[position], position);
		}
		return view;
	}
}
