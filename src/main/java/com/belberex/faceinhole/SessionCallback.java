/*
 * Handles the outcome of Facebook sign-in for FbScreen. On success it saves the access token and
 * its expiry in "facebook-session", then asks the Graph API for "me". If that JSON answer parses,
 * name, id and token go into screen.prefs and SIGNED_IN is sent to the screen's handler.
 * Unparsable JSON, an I/O error or a failed sign-in each send FAILED with a message.
 */
package com.belberex.faceinhole;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.SessionEvents;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * After sign-in: keeps the session, then asks who signed in and keeps name, id and token in
 * "facebook_settings".
 */
class SessionCallback implements SessionEvents.AuthListener {
	private final FbScreen screen;

	SessionCallback(FbScreen screen) {
		this.screen = screen;
	}

	public void onAuthSucceed() {
		// Without a session there is nothing to save, so the callback does nothing.
		if (screen.session == null) {
			return;
		}
		// Kept final so the request listener below can store this same token with the profile.
		final String token = screen.session.getAccessToken();
		screen.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit().putString("access_token", token)
				.putLong("expires_in", screen.session.getAccessExpires()).commit();
		screen.facebookHelper.request("me", new AsyncFacebookRunner.RequestListener() {
			public void onComplete(String response, Object state) {
				try {
					JSONObject me = new JSONObject(response);
					SharedPreferences.Editor edit = screen.prefs.edit();
					edit.putString("name", me.getString("name")).putString("id", me.getString("id")).putString("token", token);
					edit.commit();
					// Sent only after the commit, so the name is already stored when the handler
					// refreshes the screen.
					screen.handler.sendEmptyMessage(ScreenHandler.SIGNED_IN);
				} catch (JSONException e) {
					screen.handler.sendMessage(screen.handler.obtainMessage(ScreenHandler.FAILED, screen.getString(R.string.server_error)));
				}
			}

			public void onIOException(IOException e, Object state) {
				screen.handler.sendMessage(screen.handler.obtainMessage(ScreenHandler.FAILED, screen.getString(R.string.server_error)));
			}
		});
	}

	public void onAuthFail(String error) {
		screen.handler.sendMessage(screen.handler.obtainMessage(ScreenHandler.FAILED, error));
	}
}
