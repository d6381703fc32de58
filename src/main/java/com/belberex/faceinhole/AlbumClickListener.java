/*
 * Starts FbGallery for the tapped album, passing its id, its name and the access token as extras.
 * The item id is an index into FbAlbum's arrays (see AlbumAdapter.getItemId), not the list
 * position.
 */
package com.belberex.faceinhole;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the photos of the album tapped in FbAlbum.
 */
class AlbumClickListener implements AdapterView.OnItemClickListener {
	private final FbAlbum album;

	AlbumClickListener(FbAlbum album) {
		this.album = album;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int i = (int) id;
		Intent intent = new Intent(album, FbGallery.class);
		intent.putExtra("id", album.albumIds[i]);
		intent.putExtra("name", album.albumNames[i]);
		intent.putExtra("token", album.token);
		album.startActivity(intent);
	}
}
