/*
 * Starts FbAlbum for the friend at the tapped position, passing the friend's id and name and the
 * stored access token. The position indexes screen.friends directly, because FriendsUpdateRunnable
 * builds the list's names in that list's order.
 */
package com.belberex.faceinhole;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.belberex.faceinhole.model.FbFriend;

/**
 * Opens the albums of the friend tapped in FbScreen's list.
 */
class FriendClickListener implements AdapterView.OnItemClickListener {
	private final FbScreen screen;

	FriendClickListener(FbScreen screen) {
		this.screen = screen;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FbFriend friend = (FbFriend) screen.friends.get(position);
		Intent intent = new Intent(screen, FbAlbum.class);
		intent.putExtra("id", friend.id);
		intent.putExtra("name", friend.name);
		// When no token is stored, an empty string is passed.
		intent.putExtra("token", screen.prefs.getString("token", ""));
		screen.startActivity(intent);
	}
}
