/*
 * Meant to run on a screen's UI thread. It clears the animation on that screen's loading view,
 * hides it, and shows the message as a long toast.
 */
package com.belberex.faceinhole;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

/**
 * Stops a Facebook screen's loading spinner and shows a message.
 */
class ScreenMessageRunnable implements Runnable {
	private final Activity screen;
	private final String message;

	ScreenMessageRunnable(Activity screen, String message) {
		this.screen = screen;
		this.message = message;
	}

	public void run() {
		screen.findViewById(R.id.loading).clearAnimation();
		screen.findViewById(R.id.loading).setVisibility(View.GONE);
		Toast.makeText(screen, message, Toast.LENGTH_LONG).show();
	}
}
