/*
 * Shows the photo albums of one account. onCreate reads the owner id, name and token from the
 * intent extras, queues a Graph API albums request (type 2), and binds an AlbumAdapter and an
 * AlbumClickListener to this activity. When the ServerManager reports back through ServerEvent,
 * the JSON is parsed into five parallel arrays (ids, names, cover photo ids, counts, update dates)
 * that share one index per album, and an AlbumUpdateRunnable is run on the UI thread. A type-3
 * response carries one photo, whose picture URL goes to ImageLoader, which reports through
 * handler. The activity is registered in MyApp while alive, and onDestroy stops its request queue.
 */
package com.belberex.faceinhole;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.belberex.faceinhole.net.ImageLoader;
import com.belberex.faceinhole.core.ServerListener;
import com.belberex.faceinhole.core.ServerManager;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FbAlbum extends Activity implements ServerListener {

	private String ownerId, ownerName;
	String token;
	/**
	 * Parallel arrays indexed by album position. They start empty so the adapter can be bound
	 * before any response arrives, and ServerEvent replaces them as a set.
	 */
	String[] albumNames = new String[0];
	String[] albumIds = new String[0];
	String[] coverPhotoIds = new String[0];
	int[] photoCounts = new int[0];
	String[] updatedTimes = new String[0];

	ListView albumList;
	private RotateAnimation animation;

	ServerManager requestManager;
	Handler handler = new AlbumHandler(this);
	private AdView adView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApp.instance.fbAlbum = this;
		// This must run before setContentView, because Android rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ownerId = this.getIntent().getExtras().getString("id");
		ownerName = this.getIntent().getExtras().getString("name");
		token = this.getIntent().getExtras().getString("token");

		animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);

		// Inflate our UI from its XML layout description.
		setContentView(R.layout.fbalbum);
		albumList = (ListView) findViewById(R.id.list);

		requestManager = new ServerManager();

		String title = String.format(getString(R.string.fb_album_title), ownerName);
		TextView name = (TextView) findViewById(R.id.name);
		name.setText(title);

		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		findViewById(R.id.loading).startAnimation(animation);

		// The token is escaped so that characters such as '&' or '=' inside it cannot split the
		// query string.
		String tk = URLEncoder.encode(token);
		StringBuilder sb1 = new StringBuilder(100);
		sb1.append("https://graph.facebook.com/").append(ownerId).append("/albums?access_token=").append(tk);
		// request type 2: album list
		requestManager.enqueue(
				requestManager.new QueueEntry(2, sb1.toString(), this));

		albumList.setAdapter(new AlbumAdapter(this, this));
		albumList.setOnItemClickListener(new AlbumClickListener(this));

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

		requestManager.stop();
		requestManager = null;
		MyApp.instance.fbAlbum = null;
		super.onDestroy();
	}

	
	@Override
	public final void ServerEvent(ServerManager.QueueEntry request) {
		// Errors and timeouts arrive as fixed response strings, which are checked before any JSON
		// parsing.
		if (request.response.equals("ERROR")) {
			// server error
			showMessage(getResources().getString(R.string.server_error));

		} else if (request.response.equals("TIMEOUT")) {
			// timeout error
			showMessage(getResources().getString(R.string.server_timeout));

		} else {
			switch (request.type) {

			// album list
			case 2: {

				try {
					JSONObject object = new JSONObject(new JSONTokener(request.response));
					JSONArray array = object.getJSONArray("data");

					// All five arrays get the length of the JSON array, so they stay aligned by
					// index. An album whose count is null keeps a null id and name and a count of
					// 0 in its slot instead of being removed.
					albumNames = new String[array.length()];
					coverPhotoIds = new String[array.length()];
					albumIds = new String[array.length()];
					photoCounts = new int[array.length()];
					updatedTimes = new String[array.length()];

					for (int i = 0; i < array.length(); i++) {
						JSONObject album = array.getJSONObject(i);

						// Only show albums with photos in them.
						if (!album.isNull("count")) {
							albumIds[i] = album.getString("id");
							albumNames[i] = album.getString("name");
							photoCounts[i] = album.getInt("count");
							String upd = album.getString("updated_time");
							// Keeps only the text before the first 'T', so a value of the form
							// dateTtime becomes just the date part.
							upd = upd.substring(0, upd.indexOf("T"));
							updatedTimes[i] = upd;

							coverPhotoIds[i] = album.getString("cover_photo");

						}
					}
				} catch (JSONException e) {
					// A parse failure partway through the loop would leave partly filled arrays.
					// Resetting all five to empty gives the list zero albums instead.
					coverPhotoIds = new String[0];
					albumNames = new String[0];
					albumIds = new String[0];
					photoCounts = new int[0];
					updatedTimes = new String[0];
					e.printStackTrace();
				}

				// Runs on both the success path and the failure path, so the list is updated
				// either way.
				runOnUiThread(new AlbumUpdateRunnable(this));

				break;
			}

			/*
			 * Single photo: loads the image behind its "picture" URL
			 */
			case 3: {
				try {
					JSONObject object = new JSONObject(new JSONTokener(request.response));
					String poster = object.getString("picture");

					ImageLoader imgLoader = new ImageLoader(handler);
					// The request's tag travels with the image load, and the result comes back
					// through handler, not through this method.
					imgLoader.load(poster, request.tag);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}

			}
		}
		
	}

	private void showMessage(String str) {
		// Goes through runOnUiThread so the message is shown on the main thread, whichever thread
		// calls ServerEvent.
		runOnUiThread(new ShowMessageRunnable(this, str));	
	}
}
