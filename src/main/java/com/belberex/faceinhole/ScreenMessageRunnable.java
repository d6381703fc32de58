package com.belberex.faceinhole;

import android.view.View;
import android.widget.Toast;

/**
 * Stops FbScreen's loading spinner and shows a message.
 */
class ScreenMessageRunnable implements Runnable {
	private final FbScreen screen;
	private final String message;

	ScreenMessageRunnable(FbScreen screen, String message) {
		this.screen = screen;
		this.message = message;
	}

	public void run() {
		screen.findViewById(R.id.loading).clearAnimation();
		screen.findViewById(R.id.loading).setVisibility(View.GONE);
		Toast.makeText(screen, message, Toast.LENGTH_LONG).show();
	}
}
