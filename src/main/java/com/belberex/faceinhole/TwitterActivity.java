/*
 * Lets the user sign in to Twitter, sign out, and post the picture file passed in the launching
 * intent as a tweet. onCreate wires the buttons, and setUI shows either the sign-in button or the
 * profile and post areas, depending on whether TwitterApp holds an access token. After
 * authorization the login listener refreshes that UI. Posting runs ImageSender in the background:
 * it uploads the file through Twitpic using the token stored by TwitterSession, then tweets a
 * localized message with the returned URL. The progress dialog is shared state, shown before the
 * upload and cancelled once the result toast is prepared.
 */
package com.belberex.faceinhole;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrodor.MyLog;

import java.io.File;
import java.net.URL;

import net.londatiga.android.twitter.TwitterApp;
import net.londatiga.android.twitter.TwitterSession;

import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.http.AccessToken;
import twitter4j.http.OAuthAuthorization;
import twitter4j.util.ImageUpload;

/**
 * 
 * @class: TwitterActivity
 *         <p>
 *         Central class for publishing to twitter. Requires pic in file, which
 *         it gets from caller intent.
 */
public class TwitterActivity extends Activity {
	private TwitterApp mTwitter;

	private final static String twitter_consumer_key = "YOUR_TWITTER_CONSUMER_KEY";
	private final static String twitter_secret_key = "YOUR_TWITTER_CONSUMER_SECRET";
	private final static String twitpic_api_key = "YOUR_TWITPIC_API_KEY";

