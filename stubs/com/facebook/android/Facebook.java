// Stand-in for the old Facebook Android SDK (not available here). Sign-in succeeds at once with a token of its own; Graph API calls go to https://graph.facebook.com, which the stand-in server answers.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Keeps one token and expiry that authorize and logout set and request sends as access_token; its
 * DialogListener has only onComplete, unlike the SDK's, which also has error and cancel callbacks.
 */
public class Facebook {
	public static final String GRAPH_URL = "https://graph.facebook.com/";

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public interface DialogListener {
		public void onComplete(Bundle values);
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	/** True while the token is set and not expired. */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = Long.toHexString(Double.doubleToLongBits(Math.random())) + appId.hashCode();
		accessExpires = System.currentTimeMillis() + 3600 * 1000L;
		listener.onComplete(new Bundle());
	}

	/**
	 * Ignores the sign-in activity's result here, unlike the SDK, which completes single sign-on
	 * with it.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void logout(Context context) {
		accessToken = null;
		accessExpires = 0;
	}

	/**
	 * Calls the Graph API. String params go into the query (GET) or form fields (POST); byte[]
	 * params are uploaded as files named by their key. Returns the body of a 200 answer.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		StringBuilder url = new StringBuilder(GRAPH_URL).append(graphPath).append("?access_token=")
				.append(URLEncoder.encode(accessToken == null ? "" : accessToken, "UTF-8"));
		boolean post = "POST".equals(httpMethod);
		if (!post) {
			for (String key : params.keySet()) {
				url.append('&').append(key).append('=').append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		if (post) {
			String boundary = "----standin" + System.currentTimeMillis();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (String key : params.keySet()) {
				Object value = params.get(key);
				out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"");
				if (value instanceof byte[]) {
					out.writeBytes("; filename=\"" + key + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
					out.write((byte[]) value);
				} else {
					out.writeBytes("\r\n\r\n");
					out.write(String.valueOf(value).getBytes("UTF-8"));
				}
				out.writeBytes("\r\n");
			}
			out.writeBytes("--" + boundary + "--\r\n");
			out.close();
		}
		try {
			// The SDK returns the error body as the response; this stub throws instead.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Graph API answered " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
