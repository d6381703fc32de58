/*
 * Shows the photos of one album in a grid. onCreate takes the album id, name and token from the
 * intent extras, queues a Graph API photos request (type 4), and binds a PhotoAdapter and a
 * PhotoClickListener. ServerEvent turns the response into three parallel arrays (photo ids,
 * thumbnail URLs and full-size source URLs) that share one index per photo, then runs a
 * GalleryUpdateRunnable on the UI thread. Errors and timeouts show a message instead. The activity
 * is registered in MyApp while alive, and onDestroy stops its request queue.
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.belberex.faceinhole.core.ServerListener;
import com.belberex.faceinhole.core.ServerManager;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FbGallery extends Activity implements ServerListener {
	GridView gridView;
	private String albumId, albumName, token;
	/**
	 * These arrays are empty until the response is parsed, so the grid can be bound early. Index i
	 * in each array describes the same photo.
	 */
	String[] thumbnailUrls = new String[0];
	String[] sourceUrls = new String[0];
	String[] photoIds = new String[0];

	private ServerManager requestManager;
	Handler handler = new GalleryHandler(this);
	private AdView adView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyApp.instance.fbGallery = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		albumId = this.getIntent().getExtras().getString("id");
		albumName = this.getIntent().getExtras().getString("name");
		token = this.getIntent().getExtras().getString("token");

		// A spinner that makes one full turn every 1000 ms and repeats without end while the
		// loading view is shown.
		RotateAnimation animation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);
		// Inflate our UI from its XML layout description.
		setContentView(R.layout.fbgallery);

		requestManager = new ServerManager();

		TextView name = (TextView) findViewById(R.id.name);
		name.setText(albumName);

		gridView = (GridView) findViewById(R.id.myGrid);

		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		findViewById(R.id.loading).startAnimation(animation);

		String tk = URLEncoder.encode(token);
		StringBuilder sb1 = new StringBuilder(100);
		sb1.append("https://graph.facebook.com/").append(albumId)
				.append("/photos?access_token=").append(tk);
		// request type 4: photos of an album
		requestManager.enqueue(
				requestManager.new QueueEntry(4, sb1.toString(), this));

		gridView.setAdapter(new PhotoAdapter(this));
		gridView.setOnItemClickListener(new PhotoClickListener(this));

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

		// Stops the queue created in onCreate, then drops the field.
		requestManager.stop();
		requestManager = null;
		
		super.onDestroy();
		MyApp.instance.fbGallery = null;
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
			switch (request.type) {

			// photos of an album
			case 4: {

				try {
					JSONObject object = new JSONObject(
							new JSONTokener(request.response));
					JSONArray array = object.getJSONArray("data");
					// The arrays are sized to the JSON array before they are filled. Every entry
					// needs id, picture and source, because getString throws JSONException when a
					// key is missing.
					photoIds = new String[array.length()];
					thumbnailUrls = new String[array.length()];
					sourceUrls = new String[array.length()];

					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						photoIds[i] = obj.getString("id");
						thumbnailUrls[i] = obj.getString("picture");
						sourceUrls[i] = obj.getString("source");
					}
				} catch (JSONException e) {
					// Any parse error, even one missing field in a single photo, empties all three
					// arrays. The grid then gets no photos rather than a partial set.
					photoIds = new String[0];
					sourceUrls = new String[0];
					thumbnailUrls = new String[0];
					e.printStackTrace();
				}

				// Called after both success and failure, so the grid sees whichever arrays are now
				// set.
				runOnUiThread(new GalleryUpdateRunnable(this));

				break;
			}

			}
		}
		
	}


	private void showMessage(String str) {
		// Shows the message through runOnUiThread, so it reaches the main thread whichever thread
		// delivered the event.
		runOnUiThread(new GalleryMessageRunnable(this, str));	
	}
}
