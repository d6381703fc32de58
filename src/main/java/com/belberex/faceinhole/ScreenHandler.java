/*
 * Brings the results of FbScreen's background sign-in and post work to the main thread, told apart
 * by what. SIGNED_IN refreshes the UI and, for the "get" operation, loads friends. POSTED shows a
 * success toast and closes the screen. FAILED hides the spinner and shows the text carried in obj.
 */
package com.belberex.faceinhole;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

/**
 * Carries FbScreen's sign-in and post results to the main thread.
 */
class ScreenHandler extends Handler {
	static final int SIGNED_IN = 1;
	static final int POSTED = 2;
	static final int FAILED = 3;

	private final FbScreen screen;

	ScreenHandler(FbScreen screen) {
		super(Looper.getMainLooper());
		this.screen = screen;
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages that arrive while there is no session are ignored.
		if (screen.session == null) {
			return;
		}
		switch (msg.what) {
		case SIGNED_IN:
			screen.refreshUi();
			if ("get".equals(screen.operation)) {
				screen.loadFriends();
			}
			break;
		case POSTED:
			Toast.makeText(screen, screen.getString(R.string.fb_post_sucess), Toast.LENGTH_LONG).show();
			screen.finish();
			break;
		case FAILED:
			screen.findViewById(R.id.loading).clearAnimation();
			screen.findViewById(R.id.loading).setVisibility(View.GONE);
			// For FAILED, obj must be a String; SessionCallback sends either the sign-in error
			// text or the server_error string.
			Toast.makeText(screen, (String) msg.obj, Toast.LENGTH_LONG).show();
			break;
		}
	}
}
