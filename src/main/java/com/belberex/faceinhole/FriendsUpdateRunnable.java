/*
 * Hides the spinner, then sorts screen.friends in place and shows one name per friend. The sort
 * must come before the names are built, because FriendClickListener maps a tapped position
 * straight back into friends.
 */
package com.belberex.faceinhole;

import android.view.View;
import android.widget.ArrayAdapter;

import com.belberex.faceinhole.model.FbFriend;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows FbScreen's friends by name, sorted by key, which puts the signed-in user ("#") first.
 */
class FriendsUpdateRunnable implements Runnable {
	private final FbScreen screen;

	FriendsUpdateRunnable(FbScreen screen) {
		this.screen = screen;
	}

	@SuppressWarnings("unchecked")
	public void run() {
		screen.findViewById(R.id.loading).clearAnimation();
		screen.findViewById(R.id.loading).setVisibility(View.GONE);
		// Sorting in place also reorders the list that FriendClickListener reads.
		Collections.sort(screen.friends);
		ArrayList<String> names = new ArrayList<String>();
		for (Object friend : screen.friends) {
			names.add(((FbFriend) friend).name);
		}
		screen.friendsList.setAdapter(new ArrayAdapter<String>(screen, android.R.layout.simple_list_item_1, names));
	}
}
