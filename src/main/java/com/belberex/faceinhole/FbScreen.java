/*
 * Handles sign-in and the friend list. onCreate restores a saved session token and expiry, sets up
 * the login button with the requested permissions, and registers auth and logout callbacks. If a
 * user name is stored, the 'get' operation queues a friends request, any other operation shows the
 * post panel, and with no stored name both panels stay hidden. ServerEvent rebuilds friends from
 * the response and runs a FriendsUpdateRunnable on the UI thread. Static fields hold the live
 * instance, a photo listener and the bitmap to upload; onDestroy clears the instance and the MyApp
 * references.
 */
package com.belberex.faceinhole;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.facebook.android.LoginButton;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.belberex.faceinhole.core.ServerListener;
import com.belberex.faceinhole.core.ServerManager;
import com.belberex.faceinhole.model.FbFriend;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The login screen and friend picker. friends holds FbFriend entries, with the signed-in user
 * always first.
 */
public class FbScreen extends Activity implements ServerListener {
	ArrayList friends = new ArrayList();
	HashMap friendsById = new HashMap();
	com.facebook.android.AsyncFacebookRunner facebookHelper;
	ProgressDialog progressDialog;
	ListView friendsList;
	SharedPreferences prefs;

	private LinearLayout winLayout;
	/**
	 * Defaults to 'get', and is replaced by the 'op' extra whenever the intent carries extras.
	 */
	String operation = "get";
	/**
	 * The permissions handed to the login button when it is set up.
	 */
	private static String[] permissions = { "publish_stream", "read_stream",
			"offline_access", "user_photos", "friends_photos" };
	private RotateAnimation animation;

	private ServerManager requestManager;
	Handler handler = new ScreenHandler(this);
	private ImageView postButton;
	private AdView adView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApp.instance.fbScreen = this;
		instance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (this.getIntent().getExtras() != null)
			operation = this.getIntent().getExtras().getString("op");

		animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);

		// Inflate our UI from its XML layout description.
		setContentView(R.layout.fbscreen);

		LoginButton loginButton = (LoginButton) findViewById(R.id.login);
		friendsList = (ListView) findViewById(R.id.list);
		postButton = (ImageView) findViewById(R.id.bt_post);
		winLayout = (LinearLayout) findViewById(R.id.win);
		winLayout.setOnClickListener(new CloseClickListener(this));
		postButton.setOnClickListener(new PostClickListener(this));

		requestManager = new ServerManager();

		// The name, id and token that this screen reads are kept in 'facebook_settings', apart
		// from the session file read below.
		prefs = this.getSharedPreferences("facebook_settings", MODE_PRIVATE);

		session = new com.facebook.android.Facebook(
				"YOUR_FACEBOOK_APP_ID");

		facebookHelper = new com.facebook.android.AsyncFacebookRunner(session);

		SharedPreferences savedSession = getSharedPreferences("facebook-session", MODE_PRIVATE);
		// Restores the saved token and expiry. With nothing saved, these are null and 0.
		session.setAccessToken(savedSession.getString("access_token", null));
		session.setAccessExpires(savedSession.getLong("expires_in", 0L));

		session.isSessionValid();

		// Both callbacks are registered through static SessionEvents methods and are given this
		// activity.
		com.facebook.android.SessionEvents.addAuthListener(new SessionCallback(this));
		com.facebook.android.SessionEvents.addLogoutListener(new LogoutCallback(this));

		loginButton.init(this, this.session, permissions);

		refreshUi();

		friendsList.setOnItemClickListener(new FriendClickListener(this));

		// A non-empty stored name means a user signed in before. The operation then chooses
		// between the friend list and the post panel.
		if (!prefs.getString("name", "").equals(""))
			if (operation.equals("get")) {
				loadFriends();
				findViewById(R.id.layout_list).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_post).setVisibility(View.GONE);
			} else {
				findViewById(R.id.layout_list).setVisibility(View.GONE);
				findViewById(R.id.layout_post).setVisibility(View.VISIBLE);
			}
		else {
			findViewById(R.id.layout_list).setVisibility(View.GONE);
			findViewById(R.id.layout_post).setVisibility(View.GONE);
		}

		if (AppSettings.useAds) {
			adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			// Initiate a generic request to load it with an ad
			adView.loadAd(new AdRequest());

			LinearLayout adContainer = (LinearLayout) findViewById(R.id.adContainer);
			adContainer.addView(adView);
			adContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		
		instance = null;
		facebookHelper = null;
		session = null;
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
		winLayout.setOnClickListener(null);
		postButton.setOnClickListener(null);
		requestManager.stop();
		requestManager = null;
		MyApp.instance.fbScreen = null;
		MyApp.instance.fbScreenData = null;
		System.gc();
		super.onDestroy();
	}

	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	public static FbScreen instance;

	/**
	 * Receives the photo chosen in FbPreview.
	 */
	public interface OnFBListener {
		public void onPhotoSelected(Bitmap photo);
	}

	/**
	 * Static, so the listener outlives any one FbScreen. It is set through setFBListener.
	 */
	static OnFBListener fbListener;
	/**
	 * The picture that the post panel uploads, set by the caller before it starts this screen.
	 */
	public static Bitmap photoToUpload;

	public static void setFBListener(OnFBListener listener) {
		fbListener = listener;
	}

	
	@Override
	public final void ServerEvent(ServerManager.QueueEntry request) {
		if (request.response.equals("ERROR")) {
			// server error
			showMessage(getResources().getString(R.string.server_error));

		} else if (request.response.equals("TIMEOUT")) {
			// timeout error
			showMessage(getResources().getString(R.string.server_timeout));

		} else {
			try {
				// The list is rebuilt from scratch on every response. The stored user goes in
				// first, under the key '#'.
				friends.clear();
				FbFriend ca = new FbFriend();
				ca.name = prefs.getString("name", "");
				ca.key = "#";
				ca.id = prefs.getString("id", "");

				friends.add(ca);

				// Every response that is not an error is parsed as a friend list; request.type is
				// not checked. Each friend's key and name both take the 'name' field.
				JSONObject object = new JSONObject(new JSONTokener(request.response));
				JSONArray array = object.getJSONArray("data");

				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					FbFriend c = new FbFriend();
					c.id = obj.getString("id");
					c.key = obj.getString("name");
					c.name = obj.getString("name");

					friends.add(c);
				}
			} catch (JSONException e) {
				// On a parse error the list is reset to hold only the signed-in user, so a
				// half-built list is never kept.
				friends.clear();
				FbFriend ca = new FbFriend();
				ca.name = prefs.getString("name", "");
				ca.key = "#";
				ca.id = prefs.getString("id", "");

				friends.add(ca);
				e.printStackTrace();
			}

			runOnUiThread(new FriendsUpdateRunnable(this));
		}
		
	}

	final void loadFriends() {
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		findViewById(R.id.loading).startAnimation(animation);

		// Reads the token from the settings file (an empty string if it is absent) and URL-encodes
		// it. The query asks only for the name field.
		String tk = URLEncoder.encode(prefs.getString("token", ""));
		StringBuilder sb = new StringBuilder(200);
		sb.append("https://graph.facebook.com/me/friends?access_token=")
				.append(tk)
				.append("&format=json&fields=name");
		// request type 1: friend list
		requestManager.enqueue(requestManager.new QueueEntry(1, sb
				.toString(), this));
	}

	final void refreshUi() {
		runOnUiThread(new RefreshRunnable(this));
	}

	Facebook session;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes activity results on so the Facebook session can finish an authorization that went
		// through another activity.
		session.authorizeCallback(requestCode, resultCode, data);
	}

	private void showMessage(String str) {
		runOnUiThread(new ScreenMessageRunnable(this, str));	
	}
}
