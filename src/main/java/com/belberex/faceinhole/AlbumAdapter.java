/*
 * Lists the albums in FbAlbum's parallel arrays whose id is not null, building a new row of cover,
 * name, photo count and update time each time one is drawn. shown() maps a list position to an
 * index into those arrays, so albums with a null id leave no gap. Each cover is requested once
 * through FbAlbum's request manager. AlbumHandler later puts the loaded bitmap into covers under
 * the same index and redraws, so the next getView shows it.
 */
package com.belberex.faceinhole;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belberex.faceinhole.core.ServerManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * FbAlbum's albums that have photos: cover, name, photo count and date. A cover is asked for
 * (request type 3, tagged with the album's index) the first time its row is shown.
 */
class AlbumAdapter extends BaseAdapter {
	private final Context context;
	private final FbAlbum album;
	/**
	 * Keyed by index into FbAlbum's arrays, not by list position; AlbumHandler fills it.
	 */
	final HashMap<Integer, Bitmap> covers = new HashMap<Integer, Bitmap>();
	/**
	 * Indexes whose cover request was already enqueued, so redraws don't send it again.
	 */
	private final HashMap<Integer, Boolean> asked = new HashMap<Integer, Boolean>();

	AlbumAdapter(Context context, FbAlbum album) {
		this.context = context;
		this.album = album;
	}

	/**
	 * Indexes into FbAlbum's arrays of the albums that are shown.
	 */
	ArrayList<Integer> shown() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		// Rebuilt on every call. For example, albumIds {a, null, c} gives [0, 2], so position 1
		// stands for index 2.
		for (int i = 0; i < album.albumIds.length; i++) {
			if (album.albumIds[i] != null) {
				list.add(i);
			}
		}
		return list;
	}

	public int getCount() {
		return shown().size();
	}

	public Object getItem(int position) {
		return shown().get(position);
	}

	public long getItemId(int position) {
		// The id is the array index, which AlbumClickListener uses directly.
		return shown().get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int i = shown().get(position);
		// convertView is not reused: each call builds a fresh row.
		LinearLayout row = new LinearLayout(context);
		ImageView cover = new ImageView(context);
		row.addView(cover, new LinearLayout.LayoutParams(120, 120));
		TextView text = new TextView(context);
		text.setText(album.albumNames[i] + "\n" + album.photoCounts[i] + " - " + album.updatedTimes[i]);
		row.addView(text);
		if (covers.containsKey(i)) {
			cover.setImageBitmap(covers.get(i));
		} else if (!asked.containsKey(i) && album.coverPhotoIds[i] != null && album.requestManager != null) {
			// Marked before the request is built, so this index is not asked for again even if the
			// request is never enqueued.
			asked.put(i, true);
			try {
				ServerManager.QueueEntry entry = album.requestManager.new QueueEntry(3, "https://graph.facebook.com/"
						+ album.coverPhotoIds[i] + "?access_token=" + URLEncoder.encode(album.token, "UTF-8"), album);
				// The tag carries the index back with the loaded image, and AlbumHandler uses it
				// as the key in covers.
				entry.tag = i;
				album.requestManager.enqueue(entry);
			} catch (java.io.UnsupportedEncodingException e) {
			}
		}
		return row;
	}
}
