// Stand-in for the Twitter sign-in helper (not available here): sign-in succeeds at once with a token of its own, kept in preferences; a status goes to https://api.twitter.com, which the stand-in server answers.
package net.londatiga.android.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.http.AccessToken;

public class TwitterSession {
	private final SharedPreferences prefs;

	public TwitterSession(Context context) {
		prefs = context.getSharedPreferences("twitter_session", Context.MODE_PRIVATE);
	}

	public void storeAccessToken(AccessToken accessToken, String username) {
		prefs.edit().putString("token", accessToken.getToken()).putString("secret", accessToken.getTokenSecret())
				.putString("username", username).commit();
	}

	public void resetAccessToken() {
		prefs.edit().clear().commit();
	}

	public String getUsername() {
		return prefs.getString("username", "");
	}

	public AccessToken getAccessToken() {
		String token = prefs.getString("token", null);
		String secret = prefs.getString("secret", null);
		return token != null && secret != null ? new AccessToken(token, secret) : null;
	}
}
