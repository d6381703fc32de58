/*
 * Activity for finding a picture on the web. The search button sends the trimmed words to the
 * search URL on a new thread and reads a JSON "results" array that gives a thumbnail URL and a
 * full URL for each hit. Back on the UI thread, both lists replace the old ones and each thumbnail
 * is loaded by its position through ImageLoader. Tapping a cell downloads and decodes the full
 * picture, hands it to the static listener and finishes the activity. Empty words, no hits and
 * network or parse errors are reported by toasts.
 */
package com.zenrodor.imagesearch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.belberex.faceinhole.AppSettings;
import com.belberex.faceinhole.core.ServerManager;
import com.belberex.faceinhole.net.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Searches pictures by words and shows them as a grid; the tapped one is downloaded whole and
 * handed to listener, then the screen closes.
 */
public class ImageSearch extends Activity {
	public static final String SEARCH_URL = "http://images.search.example/search?q=";

	/**
	 * Static and set by the caller; when it is null, a chosen picture is not delivered and
	 * server_error is shown instead.
	 */
	public static ImageSearchListener listener;

	private EditText searchText;
	private GridView grid;
	private View loading;
	/**
	 * thumbUrls and pictureUrls are parallel lists in which index i is hit i; thumbs maps that
	 * same index to its loaded thumbnail.
	 */
	private final ArrayList<String> thumbUrls = new ArrayList<String>();
	private final ArrayList<String> pictureUrls = new ArrayList<String>();
	private final HashMap<Integer, Bitmap> thumbs = new HashMap<Integer, Bitmap>();
	private final ResultAdapter adapter = new ResultAdapter();

	/**
	 * Failed thumbnails are skipped, so their cells stay blank.
	 */
	private final Handler thumbHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			ImageLoader.Image image = (ImageLoader.Image) msg.obj;
			if (msg.what == ImageLoader.LOADED) {
				// The tag is the position that was passed to load, so each bitmap lands in its own
				// cell.
				thumbs.put((Integer) image.tag, image.bitmap);
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and the views are looked up by name through AppSettings rather than through R
		// fields.
		setContentView(AppSettings.getIDLayout("imagesearch", this));
		searchText = (EditText) findViewById(AppSettings.getID("search_text", this));
		grid = (GridView) findViewById(AppSettings.getID("results", this));
		loading = findViewById(AppSettings.getID("loading", this));
		grid.setAdapter(adapter);
		findViewById(AppSettings.getID("search_button", this)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search(searchText.getText().toString().trim());
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid count and pictureUrls come from the same search, so position is in
				// range.
				choose(pictureUrls.get(position));
			}
		});
	}

	private void search(final String words) {
		// The caller trims the words, so input made only of spaces also counts as empty.
		if (words.length() == 0) {
			say("image_search_empty");
			return;
		}
		loading.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				final ArrayList<String> foundThumbs = new ArrayList<String>();
				final ArrayList<String> foundPictures = new ArrayList<String>();
				// Any exception, including a non-200 answer or a hit that lacks "thumb" or "url",
				// discards the whole search.
				boolean ok = true;
				try {
					JSONArray results = new JSONObject(new String(ServerManager.fetch(SEARCH_URL + URLEncoder.encode(words, "UTF-8")), "UTF-8"))
							.getJSONArray("results");
					for (int i = 0; i < results.length(); i++) {
						foundThumbs.add(results.getJSONObject(i).getString("thumb"));
						foundPictures.add(results.getJSONObject(i).getString("url"));
					}
				} catch (Exception e) {
					ok = false;
				}
				final boolean found = ok;
				runOnUiThread(new Runnable() {
					public void run() {
						loading.setVisibility(View.GONE);
						if (!found) {
							say("server_error");
							return;
						}
						// The lists change only on the UI thread, which is where the adapter reads
						// them.
						thumbUrls.clear();
						thumbUrls.addAll(foundThumbs);
						pictureUrls.clear();
						pictureUrls.addAll(foundPictures);
						// Old thumbnails are dropped so that cells of the new search do not show
						// pictures from the previous one.
						thumbs.clear();
						adapter.notifyDataSetChanged();
						if (thumbUrls.isEmpty()) {
							say("image_search_none");
						}
						for (int i = 0; i < thumbUrls.size(); i++) {
							// Each load uses its own ImageLoader, but all of them share one
							// PhotoManager queue.
							new ImageLoader(thumbHandler).load(thumbUrls.get(i), i);
						}
					}
				});
			}
		}.start();
	}

	private void choose(final String url) {
		loading.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				Bitmap picture = null;
				try {
					byte[] data = ServerManager.fetch(url);
					// decodeByteArray returns null for data that is not an image, which leads to
					// the error path.
					picture = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (IOException e) {
					picture = null;
				}
				if (picture != null && listener != null) {
					listener.onImageSearchItemSelected(picture);
					finish();
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							loading.setVisibility(View.GONE);
							say("server_error");
						}
					});
				}
			}
		}.start();
	}

	private void say(String name) {
		Toast.makeText(this, getString(AppSettings.getIDString(name, this)), Toast.LENGTH_LONG).show();
	}

	private class ResultAdapter extends BaseAdapter {
		public int getCount() {
			return thumbUrls.size();
		}

		public Object getItem(int position) {
			return pictureUrls.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView view = new ImageView(ImageSearch.this);
			// Each cell is 160 pixels high and fills its column's width; a new view is created on
			// every call.
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 160));
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// This is null until the thumbnail arrives, which leaves the cell empty.
			view.setImageBitmap(thumbs.get(position));
			return view;
		}
	}
}
