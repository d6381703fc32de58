package com.belberex.faceinhole;

import android.content.Context;

import com.facebook.android.SessionEvents;

/**
 * After sign-out: forgets the session and who was signed in, and empties the screen.
 */
class LogoutCallback implements SessionEvents.LogoutListener {
	private final FbScreen screen;

	LogoutCallback(FbScreen screen) {
		this.screen = screen;
	}

	public void onLogoutBegin() {
	}

	public void onLogoutFinish() {
		if (screen.session == null) {
			return;
		}
		screen.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit().clear().commit();
		screen.prefs.edit().clear().commit();
		screen.friends.clear();
		screen.friendsList.setAdapter(null);
		screen.refreshUi();
	}
}
