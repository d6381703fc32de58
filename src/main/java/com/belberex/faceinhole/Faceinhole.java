/*
 * Fills AppSettings with screen size, storage roots and databases at start, then shows a grid of
 * scenarios. The grid is loaded page by page through DataManager, whose replies come back to
 * onScenariosLoaded or onScenariosFailed; scrolling to the end asks for the next page while more
 * are known to exist. The video catalogue is requested through a ServerManager in onCreate, merged
 * into VideoDbManager in ServerEvent and drawn as a tappable panel. Creating scenarios is unlocked
 * by an in-app purchase remembered in the "settings" preferences. Search results come back through
 * onActivityResult and reload the grid.
 */
package com.belberex.faceinhole;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belberex.faceinhole.core.DataManager;
import com.belberex.faceinhole.core.DbManager;
import com.belberex.faceinhole.core.HttpConnection;
import com.belberex.faceinhole.core.ServerListener;
import com.belberex.faceinhole.core.ServerManager;
import com.belberex.faceinhole.core.VideoDbManager;
import com.belberex.faceinhole.create.MyScenario;
import com.belberex.faceinhole.model.CacheRemote;
import com.belberex.faceinhole.model.CacheScenario;
import com.belberex.faceinhole.model.FihJSONVideo;
import com.belberex.faceinhole.model.FihJSONVideoElement;
import com.belberex.faceinhole.model.FihPhoto;
import com.belberex.faceinhole.model.Scenario;
import com.belberex.faceinhole.model.ScenariosRequest;
import com.belberex.faceinhole.model.Video;
import com.belberex.faceinhole.utils.ScenariosUtils;
import com.belberex.faceinhole.video.VideoInApp;
import com.belberex.faceinhole.video.VideoStudio;
import com.google.gson.Gson;
import com.zenrodor.inapps.IabHelper;
import com.zenrodor.inapps.InAppsAmazonV2;
import com.zenrodor.inapps.InAppsAndroidV2;
import com.zenrodor.inapps.InAppsClientInterface;
import com.zenrodor.inapps.InAppsInterface;
import com.zenrodor.inapps.InAppsOperation;

import java.io.File;
import java.util.ArrayList;

/**
 * The main screen: the grid of scenarios (from the server, a search, my own, or the downloaded
 * ones when the server can't be reached), the videos panel, and the ways to every other screen.
 */
