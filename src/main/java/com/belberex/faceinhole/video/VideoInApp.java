/*
 * Shows a YouTube preview of a video that can be bought, sells it through an in-app purchase
 * library, then downloads and unzips its content before opening VideoStudio. onCreate reads the
 * Video from the intent extras, picks the Amazon or Android purchase library, starts the YouTube
 * player when its service is available and starts a chain of banner ads. A buy click answered in
 * onInAppsResponse, or a true "getvideo" extra, calls getVideoZip, which runs DownloadVideo in the
 * background. A successful download calls unzipVideo, which opens VideoStudio and finishes this
 * activity. The isDownloading flag stays set through the download and unzip, and the back key does
 * nothing while it is set.
 */
package com.belberex.faceinhole.video;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.belberex.faceinhole.AppSettings;
import com.belberex.faceinhole.Faceinhole;
import com.belberex.faceinhole.core.Decompress;
import com.belberex.faceinhole.model.Video;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.zenrodor.MyLog;
import com.zenrodor.inapps.IabHelper;
import com.zenrodor.inapps.InAppsAmazonV2;
import com.zenrodor.inapps.InAppsAndroidV2;
import com.zenrodor.inapps.InAppsClientInterface;
import com.zenrodor.inapps.InAppsInterface;
import com.zenrodor.inapps.InAppsOperation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class VideoInApp extends YouTubeBaseActivity implements
		YouTubePlayer.OnInitializedListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, InAppsClientInterface {

	/**
	 * Request code for the YouTube recovery dialog; onActivityResult recreates the activity when a
	 * result comes back with this code, so the service check in onCreate runs again.
	 */
	private static final int RECOVERY_DIALOG_REQUEST = 1;
	private MediaController mp;
	private YouTubePlayerView youTubeView;
	private Video vi;
	// Msgs for communications errors.
	protected String mMsgErrorTitle = "Communications Error";

	protected String mVideoId = null;

	private ImageView btBuy;
	private String viUrl;
	/**
	 * Set by getVideoZip; cleared when the download fails or after the unzip finishes. onKeyDown
	 * swallows the back key while it is true.
	 */
	private boolean isDownloading = false;
	Handler handler = new Handler();
	private boolean useYouTube=true;

	// In App Billing
	private IabHelper mHelper;
	private InAppsInterface inAppsLib;
	private LinearLayout AdContainerFrame; 
	private MoPubView moPubView;
	private AdLayout adAmazonView;
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppSettings.getIDLayout("videoinapp", this));

		// The intent must carry extras with a Serializable "video" entry; every later step reads
		// this object.
		vi = (Video) getIntent().getExtras().getSerializable("video");
		// A missing "getvideo" flag reads as false, and then the download waits for a purchase
		// response.
		boolean isGetVideo = getIntent().getExtras().getBoolean("getvideo");
		AppSettings.sendAnalyticsView(this, "PreviewVideoInApp");
		AppSettings.sendAnalyticsEvent(this, "View", "Video InApp", vi.title);

		((TextView) findViewById(AppSettings.getID("txt_buy", this)))
				.setText(getResources().getText(
						AppSettings.getIDString("buy_video", this)));

		youTubeView = (YouTubePlayerView) findViewById(AppSettings.getID(
				"youtube_view", this));
		btBuy = (ImageView) findViewById(AppSettings.getID("buy", this));

		// The chosen library reports purchase results back through onInAppsResponse, since this
		// activity passes itself as the client.
		if (AppSettings.useAmazonServices) {
			inAppsLib = new InAppsAmazonV2(this);
		} else {
			inAppsLib = new InAppsAndroidV2(this, Faceinhole.bk);

		}

		YouTubeInitializationResult errorReason = YouTubeApiServiceUtil
				.isYouTubeApiServiceAvailable(this);

		// A recoverable error shows the service's own dialog, whose result returns to
		// onActivityResult; other failures only show a toast and leave the player uninitialized.
		if (errorReason.isUserRecoverableError()) {
			errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else if (errorReason != YouTubeInitializationResult.SUCCESS) {
			String errorMessage = String
					.format("Error (%1$s)",
							errorReason.toString());
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		} else {
			// The view is shown and initialized only when the service is available; the outcome
			// arrives in onInitializationSuccess or onInitializationFailure.
			youTubeView.setVisibility(View.VISIBLE);
			youTubeView.initialize("YOUR_YOUTUBE_API_KEY", this);
		}

		btBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The SKU is the prefix, a dot and the video id; for example prefix "pfx" and id
				// 12 give "pfx.12". onInAppsResponse builds the same string for analytics.
				StringBuilder purID=new StringBuilder(50);
				purID.append(AppSettings.inAppVideoIDPrefix).append(".")
				.append(vi.videoid);
				MyLog.d(purID.toString());
				
				AppSettings.sendAnalyticsEvent(VideoInApp.this, "Click",
						"Video InApp", vi.title);

				Bundle moreInfo = new Bundle();
				InAppsOperation op = new InAppsOperation();
				op.operation = 4496;
				op.skus.add(purID.toString());
				// If billing setup has not succeeded the click does nothing; the helper is cached
				// so onActivityResult can pass purchase results to it.
				if(inAppsLib.isSetupSuccessful()){
					mHelper=inAppsLib.getHelper();
					inAppsLib.doInAppPurchase(VideoInApp.this, 
							op, VideoInApp.this);					
				}
			}
		});
		
		if(isGetVideo){
			getVideoZip();
		}
		
		// The banner chain starts with the Amazon ad when Amazon services are in use and with
		// MoPub otherwise; each failure listener moves on to the next network, ending at AdMob.
		if ( AppSettings.useAds){
			AdContainerFrame=(LinearLayout)findViewById(AppSettings.getID("adContainer", this));
			if(AppSettings.useAmazonServices){
				launchAmazonAds();
			}else{
				launchMopubBanner();
			}			
		}

		// Mark the video as seen the first time it is previewed
		if (vi.isview == 0) {
			// The flag is saved and the main panel refreshed only when those globals are set;
			// otherwise the change stays in this object.
			vi.isview = 1;
			if (AppSettings.videoDb != null) AppSettings.videoDb.updateVideo(vi);
			if (AppSettings.fih != null) AppSettings.fih.refreshPanel(false);
		}

		// The spinner stays visible until onPrepared or a YouTube callback hides it; a restored
		// player does not hide it.
		findViewById(AppSettings.getID("loading_spinner", this)).setVisibility(
				View.VISIBLE);
	}

	/**
	 * Clears the container, registers the app key and loads a geo-targeted ad; a load failure
	 * falls back to the MoPub banner.
	 */
	private void launchAmazonAds(){
		AdContainerFrame.removeAllViews();
		AdRegistration.registerApp(this);
		AdRegistration.setAppKey(AppSettings.amazonAd);
		adAmazonView=new AdLayout(this);
		AdContainerFrame.setVisibility(View.VISIBLE);
		AdContainerFrame.addView(adAmazonView);
		AdTargetingOptions opt=new AdTargetingOptions().enableGeoLocation(true);
		adAmazonView.loadAd(opt);
		adAmazonView.setListener(new AdListener() {

			@Override
			public void onAdLoaded(Ad ad, AdProperties adProperties) {
			}

			@Override
			public void onAdFailedToLoad(Ad ad, AdError error) {
				launchMopubBanner();
			}

			@Override
			public void onAdExpanded(Ad ad) {

			}

			@Override
			public void onAdCollapsed(Ad ad) {

			}

			@Override
			public void onAdDismissed(Ad ad) {

			}
		});

	}

	/**
	 * Last step of the ad chain; clearing the container first lets it replace the banner that
	 * failed before it. It sets no listener, so nothing follows a failure here.
	 */
	private void launchAdmMob(){
		AdContainerFrame.removeAllViews();
		adView = new AdView(this);
		adView.setAdUnitId(AppSettings.adMobNormal);
		adView.setAdSize(AdSize.SMART_BANNER);
		AdRequest adRequest= new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		AdContainerFrame.addView(adView);
		AdContainerFrame.setVisibility(View.VISIBLE);
	}

	/**
	 * Full width and wrap height in the container; a failure falls through to launchAdmMob.
	 * onDestroy destroys this view.
	 */
	private void launchMopubBanner(){
		moPubView=new MoPubView(this);
		moPubView.setAdUnitId(AppSettings.mopubBannerUnitId);
		moPubView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {

			@Override
			public void onBannerLoaded(MoPubView banner) {
			}

			@Override
			public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
				launchAdmMob();
			}

			@Override
			public void onBannerClicked(MoPubView banner) {
			}

			@Override
			public void onBannerExpanded(MoPubView banner) {
			}

			@Override
			public void onBannerCollapsed(MoPubView banner) {
			}

		});
		moPubView.loadAd();
		AdContainerFrame.addView(moPubView);
		AdContainerFrame.setVisibility(View.VISIBLE);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,
			YouTubePlayer player, boolean wasRestored) {
		// A restored player keeps its state, so the video is cued only on a fresh start. The id is
		// the text after "v=", so a preview ending in "watch?v=abc123" cues "abc123", which loads
		// it without playing.
		if (!wasRestored) {
			int pos = vi.preview.indexOf("v=");
			player.cueVideo(vi.preview.substring(pos + 2));
			findViewById(AppSettings.getID("loading_spinner", this))
			.setVisibility(View.GONE);
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult errorReason) {
		// Same handling as the service check in onCreate; the spinner is hidden in both cases so
		// the screen does not stay in a loading state.
		if (errorReason.isUserRecoverableError()) {
			errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else {
			String errorMessage = String.format(
					"There was an error initializing the YouTubePlayer (%1$s)", errorReason.toString());
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
		findViewById(AppSettings.getID("loading_spinner", this)).setVisibility(
				View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallowing the back key while downloading keeps the activity alive until the download
		// and unzip finish.
		if (keyCode == KeyEvent.KEYCODE_BACK && isDownloading)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called from onPostExecute after a successful download; the label change is posted to the UI
	 * thread before the slow work starts elsewhere.
	 */
	private void unzipVideo() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(AppSettings.getID("txt_loading",
						VideoInApp.this)))
						.setText(getResources().getString(
								AppSettings.getIDString("buy_unzip",
										VideoInApp.this)));
			}
		});

		// Unzipping runs on its own thread so the UI stays responsive; the thread then opens
		// VideoStudio with the video and finishes this activity.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The folder choice mirrors DownloadVideo, external root first, else internal, so
				// both use the same folder; for id 7 the archive is video7/video7tmp and its
				// contents are extracted into video7.
				File mydir = null;
				if (AppSettings.externalDataRoot != null) {
					mydir = new File(AppSettings.externalDataRoot, "video"
							+ vi.videoid);
				} else {
					mydir = new File(AppSettings.internalDataRoot, "video"
							+ vi.videoid + "/");
				}
				if (!mydir.exists()) {
					mydir.mkdir();
				}

				String mypath = mydir.toString() + "/video" + vi.videoid
						+ "tmp";
				String myoutpath = mydir.toString() + "/";
				Decompress dc = new Decompress(mypath, myoutpath);
				dc.unzip();

				File video = new File(mydir, "/video" + vi.videoid + "tmp");
				// The archive is deleted once extracted, leaving only its contents in the folder.
				video.delete();

				// exitLoading posts its change to the UI thread, so this worker thread can call
				// it.
				exitLoading();
				isDownloading = false;
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY,
						VideoInApp.this, VideoStudio.class);
				Bundle bd = new Bundle();
				bd.putSerializable("video", vi);
				i.putExtras(bd);
				startActivity(i);
				finish();
			}
		});
		t.start();

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Hides the spinner once a MediaPlayer reports it is prepared.
		findViewById(AppSettings.getID("loading_spinner", this)).setVisibility(
				View.GONE);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the buy click, releases the MoPub banner and the purchase library; both are
		// null-checked because ads or setup may not have run.
		btBuy.setOnClickListener(null);
		if(moPubView!=null)moPubView.destroy();
		if(inAppsLib!=null)inAppsLib.destroy();
	}

	class ARVideo {

		public ARVideo(String ext, String type, String url) {
			this.ext = ext;
			this.type = type;
			this.url = url;
		}

		public String ext = "";
		public String type = "";
		public String url = "";
	}

	class Meta {

		Meta(String num, String ext, String type) {
			this.num = num;
			this.ext = ext;
			this.type = type;
		}

		public String num;
		public String ext;
		public String type;
	}

	/**
	 * Downloads vids[0].zipfile into the video folder as "video<id>tmp", reporting progress as a
	 * percentage; onPostExecute unzips on success or shows a toast on failure.
	 */
	private class DownloadVideo extends AsyncTask<Video, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Video... vids) {
			InputStream input = null;
			FileOutputStream output = null;
			try {
				URL url = new URL(vids[0].zipfile);
				URLConnection conection = url.openConnection();
				conection.connect();
				// this will be useful so that you can show a tipical 0-100%
				// progress bar
				int lenghtOfFile = conection.getContentLength();

				// download the file
				input = new BufferedInputStream(conection.getInputStream());

				// Same folder rule as unzipVideo, so the unzip step finds the file written here.
				File mydir = null;
				if (AppSettings.externalDataRoot != null) {
					mydir = new File(AppSettings.externalDataRoot, "video"
							+ vids[0].videoid + "/");
				} else {
					mydir = new File(AppSettings.internalDataRoot, "video"
							+ vids[0].videoid + "/");

				}
				if (!mydir.exists()) {
					mydir.mkdir();
				}

				// FileOutputStream truncates any earlier file with this name, so a repeated
				// download starts clean.
				File tmp = new File(mydir, "video" + vids[0].videoid + "tmp");
				output = new FileOutputStream(tmp);

				byte data[] = new byte[1024];

				long total = 0;
				int count;
				// Reads up to 1024 bytes per pass until read returns -1 at the end of the stream.
				while ((count = input.read(data)) != -1) {
					total += count;
					// total is a long, so total * 100 cannot overflow int even for large files.
					// For example, 512000 of 2048000 bytes gives 25, shown as 25%. A server that
					// gives no length (-1) gets no percentage.
					if (lenghtOfFile > 0) {
						int vel = (int) ((total * 100 / lenghtOfFile));
						publishProgress(vel);
					}
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				return false;
			} finally {
				try {
					if (output != null) output.close();
					if (input != null) input.close();
				} catch (IOException e) {
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			String format = getResources().getString(
					AppSettings.getIDString("buy_download_video",
							VideoInApp.this));
			String msgf = String.format(format, values[0]);
			((TextView) findViewById(AppSettings.getID("txt_loading",
					VideoInApp.this))).setText(msgf);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On failure a toast is shown, the loading panel is hidden and the back key works
			// again; the user can retry through the buy button.
			if (!result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								VideoInApp.this,
								getResources()
										.getString(
												AppSettings
														.getIDString(
																"buy_download_video_fail",
																VideoInApp.this)),
										Toast.LENGTH_LONG).show();
					}
				});
				exitLoading();
				isDownloading = false;
			} else {
				unzipVideo();
			}
		}
	}

	private class ProgressUpdateInfo {

		public ProgressUpdateInfo(String mMsg) {
			this.mMsg = mMsg;
		}

		// Message to display.
		public String mMsg;

	}

	private void getVideoZip() {
		// The flag is set before the panel shows and the task starts, so the back key is already
		// blocked when the download begins.
		isDownloading = true;
		goLoading();
		new DownloadVideo().execute(vi);
	}

	private void exitLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(AppSettings.getID("panelloading", VideoInApp.this))
				.setVisibility(View.GONE);
			}
		});
	}

	private void goLoading() {
		// The empty click listener makes the panel take every tap, so the views under it cannot be
		// pressed while loading.
		findViewById(AppSettings.getID("panelloading", VideoInApp.this))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		findViewById(AppSettings.getID("panelloading", VideoInApp.this))
		.setVisibility(View.VISIBLE);
		findViewById(AppSettings.getID("loading", this)).setVisibility(
				View.VISIBLE);
	}

	@Override
	public void onInAppsResponse(InAppsOperation inAppObj) {
		// A new purchase and an already-owned item both mark the video bought, save it and start
		// the download; only a new purchase sends the commerce analytics.
		if(inAppObj.isOk){
			// SUCCESS
			AppSettings.sendAnalyticsEvent(VideoInApp.this, "Buy Success",
					"Video InApp", vi.title);
			// The order id is the package name directly followed by the current time in
			// milliseconds.
			String orderID=String.valueOf(getPackageName()+System.currentTimeMillis());
			AppSettings.sendAnalyticsCommerceTransaction(this, 
					orderID, "In-app Store", 0.73);
			AppSettings.sendAnalyticsCommerceItem(this, 
					orderID, vi.title, AppSettings.inAppVideoIDPrefix+"."+vi.videoid, "Video", 0.73);
			if(AppSettings.fih!=null) AppSettings.fih.refreshPanel(false);
			vi.isbuy=1;
			AppSettings.videoDb.updateVideo(vi);
			getVideoZip();
		}else if(inAppObj.alreadyOwn){
			if(AppSettings.fih!=null) AppSettings.fih.refreshPanel(false);
			vi.isbuy=1;
			AppSettings.videoDb.updateVideo(vi);
			getVideoZip();
		}else{
			// Error
			if(!AppSettings.useAmazonServices){
				AlertDialog.Builder builder = new AlertDialog.Builder(VideoInApp.this);
				if(inAppObj.errorCode == 39321 ){
					builder.setMessage(inAppObj.errMsg
							)
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, null);
				}else{
					builder.setMessage(getResources().getString(
							AppSettings.getIDString("INAPPS_ERROR",this)))
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, null);
				}
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other results go to the purchase helper, and on to the base class when the helper does
		// not handle them.
		if (requestCode == RECOVERY_DIALOG_REQUEST) {
			recreate();
		}else{
			// Pass on the activity result to the helper for handling
			if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled by the helper, so pass it on
				super.onActivityResult(requestCode, resultCode, data);
			}
			
		}
	}

}
