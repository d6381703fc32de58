package com.belberex.faceinhole;

import android.view.View;

/**
 * Shows FbScreen's friend list ("get") or post panel once someone is signed in, neither before.
 */
class RefreshRunnable implements Runnable {
	private final FbScreen screen;

	RefreshRunnable(FbScreen screen) {
		this.screen = screen;
	}

	public void run() {
		boolean signedIn = !screen.prefs.getString("name", "").equals("");
		boolean get = "get".equals(screen.operation);
		screen.findViewById(R.id.layout_list).setVisibility(signedIn && get ? View.VISIBLE : View.GONE);
		screen.findViewById(R.id.layout_post).setVisibility(signedIn && !get ? View.VISIBLE : View.GONE);
	}
}