public class Faceinhole extends Activity implements DataManager.DataManagerInterface, ServerListener,
		InAppsClientInterface {
	/**
	 * The store's licence key for billing; a placeholder, there is no real key here.
	 */
	public static String bk = "YOUR_BILLING_PUBLIC_KEY";

	public static final String VIDEOS_URL = "http://videos.scenarios.example/videos.json";
	public static final int CAT_ALL = 0;
	/**
	 * This category is read from the local database, and the grid does not page it.
	 */
	public static final int CAT_MINE = 20;
	private static final int REQUEST_SEARCH = 1;
	private static final int OP_PURCHASE = 4496;

	/**
	 * Set to 4 on tablets and 3 otherwise in onCreate; screen width divided by it gives each
	 * thumbnail's width.
	 */
	public int numColumns = 3;

	private int currentCat = CAT_ALL;
	private String currentQuery = "";
	/**
	 * The last page received, the total the server reports, and whether a page request is still
	 * out; onScroll reads all three.
	 */
	private int currentPage = 1;
	private int totalCount = 0;
	private boolean loadingPage = false;
	/**
	 * Backs ScenarioAdapter, where a grid position is an index into this list.
	 */
	private final ArrayList<FihPhoto> scenarios = new ArrayList<FihPhoto>();
	private final ScenarioAdapter adapter = new ScenarioAdapter();

	private GridView grid;
	private View loading;
	private LinearLayout panelVideos, videosList;
	private SharedPreferences prefs;
	private ServerManager serverManager;
	private InAppsInterface inAppsLib;
	private IabHelper mHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so the other screens can reach this one through AppSettings.
		AppSettings.fih = this;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		AppSettings.screenWidth = metrics.widthPixels;
		AppSettings.screenHeight = metrics.heightPixels;
		// A smallest width of 600dp or more counts as a tablet.
		AppSettings.isTab = getResources().getConfiguration().smallestScreenWidthDp >= 600;
		numColumns = AppSettings.isTab ? 4 : 3;
		// Without mounted external storage, externalDataRoot stays null and openVideo falls back
		// to internalDataRoot.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AppSettings.externalDataRoot = new File(Environment.getExternalStorageDirectory(),
					"Android/data/" + getPackageName() + "/files/.faceinhole");
			AppSettings.externalDataRoot.mkdirs();
		} else {
			AppSettings.externalDataRoot = null;
		}
		AppSettings.internalDataRoot = getFilesDir();
		AppSettings.db = new DbManager(this, DbManager.DATABASE_NAME, null, DbManager.DATABASE_VERSION);
		AppSettings.videoDb = new VideoDbManager(this, VideoDbManager.DATABASE_NAME, null, VideoDbManager.DATABASE_VERSION);

		prefs = getSharedPreferences("settings", MODE_PRIVATE);
		// activateNoAds stores this flag, so ads stay off on later starts.
		if (prefs.getBoolean("noads", false)) {
			AppSettings.useAds = false;
		}

		if (AppSettings.useAmazonServices) inAppsLib = new InAppsAmazonV2(this);
		else inAppsLib = new InAppsAndroidV2(this, bk);

		setContentView(AppSettings.getIDLayout("main", this));
		grid = (GridView) findViewById(AppSettings.getID("grid", this));
		loading = findViewById(AppSettings.getID("loading", this));
		panelVideos = (LinearLayout) findViewById(AppSettings.getID("panel_videos", this));
		videosList = (LinearLayout) findViewById(AppSettings.getID("videos_list", this));
		grid.setNumColumns(numColumns);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Faceinhole.this, Studio.class);
				intent.putExtra("photo", scenarios.get(position));
				startActivity(intent);
			}
		});
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// For example, first 9 and visible 6 with total 15 reaches the end; if 15 scenarios
			// are held and totalCount is 40, page currentPage + 1 is requested. loadingPage stops
			// a second request while one is out.
			public void onScroll(AbsListView view, int first, int visible, int total) {
				if (currentCat != CAT_MINE && !loadingPage && total > 0 && first + visible >= total
						&& scenarios.size() < totalCount) {
					requestScenarios(currentPage + 1);
				}
			}
		});

		onClick("bt_all", new View.OnClickListener() {
			public void onClick(View v) {
				// Clears the search words, so "all" returns to the unfiltered list.
				currentQuery = "";
				setCat(CAT_ALL);
			}
		});
		onClick("bt_mine", new View.OnClickListener() {
			public void onClick(View v) {
				setCat(CAT_MINE);
			}
		});
		onClick("bt_search", new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Faceinhole.this, Search.class), REQUEST_SEARCH);
			}
		});
		onClick("bt_create", new View.OnClickListener() {
			public void onClick(View v) {
				create();
			}
		});
		onClick("bt_videos", new View.OnClickListener() {
			public void onClick(View v) {
				if (panelVideos.getVisibility() == View.VISIBLE) {
					panelVideos.setVisibility(View.GONE);
				} else {
					refreshPanel(true);
				}
			}
		});
		onClick("bt_about", new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Faceinhole.this, About.class));
			}
		});

		serverManager = new ServerManager();
		// The reply arrives in ServerEvent.
		serverManager.enqueue(serverManager.new QueueEntry(0, VIDEOS_URL, this));
		setCat(CAT_ALL);
	}

	@Override
	protected void onDestroy() {
		serverManager.stop();
		if (inAppsLib != null) inAppsLib.destroy();
		// Cleared only if it still points here, because a newer instance may already have replaced
		// it.
		if (AppSettings.fih == this) AppSettings.fih = null;
		super.onDestroy();
	}

	private void onClick(String id, View.OnClickListener listener) {
		findViewById(AppSettings.getID(id, this)).setOnClickListener(listener);
	}

	/**
	 * Shows a category: CAT_MINE (20) lists my own scenarios, any other asks the server, with the
	 * current search words. May be called from any thread.
	 */
	public void setCat(final int cat) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Emptying the list and redrawing first shows a blank grid at once, before any
				// reply comes.
				currentCat = cat;
				scenarios.clear();
				totalCount = 0;
				adapter.notifyDataSetChanged();
				if (cat == CAT_MINE) {
					for (Scenario sen : AppSettings.db.getMyScenarios()) {
						scenarios.add(toPhoto(sen));
					}
					// Everything is local, so the total equals what is listed.
					totalCount = scenarios.size();
					adapter.notifyDataSetChanged();
				} else {
					requestScenarios(1);
				}
			}
		});
	}

	private void requestScenarios(int page) {
		// Set before the request, so that onScroll does not send the same page again while
		// waiting.
		loadingPage = true;
		loading.setVisibility(View.VISIBLE);
		ScenariosRequest request = new ScenariosRequest();
		request.query = currentQuery;
		request.page = page;
		request.category = currentCat;
		request.listener = this;
		DataManager.getInstance(this).getScenarios(request);
	}

	public void onScenariosLoaded(ScenariosRequest request, CacheRemote remote, ArrayList<CacheScenario> found) {
		// A reply for a category or search that is no longer current is dropped, for example when
		// the user searched again while a page was loading.
		if (request.category != currentCat || !request.query.equals(currentQuery)) {
			return;
		}
		loadingPage = false;
		loading.setVisibility(View.GONE);
		currentPage = request.page;
		totalCount = remote.getmTotalCount();
		// The first page replaces the list; later pages append to it.
		if (request.page == 1) {
			scenarios.clear();
		}
		for (CacheScenario cs : found) {
			FihPhoto photo = new FihPhoto();
			// CacheScenario's one-letter fields map, in order, onto id, nickname, server, folder
			// and holes.
			photo.id = cs.f;
			photo.nickName = cs.n;
			photo.server = cs.s;
			photo.folder = cs.d;
			photo.holes = cs.h;
			scenarios.add(photo);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The server can't be reached: the scenarios already downloaded are shown instead.
	 */
	public void onScenariosFailed(ScenariosRequest request) {
		if (request.category != currentCat) {
			return;
		}
		loadingPage = false;
		loading.setVisibility(View.GONE);
		// A failed later page leaves the list as it is; only a failed first page falls back to the
		// offline scenarios.
		if (request.page == 1) {
			scenarios.clear();
			for (Scenario sen : AppSettings.db.getOfflineScenarios()) {
				scenarios.add(toPhoto(sen));
			}
			totalCount = scenarios.size();
			adapter.notifyDataSetChanged();
		}
	}

	private static FihPhoto toPhoto(Scenario sen) {
		FihPhoto photo = new FihPhoto();
		photo.id = sen.scenarioId;
		photo.nickName = sen.nickname;
		photo.holes = sen.numHoles;
		// A format of "H" marks an HD scenario; any other value, or null, does not.
		photo.isHD = "H".equals(sen.format);
		photo.isSD = sen.isSD;
		return photo;
	}

	/**
	 * Called from HttpConnection's thread once a thumbnail is downloaded; the view shows it if it
	 * still stands for that thumbnail.
	 */
	public void setPreviewBitmap(final String data, final ImageView view, final Bitmap bm) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The view may have been reused for another scenario while the download ran;
				// showThumbnail's tag tells which one it shows now.
				if (data.equals(view.getTag())) {
					view.setImageBitmap(bm);
				}
			}
		});
	}

	private void showThumbnail(String key, int cat, String url, ImageView view) {
		// Tagged before loading, so setPreviewBitmap can tell whether the view still wants this
		// image.
		view.setTag(key);
		// Clears the image a reused view was showing.
		view.setImageBitmap(null);
		// A stored file is used first; otherwise it is downloaded at one column's width. With a
		// null url (my scenarios) and no file, the view stays empty.
		if (ScenariosUtils.existsFile(key, cat)) {
			ScenariosUtils.getThumbnail(key, cat, view);
		} else if (url != null) {
			new HttpConnection().create(url, key, AppSettings.screenWidth / numColumns, view);
		}
	}

	private class ScenarioAdapter extends BaseAdapter {
		public int getCount() {
			return scenarios.size();
		}

		public Object getItem(int position) {
			return scenarios.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(Faceinhole.this);
			int size = AppSettings.screenWidth / numColumns;
			// Height is 100/145 of the width. For example, a 1080-pixel screen with 3 columns
			// gives 360 × 248.
			view.setLayoutParams(new AbsListView.LayoutParams(size, size * 100 / 145));
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			FihPhoto photo = scenarios.get(position);
			// My own scenarios have no server, so no download url.
			String url = currentCat == CAT_MINE ? null
					: "http://" + photo.server + ".scenarios.example/SCENARIOS_GEN_TN/" + photo.folder + "/" + photo.id + ".jpg";
			showThumbnail(photo.id, currentCat, url, view);
			return view;
		}
	}

	// ===== videos

	/**
	 * The video catalogue arrived: new videos are recorded, those no longer valid removed.
	 */
	public void ServerEvent(ServerManager.QueueEntry entry) {
		// On error or timeout the catalogue is skipped and the panel is not redrawn.
		if (ServerManager.ERROR.equals(entry.response) || ServerManager.TIMEOUT.equals(entry.response)) {
			return;
		}
		try {
			// A malformed catalogue, or a video id that is not a number, throws a
			// RuntimeException. The merge stops where it is, and the panel is left as drawn.
			FihJSONVideo catalogue = new Gson().fromJson(entry.response, FihJSONVideo.class);
			mergeVideos(catalogue);
		} catch (RuntimeException e) {
			return;
		}
		refreshPanel(false);
	}

	static void mergeVideos(FihJSONVideo catalogue) {
		if (catalogue.videos != null) {
			for (FihJSONVideoElement el : catalogue.videos) {
				int videoid = Integer.parseInt(el.id);
				// Videos already recorded are left as stored, so their purchase state is kept.
				if (!AppSettings.videoDb.videoExists(videoid)) {
					Video vi = new Video();
					vi.videoid = videoid;
					vi.title = el.title;
					vi.thumbnail = el.thumbnail;
					vi.bigthumbnail = el.big_thumbnail;
					vi.preview = el.preview;
					vi.zipfile = el.zipfile;
					vi.free = el.free;
					vi.order = el.order;
					StringBuilder coords = new StringBuilder();
					// Face coordinates are joined with commas: {10, 20, 30} becomes "10,20,30",
					// and none gives "".
					for (int i = 0; el.face_coords != null && i < el.face_coords.length; i++) {
						coords.append(i > 0 ? "," : "").append(el.face_coords[i]);
					}
					vi.facecoords = coords.toString();
					AppSettings.videoDb.addVideo(vi);
				}
			}
		}
		// Without validIds nothing is removed; with it, each stored video whose id is not listed
		// is deleted.
		if (catalogue.validIds != null) {
			for (Video vi : AppSettings.videoDb.getVideos()) {
				boolean valid = false;
				for (int id : catalogue.validIds) {
					valid = valid || id == vi.videoid;
				}
				if (!valid) {
					AppSettings.videoDb.deleteVideo(vi.videoid);
				}
			}
		}
	}

	/**
	 * Redraws the videos panel from VideoDbManager, bought ones first; show also opens it. May be
	 * called from any thread.
	 */
	public void refreshPanel(final boolean show) {
		runOnUiThread(new Runnable() {
			public void run() {
				videosList.removeAllViews();
				int size = AppSettings.screenWidth / numColumns;
				for (final Video vi : AppSettings.videoDb.getVideos()) {
					ImageView view = new ImageView(Faceinhole.this);
					view.setScaleType(ImageView.ScaleType.CENTER_CROP);
					view.setContentDescription(vi.title);
					videosList.addView(view, new LinearLayout.LayoutParams(size, size * 100 / 145));
					// The "video" prefix keeps video thumbnails apart from scenario ids in the
					// thumbnail store.
					showThumbnail("video" + vi.videoid, CAT_ALL, vi.thumbnail, view);
					view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The video is read again at tap time, so the purchase state is
							// current.
							openVideo(AppSettings.videoDb.getVideo(vi.videoid));
						}
					});
				}
				if (show) {
					panelVideos.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * A free or bought video opens in VideoStudio once its files are here, else it is downloaded;
	 * any other is previewed with its buy button.
	 */
	private void openVideo(Video vi) {
		// Uses the same root choice as the files written under externalDataRoot or
		// internalDataRoot.
		File root = AppSettings.externalDataRoot != null ? AppSettings.externalDataRoot : AppSettings.internalDataRoot;
		boolean owned = vi.free == 1 || vi.isbuy == 1;
		Intent intent;
		// The presence of facescenario.png is taken as a sign that the video's files are
		// downloaded.
		if (owned && new File(new File(root, "video" + vi.videoid), "facescenario.png").exists()) {
			intent = new Intent(this, VideoStudio.class);
		} else {
			intent = new Intent(this, VideoInApp.class);
			// True when the video is owned but its files are not here yet.
			intent.putExtra("getvideo", owned);
		}
		intent.putExtra("video", vi);
		startActivity(intent);
	}

	// ===== purchases

	private void create() {
		// Once bought, the create screen opens directly. If billing setup failed, the tap does
		// nothing.
		if (prefs.getBoolean("create", false)) {
			startActivity(new Intent(this, MyScenario.class));
		} else if (inAppsLib.isSetupSuccessful()) {
			InAppsOperation op = new InAppsOperation();
			op.operation = OP_PURCHASE;
			op.skus.add(AppSettings.inAppID);
			// Kept so that onActivityResult can pass the store's result back to the billing
			// helper.
			mHelper = inAppsLib.getHelper();
			inAppsLib.doInAppPurchase(this, op, this);
		}
	}

	public void onInAppsResponse(InAppsOperation inAppObj) {
		// An item that is already owned counts as bought and opens the create screen.
		if (inAppObj.isOk || inAppObj.alreadyOwn) {
			activateCreate(true);
		} else if (!isFinishing()) {
			// This one error code shows the library's own message; every other code shows the
			// generic INAPPS_ERROR string.
			String msg = inAppObj.errorCode == 39321 ? inAppObj.errMsg
					: getString(AppSettings.getIDString("INAPPS_ERROR", this));
			new AlertDialog.Builder(this).setMessage(msg).setCancelable(false)
					.setPositiveButton(android.R.string.ok, null).create().show();
		}
	}

	/**
	 * Records that creating scenarios is bought; open starts the create screen.
	 */
	public void activateCreate(boolean open) {
		// commit writes synchronously, so the flag is saved before the next screen starts.
		prefs.edit().putBoolean("create", true).commit();
		if (open) {
			startActivity(new Intent(this, MyScenario.class));
		}
	}

	/**
	 * Turns the ads off, now and on later starts.
	 */
	public void activateNoAds() {
		AppSettings.useAds = false;
		prefs.edit().putBoolean("noads", true).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SEARCH) {
			if (resultCode == RESULT_OK && data != null) {
				// The returned words replace the current search and reload page 1 of all
				// scenarios.
				currentQuery = data.getStringExtra("query");
				setCat(CAT_ALL);
			}
		} else if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
