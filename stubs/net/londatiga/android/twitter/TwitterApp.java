// Stand-in for the Twitter sign-in helper (not available here): sign-in succeeds at once with a token of its own, kept in preferences; a status goes to https://api.twitter.com, which the stand-in server answers.
package net.londatiga.android.twitter;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import twitter4j.http.AccessToken;

public class TwitterApp {
	public static final String STATUS_URL = "https://api.twitter.com/1/statuses/update.json";

	private final TwitterSession session;
	private TwDialogListener listener;

	public interface TwDialogListener {
		public void onComplete(String value);

		public void onError(String value);
	}

	public TwitterApp(Context context, String consumerKey, String secretKey) {
		session = new TwitterSession(context);
	}

	public void setListener(TwDialogListener listener) {
		this.listener = listener;
	}

	public boolean hasAccessToken() {
		return session.getAccessToken() != null;
	}

	public String getUsername() {
		return session.getUsername();
	}

	public void authorize() {
		// Access tokens start with the user's numeric id.
		String token = "1-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
		session.storeAccessToken(new AccessToken(token, Long.toHexString(Double.doubleToLongBits(Math.random()))), "faceinhole");
		if (listener != null) listener.onComplete("");
	}

	public void resetAccessToken() {
		session.resetAccessToken();
	}

	public void updateStatus(String status) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(STATUS_URL).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Authorization", "OAuth oauth_token=\"" + session.getAccessToken().getToken() + "\"");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(("status=" + URLEncoder.encode(status, "UTF-8")).getBytes("UTF-8"));
		out.close();
		int code = conn.getResponseCode();
		conn.disconnect();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("status update answered " + code);
		}
	}
}