	private ImageView btSignIn;
	private FrameLayout layoutMe, layoutPost;
	private TextView name;
	private ProgressDialog mProgressDialog;
	/**
	 * Picture to post, read once from the intent in onCreate and later read by ImageSender on its
	 * background thread.
	 */
	private File file;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppSettings.getIDLayout("activity_connect", this));

		// The caller must put a serializable File under the "file" extra, because the upload sends
		// exactly this object.
		file = (File) getIntent().getExtras().getSerializable("file");

		btSignIn = (ImageView) findViewById(AppSettings.getID("signin", this));
		ImageView btPost = (ImageView) findViewById(AppSettings.getID("bt_post", this));
		layoutMe = (FrameLayout) findViewById(AppSettings.getID("me", this));
		layoutPost = (FrameLayout) findViewById(AppSettings.getID("layout_post", this));
		name = (TextView) findViewById(AppSettings.getID("me_name", this));
		TextView btSignOut = (TextView) findViewById(AppSettings.getID("signout", this));

		btSignIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onTwitterClick();
			}
		});

		btSignOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSignOut();
			}
		});

		btPost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The URL array is empty because doInBackground ignores its parameters; each click
				// starts a new task.
				new ImageSender().execute(new URL[0]);
			}
		});

		// This must run before setUI on the next step, since setUI queries mTwitter for the token
		// and username.
		mTwitter = new TwitterApp(this, twitter_consumer_key, twitter_secret_key);
		// The listener is registered here so it is in place before any authorize() call triggered
		// by the sign-in button.
		mTwitter.setListener(mTwLoginDialogListener);

		setUI();

		// bt back
		findViewById(AppSettings.getID("win", this)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 
	 * @function: setUI
	 *            <p>
	 *            Sets ui of the connect screen, depending on whether user is
	 *            logged in to twitter
	 * 
	 */
	private void setUI() {
		// The post layout is made visible only in this branch, so the post button can normally be
		// reached only after a token exists.
		if (mTwitter.hasAccessToken() == true) {

			// user is logged in to Twitther
			btSignIn.setVisibility(View.GONE);
			layoutMe.setVisibility(View.VISIBLE);

			String username = mTwitter.getUsername();

			// An empty stored username is shown as "Unknown" rather than as a blank label.
			username = (username.equals("")) ? "Unknown" : username;

			name.setText(username);
			name.setTextColor(Color.WHITE);
			layoutPost.setVisibility(View.VISIBLE);
		} else {
			btSignIn.setVisibility(View.VISIBLE);
			layoutMe.setVisibility(View.GONE);
			layoutPost.setVisibility(View.GONE);
		}
	}

	/**
	 * 
	 * @function: onSignOut
	 *            <p>
	 *            Function which presents user with alert box, asking if he
	 *            wants to logout
	 * 
	 */
	private void onSignOut() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(AppSettings.getIDString("signout_do_twitter", this))).setCancelable(false)
				.setPositiveButton(getResources().getString(AppSettings.getIDString("button_yes", this)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Clears the stored token so that setUI afterwards falls into the
						// signed-out branch.
						mTwitter.resetAccessToken();

						runOnUiThread(new Runnable() {
							public void run() {
								setUI();
							}
						});
					}
				}).setNegativeButton(getResources().getString(AppSettings.getIDString("button_no", this)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * 
	 * @function: onTwitterClick
	 *            <p>
	 *            Function which triggers twitter authentication if user is not
	 *            logged in
	 */
	private void onTwitterClick() {
		// Authorization starts only when no token is stored; a click while signed in does nothing.
		if (mTwitter.hasAccessToken() == false)
			mTwitter.authorize();
	}

	/**
	 * 
	 * @final: mTwLoginDialogListener
	 *         <p>
	 *         Listener which triggers after user has tried to log in to Twitter
	 */
	private final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {
		// Called when sign-in succeeds; setUI swaps the sign-in button for the profile and post
		// areas before the toast appears.
		public void onComplete(String value) {
			setUI();
			Toast.makeText(TwitterActivity.this, getResources().getString(AppSettings.getIDString("login_sucess_twitter", TwitterActivity.this)), Toast.LENGTH_LONG).show();
		}

		public void onError(String value) {
			// value is the sign-in error's text.
			Toast.makeText(TwitterActivity.this, value, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * 
	 * @class: ImageSender
	 *         <p>
	 *         Background task which uploads the pic to twitter
	 */
	private class ImageSender extends AsyncTask<URL, Integer, Long> {

		// where image is available after upload
		private String url;

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(TwitterActivity.this, getResources().getString(AppSettings.getIDString("processbox_title", TwitterActivity.this)), getResources()
					.getString(AppSettings.getIDString("processbox_loading", TwitterActivity.this)), false, false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		protected Long doInBackground(URL... params) {
			// 0 means failure and 1 means success. It stays 0 unless every step in the try block
			// completes, and onPostExecute picks its message from it.
			long result = 0;

			// retrieve accesstoken
			TwitterSession twitterSession = new TwitterSession(TwitterActivity.this);
			// The token comes from the session store that TwitterApp saved at sign-in, not from
			// mTwitter directly.
			AccessToken accessToken = twitterSession.getAccessToken();

			Configuration conf = new ConfigurationBuilder().setOAuthConsumerKey(twitter_consumer_key).setOAuthConsumerSecret(twitter_secret_key)
					.setOAuthAccessToken(accessToken.getToken()).setOAuthAccessTokenSecret(accessToken.getTokenSecret()).build();

			// The OAuth authorization is rebuilt from the configuration's own consumer and token
			// values, so the Twitpic uploader signs its request as the signed-in user.
			OAuthAuthorization auth = new OAuthAuthorization(conf, conf.getOAuthConsumerKey(), conf.getOAuthConsumerSecret(), new AccessToken(conf.getOAuthAccessToken(), conf.getOAuthAccessTokenSecret()));

			ImageUpload upload = ImageUpload.getTwitpicUploader(twitpic_api_key, auth);

			try {
				// upload returns the address where the picture can be viewed, which is also kept
				// in the url field for logging in onPostExecute.
				url = upload.upload(file);

				// tweet contains message + url
				StringBuilder sb = new StringBuilder(50);
				// The tweet is the localized message, then ". ", then the URL; for example,
				// message "Look" gives "Look. " followed by the picture address.
				sb.append(getResources().getString(AppSettings.getIDString("fb_post_message", TwitterActivity.this))).append(". ").append(url);
				mTwitter.updateStatus(sb.toString());

				result = 1;
			} catch (Exception e) {
				// Any exception from upload or status update is only logged; result stays 0, so
				// the user sees the not-posted toast.
				MyLog.d("FACEINHOLE", e, "tweet failed");
			}

			return result;
		}

		protected void onProgressUpdate(Integer... values) {
		}

		protected void onPostExecute(Long result) {
			// Closes the blocking dialog opened in onPreExecute before the outcome toast is shown.
			mProgressDialog.cancel();

			// url is still null here when the upload itself threw.
			MyLog.d("FACEINHOLE", url);

			String message;

			// The Long result is unboxed for the comparison, so only the success value 1 selects
			// the posted message.
			if (result == 1) {
				message = getResources().getString(AppSettings.getIDString("TWEET_POSTED", TwitterActivity.this));
			} else {
				message = getResources().getString(AppSettings.getIDString("TWEET_NOT_POSTED", TwitterActivity.this));
			}

			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		}
	}
}
