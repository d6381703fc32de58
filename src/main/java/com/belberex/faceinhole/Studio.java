/*
 * Runs the editing screen that places a user's photo into each hole of a scenario picture, one
 * hole after another. goLoadPic either reads the scenario from the local data root or downloads a
 * base image plus one mask per hole with DownloadScenario; setScenarioFromCache then cuts the
 * current hole out of base, keeps that cut copy in the "tempbase" file and shows the source
 * buttons. A photo from the library, camera, FbScreen or ImageSearch becomes original, is placed
 * by face detection in ProcessImageResult or ProcessImageBitmap, and is tuned with the colour seek
 * bar. goNext merges it under tempbase into base and moves to the next hole; after the last hole
 * generateFinal shows the save, share and send options. The fields original, base, mask,
 * currentRect and current_hole are shared between the UI thread and worker threads, so the load,
 * place and merge steps must run in that order.
 */
package com.belberex.faceinhole;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector.Face;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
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
import com.google.android.gms.ads.InterstitialAd;
import com.belberex.faceinhole.core.DataManager;
import com.belberex.faceinhole.model.DownloadPhoto;
import com.belberex.faceinhole.model.FihPhoto;
import com.belberex.faceinhole.model.Scenario;
import com.belberex.faceinhole.utils.AppturboUnlockTools;
import com.belberex.faceinhole.utils.FaceUtils;
import com.belberex.faceinhole.utils.MiscUtils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubInterstitial.InterstitialAdListener;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.MoPubView.BannerAdListener;
import com.zenrodor.BitmapImageInfo;
import com.zenrodor.MyLog;
import com.zenrodor.TouchImage.TouchImage;
import com.zenrodor.imagesearch.ImageSearch;
import com.zenrodor.imagesearch.ImageSearchListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;

/**
 * Implements ImageSearchListener so that ImageSearch, which is handed this activity through its
 * static listener field, can return a chosen picture through onImageSearchItemSelected.
 */
public class Studio extends FragmentActivity implements ImageSearchListener {
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, and both paths
	 * fall back to snapFile when the returned intent carries no data.
	 */
	private static final int PICK_PHOTO = 257; 
	private static final int TAKE_PHOTO = 258;   
	/**
	 * Screen density set in onCreate, used to turn dp offsets into pixels, e.g. the 55 dp toast
	 * offset is 110 px at density 2.0.
	 */
	public static float sScale = 0;
	
	/**
	 * Looked up in onCreate only when ads are shown; every banner method adds its view into this
	 * container.
	 */
	private LinearLayout AdContainerFrame; 

	private TextView adjustTitle;
	private SeekBar seekBar;
	private FrameLayout tools, loadingPanel;
	private LinearLayout toolsMulti;
	private ImageView btLib, btCam, btFb, btSearch, preview;
	private ImageView btZoom, btPan, btRotate, btClassic, btMulti;

	private FrameLayout panelEditsBottom, panelEditsTop;

	private SharedPreferences prefs;

	private LinearLayout topOverlap, bottomOverlap, leftOverlap, rightOverlap, 
						panelSources, panelDest;

	private File snapFile;
	private ImageView btPrev, btNext, btBright, btContrast, btSaturation, btHue, btFlip, btReset,
					btSave, btEmail, btAnother, btFacebook, btFIHTumblr, btShare, funtastic;
	private TextView progressText;
	
	/**
	 * Values for currentAdjust that pick which of the four current* levels setFromSeek writes the
	 * seek bar position into.
	 */
	private final int ADJUST_BRIGHTNESS = 1;
	private final int ADJUST_CONTRAST = 2;
	private final int ADJUST_SATURATION = 3;	
	private final int ADJUST_HUE = 4;	
	
	/**
	 * Request codes for requestPermissions; onRequestPermissionsResult matches them and repeats
	 * the action once the permission is granted.
	 */
	private final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 0;
	private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	private final int MY_PERMISSIONS_REQUEST_ACCESS_CAMERA = 2;
	
	/**
	 * Set to true while a button moves the seek bar to a stored level, so the listener does not
	 * rebuild the colour filter for a change the user did not make.
	 */
	private boolean ignoreSeek = false;
	/**
	 * Multiplier loaded from the "editZoomLevel" preference; the hole width is doubled and
	 * multiplied by it to set how far the base view and the face are zoomed.
	 */
	private float editZoomLevel = 1;
	/**
	 * Loaded from the "faceDetection" preference; when false, or after onLowMemory, the photo is
	 * centred rather than placed by the detected eyes.
	 */
	private boolean useFaceDetection = true;	
	
	/**
	 * Colour levels as seek bar positions where 50 is neutral: in setFromSeek it gives brightness
	 * offset 0, contrast scale 1.0, saturation 1.0 and hue rotation 0.
	 */
	private int currentAdjust = ADJUST_BRIGHTNESS, currentBrightness = 50, currentContrast = 50, currentSaturation = 50,
				currentHue = 50;
	/**
	 * Reset to 0 by resetSettings for each hole.
	 */
	public float currentRotate = 0;
	
	/**
	 * original is the user's photo for the current hole, base is the scenario picture being built
	 * up hole by hole, and mask is the current hole's mask, cleared after it is applied.
	 */
	private Bitmap original, base, mask;
	/**
	 * Bounding box of the current hole in base pixels, filled by setMaskHoleRect; goEditMode and
	 * the face placement size the zoom from its width.
	 */
	private Rect currentRect;

	/**
	 * One-based index of the hole being edited; it runs up to photo.holes and selects the mask
	 * file named with suffix "_" plus this number.
	 */
	private int current_hole = 1;
	/**
	 * While true, onBackPressed ignores the back key; it is set around loading, merging and photo
	 * processing and cleared when they end.
	 */
	private boolean preventBack = false;
	/**
	 * Set by onLowMemory; once true, face detection is skipped for the rest of this activity.
	 */
	private boolean isLowMemory = false;

	/**
	 * mStudioImage shows the user's photo under the overlay; mZoomViewBase shows the scenario with
	 * its hole, cannot be dragged, and its zoom and pan are copied onto the photo in merge.
	 */
	private TouchImage mStudioImage;
	private TouchImage mZoomViewBase;

	
	/**
	 * The scenario description passed in the "photo" extra; its id, server, folder and holes build
	 * the file names and download paths.
	 */
	private FihPhoto photo;
	/**
	 * True when the picked picture was read from snapFile, so ProcessImageResult deletes that file
	 * once the picture is decoded.
	 */
	private boolean isSnap;
	
    /**
     * loadingFilePercent is each file's share of 100, loaded counts finished downloads, and
     * loadingPercent keeps each file's progress by position so the shown total is their sum.
     */
    private int loadingFilePercent = 0, loaded = 0;
    private int[] loadingPercent;
	
	/**
	 * Interstitial readiness flags, set by each network's load callback; launchInterstitial shows
	 * the first one that is true.
	 */
	private MoPubInterstitial mInterstitial;
	private boolean adMopubInterstitialReady, adAmazonInterstitialReady, adMobInterstitialReady;
	
	private AdView adView;		
	private AdLayout adAmazonView;
	private MoPubView moPubView;
	private InterstitialAd interstitialAd;
	private com.amazon.device.ads.InterstitialAd interstitialAdAmazon;	
	 	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(mInterstitial != null)
			mInterstitial.destroy();
		
		if(moPubView != null)
			moPubView.destroy();
		
		if(adView != null)
			adView.destroy();

		if(adAmazonView != null)
			adAmazonView.destroy();		

		try {
			File cacheDir=new File(Environment.getExternalStorageDirectory().toString());
			File f=new File(cacheDir, ".newsnap.jpg");
			f.delete();
		} catch (Exception e) {
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Published as a static so that goLoadPic and merge can check that a studio is active;
        // both return early while it is null.
        AppSettings.studio = this;
		setContentView(AppSettings.getIDLayout("studio", this));	
        // Without a scenario there is nothing to edit, so the activity closes right away.
        photo = (FihPhoto) getIntent().getExtras().getSerializable("photo");
        
		if(photo == null) {
        		finish();
        } else {

        	
			if(AppSettings.useAzure && photo != null) {
				DataManager.getInstance(this).viewScenario(photo.id);
			}
			
    		loadingPanel = (FrameLayout)findViewById(AppSettings.getID("loading_panel", this));
        	// Target file that the camera or picker is asked to write into when it returns no data
        	// URI.
        	snapFile = new File(Environment.getExternalStorageDirectory(), ".newsnap.jpg");
        
        	prefs = getSharedPreferences("settings", MODE_PRIVATE);
        	editZoomLevel = prefs.getFloat("editZoomLevel", 1);
        	useFaceDetection = prefs.getBoolean("faceDetection", true);
    	
    	
    		sScale = getResources().getDisplayMetrics().density;
    		    		
    		funtastic = (ImageView)findViewById(AppSettings.getID("funtastic", this));
			// Writes base to a hidden JPEG without the watermark and sends it with a custom
			// action; when no activity answers the intent, or starting it fails, the user is
			// offered the other app's store page instead.
			funtastic.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						AppSettings.sendAnalyticsEvent(Studio.this, "_destTrack", "FinalOption", "Funtastic");

						try {
							File cacheDir=new File(Environment.getExternalStorageDirectory().toString());
							File f=new File(cacheDir, ".fih.jpg");
							OutputStream fOut = new FileOutputStream(f);		
							// Quality 100 keeps the JPEG as close to base as possible; a failure
							// here or in writing shows the server_error toast.
							base.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
							fOut.close();						
				        
							Intent intent = new Intent("com.belberex.fih.action.SEND");
							intent.setType("image/jpeg");
							intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							if(isCallable(intent)) {
								try {
									startActivity(intent);
								}catch (android.content.ActivityNotFoundException anfe) {
									askDownloadFuntastic();
								} 
							}  else {
								askDownloadFuntastic();
							}
						} catch (Exception e) {
							Toast.makeText(
									Studio.this,
									Studio.this.getResources().getString(AppSettings.getIDString("server_error", Studio.this)), 
									Toast.LENGTH_SHORT).show();							
						}
				}
            }
            );	    		
        	
        	btLib = (ImageView)findViewById(AppSettings.getID("source_lib", this));
        	btCam = (ImageView)findViewById(AppSettings.getID("source_cam", this));
        	btFb = (ImageView)findViewById(AppSettings.getID("source_fb", this));
        	btSearch = (ImageView)findViewById(AppSettings.getID("source_search", this));
        	        	
        	// FbScreen takes its callback through a static setter before it is started with op
        	// "get"; the picked bitmap comes back through onFBListener and setPhotoFromFB.
        	btFb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					AppSettings.sendAnalyticsEvent(Studio.this, "_sourceTrack", "ChooseSource", "Facebook");
					Bundle bu = new Bundle();
					bu.putString("op", "get");
					FbScreen.setFBListener(onFBListener);	
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, Studio.this, FbScreen.class);
				    intent.putExtras(bu);
				    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    startActivity(intent);
				}
        	}); 
    		

			// On API 23 and up the library opens only when storage read permission is already
			// held; otherwise permission is requested and onRequestPermissionsResult opens it if
			// granted.
			btLib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						AppSettings.sendAnalyticsEvent(Studio.this, "_sourceTrack", "ChooseSource", "Library");

					if (Build.VERSION.SDK_INT >= 23) {
					    if (ContextCompat.checkSelfPermission(Studio.this,
								Manifest.permission.READ_EXTERNAL_STORAGE)
								!= PackageManager.PERMISSION_GRANTED) {

							ActivityCompat.requestPermissions(Studio.this,
									new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
									MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
						} else {
					    	openLibrary();
						}
					} else {
						openLibrary();
					}
				}
        	}); 

			// Same permission pattern as the library button, but for the camera permission and
			// openCamera.
			btCam.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						AppSettings.sendAnalyticsEvent(Studio.this, "_sourceTrack", "ChooseSource", "Camera");

					if (Build.VERSION.SDK_INT >= 23) {
						if (ContextCompat.checkSelfPermission(Studio.this,
								Manifest.permission.CAMERA)
								!= PackageManager.PERMISSION_GRANTED) {

							ActivityCompat.requestPermissions(Studio.this,
									new String[]{Manifest.permission.CAMERA},
									MY_PERMISSIONS_REQUEST_ACCESS_CAMERA);
						} else {
					    	openCamera();
						}
					} else {
						openCamera();
					}

				}
        	});
        	        	
        	btSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						AppSettings.sendAnalyticsEvent(Studio.this, "_sourceTrack", "ChooseSource", "ImageSearch");

					// The result returns through onImageSearchItemSelected, since this activity is
					// stored in ImageSearch's static listener.
					ImageSearch.listener = Studio.this;
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, Studio.this, ImageSearch.class));
				}
        	});
    		
        	
        	preview = (ImageView)findViewById(AppSettings.getID("preview", this));
        	
    	

	    	btZoom = (ImageView)findViewById(AppSettings.getID("zoom", this));
	    	btPan = (ImageView)findViewById(AppSettings.getID("pan", this));
	    	btRotate = (ImageView)findViewById(AppSettings.getID("rotate", this));
        	tools = (FrameLayout)findViewById(AppSettings.getID("tools", this));
        	toolsMulti = (LinearLayout)findViewById(AppSettings.getID("toolsMulti", this));
        	
	    	btClassic = (ImageView)findViewById(AppSettings.getID("uni", this));
	    	btMulti = (ImageView)findViewById(AppSettings.getID("multi", this));

	    	// Switching mode calls setTools, which also stores the choice in the "multitouch"
	    	// preference read back at the next start.
	    	btClassic.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mStudioImage.setMode(TouchImage.MODE_UNITOUCH);
					setTools();
				}
	    	});

	    	btMulti.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mStudioImage.setMode(TouchImage.MODE_MULTITOUCH);
					setTools();
				}
	    	});
	    	        	
        	topOverlap = (LinearLayout)findViewById(AppSettings.getID("top_overlap", this));
        	bottomOverlap = (LinearLayout)findViewById(AppSettings.getID("bottom_overlap", this));
        	leftOverlap = (LinearLayout)findViewById(AppSettings.getID("left_overlap", this));
        	rightOverlap = (LinearLayout)findViewById(AppSettings.getID("right_overlap", this));
        	        	
        	panelSources = (LinearLayout)findViewById(AppSettings.getID("panel_sources", this));
        	panelDest = (LinearLayout)findViewById(AppSettings.getID("panel_destinations", this));
        	panelEditsBottom = (FrameLayout)findViewById(AppSettings.getID("panel_edits_bottom", this));
        	panelEditsTop = (FrameLayout)findViewById(AppSettings.getID("panel_edits_top", this));
        	
        	btPrev = (ImageView)findViewById(AppSettings.getID("prevStep", this));
        	btNext = (ImageView)findViewById(AppSettings.getID("nextStep", this));
        	btBright = (ImageView)findViewById(AppSettings.getID("bright", this));
        	btContrast = (ImageView)findViewById(AppSettings.getID("contrast", this));
        	btSaturation = (ImageView)findViewById(AppSettings.getID("saturation", this));
        	btHue = (ImageView)findViewById(AppSettings.getID("hue", this));
        	btFlip = (ImageView)findViewById(AppSettings.getID("flip", this));
        	btReset = (ImageView)findViewById(AppSettings.getID("reset", this));
        	adjustTitle = (TextView)findViewById(AppSettings.getID("adjust_title", this));  

        	btSave = (ImageView)findViewById(AppSettings.getID("save", this));
        	btEmail = (ImageView)findViewById(AppSettings.getID("email", this));
        	btAnother = (ImageView)findViewById(AppSettings.getID("another", this));
        	btFacebook = (ImageView)findViewById(AppSettings.getID("facebook", this));
        	btFIHTumblr = (ImageView)findViewById(AppSettings.getID("tumblr", this));

        	btShare = (ImageView)findViewById(AppSettings.getID("share", this));
        	
        	// The zoom, pan and rotate buttons work as a radio group: each highlights itself,
        	// clears the other two and sets the matching tool on the photo view.
        	btZoom.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
        	    	Toast toast = Toast.makeText( getApplicationContext(), getResources().getString(AppSettings.getIDString("tip_zoom", Studio.this)), Toast.LENGTH_SHORT);
        			toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0 , (int)(55 * sScale));
        			toast.show();							
        			btZoom.setBackgroundResource(AppSettings.getIDDrawable("edit_on", Studio.this));
        			btRotate.setBackgroundResource(AppSettings.getIDDrawable("edit_off", Studio.this));
        			btPan.setBackgroundResource(AppSettings.getIDDrawable("edit_off", Studio.this));
        			mStudioImage.setTool(TouchImage.TOOL_ZOOM);
                }
            });	

        	btPan.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
        	    	Toast toast = Toast.makeText( getApplicationContext(), getResources().getString(AppSettings.getIDString("tip_pan", Studio.this)), Toast.LENGTH_SHORT);
        			toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0 , (int)(55 * sScale));
        			toast.show();        			
        			btZoom.setBackgroundResource(AppSettings.getIDDrawable("edit_off", Studio.this));
        			btRotate.setBackgroundResource(AppSettings.getIDDrawable("edit_off", Studio.this));
        			btPan.setBackgroundResource(AppSettings.getIDDrawable("edit_on", Studio.this));        			
        			mStudioImage.setTool(TouchImage.TOOL_PAN);
                }
            });	
        	
        	btRotate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Toast toast = Toast.makeText( getApplicationContext(), getResources().getString(AppSettings.getIDString("tip_rotate", Studio.this)), Toast.LENGTH_SHORT);
                	toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0 , (int)(55 * sScale));
                	toast.show();
        			btZoom.setBackgroundResource(AppSettings.getIDDrawable("edit_off", Studio.this));
        			btRotate.setBackgroundResource(AppSettings.getIDDrawable("edit_on", Studio.this));
        			btPan.setBackgroundResource(AppSettings.getIDDrawable("edit_off", Studio.this));        			
        			mStudioImage.setTool(TouchImage.TOOL_ROTATE);
                }
            });	        	
        	
			// The watermarked picture is passed through FbScreen's static photoToUpload field
			// before the screen is opened with op "post".
			btFacebook.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						AppSettings.sendAnalyticsEvent(Studio.this, "_destTrack", "FinalOption", "Facebook");
					    Bundle bu = new Bundle();
					    bu.putString("op", "post");

					    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, Studio.this, FbScreen.class);
						FbScreen.photoToUpload = addWatermark();
					    intent.putExtras(bu);
					    startActivity(intent);	    	
					}
            });			        	        	
		    
        	
        	
        	adjustTitle.setText(getResources().getText(AppSettings.getIDString("adjust_brightness", this)));							            	

        	
        	seekBar = (SeekBar)findViewById(AppSettings.getID("seekbar", this));
			seekBar.setProgress(currentBrightness); 
	        
			// The "interstitial" counter grows each time a session ends without an ad; once it
			// reaches the cycle, an interstitial is preloaded here so it can be ready when the
			// user leaves through btAnother.
			int interstitial = prefs.getInt("interstitial", 1);
			
			if(interstitial >= AppSettings.interstitialCycle) {
		        // The Amazon interstitial, when it fails to load, falls through to MoPub, which
		        // can fall through to AdMob.
		        if(AppSettings.useAds && AppSettings.useAmazonServices) {
		        	loadAmazonInterstitial();
		        } else {
		        	loadMopubInterstitial();
		        }
	        }
			

					
			btAnother.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						AppSettings.sendAnalyticsEvent(Studio.this, "_destTrack", "FinalOption", "New");
						if(AppSettings.useAds) {
							int interstitial = prefs.getInt("interstitial", 1);
		        
							// At the cycle the ad is shown and the count is reset to 0; the
							// activity then closes from the ad's dismiss callback, or at once
							// when no ad is ready. Below the cycle the count grows by one and
							// the activity closes at once.
							if(interstitial >= AppSettings.interstitialCycle) {
								launchInterstitial();
			        		
								SharedPreferences.Editor edit = prefs.edit();
								edit.putInt("interstitial", 0);
								edit.commit();
			        		} else {
								interstitial++;
								SharedPreferences.Editor edit = prefs.edit();
								edit.putInt("interstitial", interstitial);
								edit.commit();
			        	
								finish();
			        		}
			    		} else {
			    			finish();
			    		}	        		
			    } 
			}
	        );	 			        	
        	btShare.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						AppSettings.sendAnalyticsEvent(Studio.this, "_destTrack", "FinalOption", "Share");
						// The file name carries only the day, so a second share on the same day
						// overwrites the first file.
						String dateStr = (DateFormat.format("yyyyMMdd", new Date())).toString();
						File file = new File(AppSettings.externalDataRoot, "MyFIH_"+dateStr+".jpg");
						 try {
							              FileOutputStream outputStream = new FileOutputStream(file);
							              addWatermark().compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
							              outputStream.close();
						  } catch (Exception e) {
							              e.printStackTrace();
							              Toast.makeText(Studio.this, getResources().getString(AppSettings.getIDString("file_save_fail", Studio.this)), Toast.LENGTH_SHORT).show();
							              return;
						  }
						 
						Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);     
						// A file URI is used both as data and as the stream extra; if writing the
						// file fails the method returns before any intent is sent.
						Uri screenshotUri = Uri.parse("file://" + file.getAbsolutePath()); 
						sharingIntent.setData(screenshotUri);
						sharingIntent.setType("image/jpeg");
						sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
						startActivity(Intent.createChooser(sharingIntent, getResources().getString(AppSettings.getIDString("SHARE", Studio.this))));	
			    }
            }); 
        	        	
        	
        	// Writes the watermarked picture to a fixed file in the external storage root and
        	// sends it with a subject line; both a write failure and a missing mail app show the
        	// email_fail toast.
        	btEmail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						AppSettings.sendAnalyticsEvent(Studio.this, "_destTrack", "FinalOption", "Email");

					try {
						File cacheDir=new File(Environment.getExternalStorageDirectory().toString());
						File f=new File(cacheDir, "fihmail.jpg");
						OutputStream fOut = new FileOutputStream(f);		
						addWatermark().compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						fOut.close();
						
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/jpeg");
						intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(AppSettings.getIDString("email_subject", Studio.this)));
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							startActivity(intent);
						}catch (android.content.ActivityNotFoundException anfe) {
							Toast.makeText(
									Studio.this,
									Studio.this.getResources().getString(AppSettings.getIDString("email_fail", Studio.this)), 
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(
								Studio.this,
								Studio.this.getResources().getString(AppSettings.getIDString("email_fail", Studio.this)), 
								Toast.LENGTH_SHORT).show();						
					}
					}
            }
            );
        	
        	
        	// Saving needs write permission on API 23 and up; if it is missing the request goes
        	// out and saveImage runs from onRequestPermissionsResult once granted.
        	btSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						AppSettings.sendAnalyticsEvent(Studio.this, "_destTrack", "FinalOption", "Save");
					
					if (Build.VERSION.SDK_INT >= 23) {
						if (ContextCompat.checkSelfPermission(Studio.this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)
								!= PackageManager.PERMISSION_GRANTED) {

							ActivityCompat.requestPermissions(Studio.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
						} else {
					    	saveImage();
						}
					} else {
						saveImage();
					}

				}
            }
            );
        	
        	// Both moving the bar and releasing it rebuild the filter, so the picture follows the
        	// thumb while it is dragged.
        	seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				
				public void onStopTrackingTouch(SeekBar seekBar) {
					if(!ignoreSeek) {
						setFromSeek(seekBar.getProgress());
					}
				}
				
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if(!ignoreSeek) {
						setFromSeek(seekBar.getProgress());
					}
				}
			});
        	
        	btReset.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Studio.this);
					builder.setMessage(getResources().getString(AppSettings.getIDString("undo_adjusts", Studio.this)))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(AppSettings.getIDString("button_yes", Studio.this)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						currentBrightness = 50;
						currentContrast = 50;
						currentSaturation = 50;
						currentHue = 50;
						// Moving the bar triggers the listener only when the bar was not already at
						// 50, so the filter is rebuilt from the reset levels here as well.
						seekBar.setProgress(50);
						// 9999 makes setFromSeek skip storing a value, so the filter is built from
						// the four levels just reset.
						setFromSeek(9999);

					}
					})
					.setNegativeButton(getResources().getString(AppSettings.getIDString("button_no", Studio.this)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					}
					});
					AlertDialog alert = builder.create();
					if(!isFinishing())
							alert.show();
                }
             });
        	
        	btFlip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {        			
        			mStudioImage.flipH();
                }
             });		
        	
        	// Each of the four adjust buttons selects its level, moves the bar to that level's
        	// stored value with ignoreSeek set, and highlights itself while clearing the other
        	// three.
        	btBright.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
        			adjustTitle.setText(getResources().getText(AppSettings.getIDString("adjust_brightness", Studio.this)));
        			currentAdjust = ADJUST_BRIGHTNESS;
        			ignoreSeek = true;
        			seekBar.setProgress(currentBrightness);
        			ignoreSeek = false;
        			btBright.setBackgroundResource(AppSettings.getIDDrawable("btadjust_on", Studio.this));
        			btContrast.setBackgroundResource(AppSettings.getIDDrawable("edit_off", Studio.this));
        			btSaturation.setBackgroundResource(AppSettings.getIDDrawable("edit_off", Studio.this));  	
        			btHue.setBackgroundResource(AppSettings.getIDDrawable("edit_off", Studio.this));    			
                }
             });		

        	btContrast.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
        			adjustTitle.setText(getResources().getText(AppSettings.getIDString("adjust_contrast", Studio.this)));
        			currentAdjust = ADJUST_CONTRAST;
        			ignoreSeek = true;
        			seekBar.setProgress(currentContrast);
        			ignoreSeek = false;
        			btBright.setBackgroundResource(AppSettings.getIDDrawable("edit_off", Studio.this));
        			btContrast.setBackgroundResource(AppSettings.getIDDrawable("btadjust_on", Studio.this));
        			btSaturation.setBackgroundResource(AppSettings.getIDDrawable("edit_off", Studio.this));  
        			btHue.setBackgroundResource(AppSettings.getIDDrawable("edit_off", Studio.this));    				        					        			
                }
             });		
        	
        	btSaturation.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
        			adjustTitle.setText(getResources().getText(AppSettings.getIDString("adjust_saturation", Studio.this)));
        			currentAdjust = ADJUST_SATURATION;
        			ignoreSeek = true;
        			seekBar.setProgress(currentSaturation);
        			ignoreSeek = false;
        			btBright.setBackgroundResource(AppSettings.getIDDrawable("edit_off", Studio.this));
        			btContrast.setBackgroundResource(AppSettings.getIDDrawable("edit_off", Studio.this));
        			btSaturation.setBackgroundResource(AppSettings.getIDDrawable("btadjust_on", Studio.this));
        			btHue.setBackgroundResource(AppSettings.getIDDrawable("edit_off", Studio.this));    					        					        			
                }
             });	           	

        	btHue.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
        			adjustTitle.setText(getResources().getText(AppSettings.getIDString("adjust_hue", Studio.this)));
        			currentAdjust = ADJUST_HUE;
        			ignoreSeek = true;
        			seekBar.setProgress(currentHue);
        			ignoreSeek = false;
        			btBright.setBackgroundResource(AppSettings.getIDDrawable("edit_off", Studio.this));
        			btContrast.setBackgroundResource(AppSettings.getIDDrawable("edit_off", Studio.this));
        			btSaturation.setBackgroundResource(AppSettings.getIDDrawable("edit_off", Studio.this));  
        			btHue.setBackgroundResource(AppSettings.getIDDrawable("btadjust_on", Studio.this));    					        					        			
                }
             });	    	
        	
        	// On the last hole goNext produces the final picture; otherwise it merges this hole
        	// and loads the next one.
        	btNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
        			
        			goNext(); 
                }
             });
        	        	        	
        	// Leaving asks for confirmation, since the work on the scenario is lost when the
        	// activity finishes.
        	btPrev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	
					AlertDialog.Builder builder = new AlertDialog.Builder(Studio.this);
					builder.setMessage(getResources().getString(AppSettings.getIDString("studio_back_confirm", Studio.this)))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(AppSettings.getIDString("button_yes", Studio.this)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
					})
					.setNegativeButton(getResources().getString(AppSettings.getIDString("button_no", Studio.this)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					}
					});
					AlertDialog alert = builder.create();
					if(!isFinishing())
						alert.show();   	
                }
             });        	        	
        	        	
        	progressText = (TextView)findViewById(AppSettings.getID("progresstext", this));
               
           // mZoomViewBase is the scenario overlay; setting canDrag to false keeps touches from
           // moving it, so only the photo below can be moved.
           mStudioImage = (TouchImage) findViewById(AppSettings.getID("studio_image", this));
       		mZoomViewBase = (TouchImage) findViewById(AppSettings.getID("base_pic", this));
       		mZoomViewBase.canDrag = false;
   		   		
       		// Devices below API 5 are kept in single-touch mode; newer ones restore the last mode
       		// from preferences, defaulting to multitouch.
       		int touch = TouchImage.MODE_UNITOUCH;
			if (Build.VERSION.SDK_INT >= 5) {
				touch = prefs.getInt("multitouch", TouchImage.MODE_MULTITOUCH);
			} 
			
			mStudioImage.setMode(touch);
       		setTools();
       		
       		// Every editing view stays hidden until the scenario is loaded and
       		// setScenarioFromCache shows the source panel.
       		mZoomViewBase.setVisibility(View.GONE);
       		mStudioImage.setVisibility(View.GONE);
       		panelSources.setVisibility(View.GONE);
       		panelEditsTop.setVisibility(View.GONE);
       		panelEditsBottom.setVisibility(View.GONE);
       		panelDest.setVisibility(View.GONE);
       				
       		
       		
            // Banners are shown only when ads are on and the unlock check in AppturboUnlockTools
            // does not apply; the Amazon banner falls back to MoPub, and MoPub falls back to
            // AdMob.
            if(AppSettings.useAds && !AppturboUnlockTools.isAppturboUnlockable(this)) {     		
				AdContainerFrame = (LinearLayout)findViewById(AppSettings.getID("adContainer", this));
				if(AppSettings.useAmazonServices) {
					launchAmazonAds();
				} else {
					launchMopubBanner();
				}
            }
            goLoadPic();
        }       
    }

    public void openLibrary() {
    	// Starts a picker for an image and also points EXTRA_OUTPUT at snapFile, so
    	// onActivityResult can read snapFile when no data URI comes back; if no picker exists
    	// nothing happens.
    	Intent intent;
		// Below API 19 a generic GET_CONTENT request is used; from 19 on the picker is aimed
		// directly at the external images collection.
		if(Build.VERSION.SDK_INT < 19) {
			intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			snapFile = new File(Environment.getExternalStorageDirectory(), ".newsnap.jpg");
			Uri mImageCaptureUri = Uri.fromFile(snapFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			snapFile = new File(Environment.getExternalStorageDirectory(), ".newsnap.jpg");
			Uri mImageCaptureUri = Uri.fromFile(snapFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	           		
		}

		try {
			startActivityForResult(intent, PICK_PHOTO);
		} catch (android.content.ActivityNotFoundException anfe) {
		}    
    }

	public void openCamera() {
		// Asks the camera app to write the full picture into snapFile; onActivityResult reads that
		// file when the returned intent has no data. If no camera app exists, nothing happens.
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		snapFile = new File(Environment.getExternalStorageDirectory(), ".newsnap.jpg");
		Uri mImageCaptureUri = Uri.fromFile(snapFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try
		{
			startActivityForResult(intent, TAKE_PHOTO);
		}
		catch (android.content.ActivityNotFoundException anfe)
		{
		}
    }

    public void saveImage() {
    	// Picks the folder first: the app files folder by default, replaced by a FACEinHOLE folder
    	// on external storage when that storage is mounted.
    	File cacheDir = getFilesDir();
    	
    	
		String storageState = Environment.getExternalStorageState();
		 
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			cacheDir = new File(Environment.getExternalStorageDirectory()+"/FACEinHOLE");
			if (!cacheDir.exists())
				cacheDir.mkdir();
		}
    	
        try {
	    	// The current time in milliseconds makes each saved name distinct, e.g.
	    	// fih1700000000000.jpg.
	    	File f = new File(cacheDir, "fih"+System.currentTimeMillis()+".jpg");
			if (Environment.MEDIA_MOUNTED.equals(storageState)) {
				OutputStream fOut = new FileOutputStream(f);
				addWatermark().compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.close();					
			} else {
				// With no external storage the file goes into the private files folder; on API 9
				// and up it is made readable by all, and below that it is opened in world-readable
				// mode instead.
				if(Build.VERSION.SDK_INT >= 9) {
					f.createNewFile();
					f.setReadable(true, false);
					OutputStream fOut = new FileOutputStream(f);
					addWatermark().compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.close();
				} else {
		        	FileOutputStream fOut = openFileOutput("fih"+System.currentTimeMillis()+".jpg", MODE_WORLD_READABLE);
					addWatermark().compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.close();
				}				
			}

			
			// Asks the system to index the new file so that gallery apps list it; the scan
			// callback only logs the path and its content URI.
			if(Build.VERSION.SDK_INT < 8) {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse(f.getAbsolutePath())));
			} else {
				MediaScannerConnection.scanFile(
			               this.getApplicationContext(),
			                new String[]{f.getAbsolutePath()},
			                null,
			                new MediaScannerConnection.OnScanCompletedListener() {
			                    public void onScanCompleted(
			                                        String path, Uri uri) {
			                        MyLog.d(MyLog.logName, "Scanned " + path + ":");
			                        MyLog.d(MyLog.logName, "-> uri=" + uri);
			                    }
			                });				
			}

			// The success and failure dialogs are shown only while the activity is not finishing,
			// which avoids showing a dialog over a closing window.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(AppSettings.getIDString("file_save_sucess", Studio.this)))
			.setCancelable(false)
			.setPositiveButton(getResources().getString(AppSettings.getIDString("button_ok", Studio.this)), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			if(!isFinishing())
					alert.show();   				
		} catch (Exception e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(AppSettings.getIDString("file_save_fail", Studio.this)))
			.setCancelable(false)
			.setPositiveButton(getResources().getString(AppSettings.getIDString("button_ok", Studio.this)), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			if(!isFinishing())
					alert.show();  
					
			e.printStackTrace();
        }  
    }

    private void loadAmazonInterstitial() {
		// Registers the app key before the interstitial is created; onAdDismissed finishes the
		// activity, because the user leaves the studio after the ad.
		AdRegistration.registerApp(this);
		AdRegistration.setAppKey(AppSettings.amazonAd);
		interstitialAdAmazon = new com.amazon.device.ads.InterstitialAd(Studio.this);        
		        
		interstitialAdAmazon.setListener(new AdListener(){
			public void onAdLoaded(Ad ad, AdProperties adProperties) {
				adAmazonInterstitialReady = true;
			}		

			public void onAdFailedToLoad(Ad ad, AdError adError) {
				// A failed Amazon interstitial passes the slot to MoPub, whose own failure can
				// pass it on to AdMob.
				loadMopubInterstitial();
			}

			public void onAdExpanded(Ad ad) {
	
			}

			public void onAdCollapsed(Ad ad) {
				
			}

			public void onAdDismissed(Ad ad) {
				finish();
			} 			
		});

	    
		interstitialAdAmazon.loadAd();
	}
    
  	private void loadMopubInterstitial() {
  		// MoPub interstitial; when it fails it moves on to AdMob only if mopubInterstitialFailover
  		// is set, and closing the ad finishes the activity.
  		mInterstitial = new MoPubInterstitial(this, AppSettings.mopubInterstitialUnitId);
  		mInterstitial.setInterstitialAdListener(new InterstitialAdListener() {
    
  			public void onInterstitialLoaded(MoPubInterstitial interstitial)
  			{
  				adMopubInterstitialReady = true;
  			}
    
  			public void onInterstitialFailed(MoPubInterstitial interstitial,  MoPubErrorCode errorCode) {
  				if(AppSettings.mopubInterstitialFailover) {
  					loadAdMobInterstitial();
  				}
  			}
    
  			public void onInterstitialShown(MoPubInterstitial interstitial) {

  			}
    
  			public void onInterstitialClicked(MoPubInterstitial interstitial) {

  			}
    
  			public void onInterstitialDismissed(MoPubInterstitial interstitial)
  			{
  				finish();
  			}
    	});
  		mInterstitial.load();
  	}
    
  	/**
  	 * The first ready ad is shown, checked in the order MoPub, AdMob, Amazon. With none ready the
  	 * activity finishes here.
  	 */
  	private void launchInterstitial() {
  		if (adMopubInterstitialReady) {
  			mInterstitial.show();
  		} else if(adMobInterstitialReady) {
  			interstitialAd.show();
  		} else if (adAmazonInterstitialReady) {
  			interstitialAdAmazon.showAd();
  		} else {
  			// No ad is ready, so no dismiss callback will close the activity.
  			finish();
  		}
  	}
  	
  	private void loadAdMobInterstitial() {
		// AdMob interstitial, the last one in the chain; it marks itself ready when loaded and
		// finishes the activity when closed.
		interstitialAd = new InterstitialAd(Studio.this);
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.setAdUnitId(AppSettings.adMobInter);
		interstitialAd.loadAd(adRequest);
		interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
  			public void onAdLoaded()
  			{
  				super.onAdLoaded();
  				adMobInterstitialReady = true;
  			}
  			  
  			public void onAdClosed()
  			{
  				super.onAdClosed();
  				finish();	  		
  			}
  		});
  	}

    private void launchAmazonAds() {
    	    	
    	AdContainerFrame.removeAllViews();
    		
    	AdRegistration.registerApp(this);
		AdRegistration.setAppKey(AppSettings.amazonAd);  	
    	adAmazonView = new AdLayout(this);  	
    																				
		AdContainerFrame.setVisibility(View.VISIBLE);
		AdContainerFrame.addView(adAmazonView);		    		
																
		AdTargetingOptions opt = new AdTargetingOptions().enableGeoLocation(true);
		adAmazonView.loadAd(opt);
		adAmazonView.setListener(new AdListener() {
			public void onAdLoaded(Ad ad, AdProperties adProperties)
			{
				
			}

			public void onAdFailedToLoad(Ad ad, AdError adError)
			{
				launchMopubBanner();
			}

			public void onAdExpanded(Ad ad)
			{
	
			}

			public void onAdCollapsed(Ad ad)
			{
	
			}    			

			public void onAdDismissed(Ad ad)
			{
	
			}
		});	    				
    }

    private void launchAdmMob() {
    	
    	AdContainerFrame.removeAllViews();
    		
    	adView = new AdView(this);
		adView.setAdUnitId(AppSettings.adMobNormal);
		adView.setAdSize(AdSize.SMART_BANNER);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
    		
		AdContainerFrame.addView(adView);
		AdContainerFrame.setVisibility(View.VISIBLE);
    }


  	private void launchMopubBanner() {
		// Adds a full-width MoPub banner; on failure launchAdmMob takes over the container.
		moPubView = new MoPubView(this);
        moPubView.setAdUnitId(AppSettings.mopubBannerUnitId);
        moPubView.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) );
		moPubView.setBannerAdListener(new BannerAdListener()
    				{
    					public void onBannerLoaded(MoPubView banner)
    					{
    						
    					}
    					
    					public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode)
    					{
    						launchAdmMob();
    					}
    					
    					public void onBannerClicked(MoPubView banner)
    					{
    						
    					}
    					
    					public void onBannerExpanded(MoPubView banner)
    					{
    						
    					}
    					
    					public void onBannerCollapsed(MoPubView banner)
    					{
    						
    					}
    				});

		moPubView.loadAd();
		AdContainerFrame.addView(moPubView);
		AdContainerFrame.setVisibility(View.VISIBLE);
    }


  	/**
  	 * The dialog text and the store that opens depend on useAmazonServices; without a market app
  	 * the store page opens in a browser, and any error in starting either one is ignored.
  	 */
  	private void askDownloadFuntastic() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String frase = getResources().getString(AppSettings.getIDString("download_funtastic", Studio.this));
		if(AppSettings.useAmazonServices)
			frase = getResources().getString(AppSettings.getIDString("download_funtastic_amazon", Studio.this));
			
		builder.setMessage(frase)
		.setCancelable(false)
		.setPositiveButton(getResources().getString(AppSettings.getIDString("button_yes", Studio.this)), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(AppSettings.useAmazonServices) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.belberex.funtastic"));
					try {
						startActivity(browserIntent);
					} catch (Exception e) { 
					}
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belberex.funtastic")));		
					} catch (ActivityNotFoundException anfe) {
				   		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belberex.funtastic"));
				   		try {
				    		startActivity(browserIntent);
				   		} catch (Exception e) {   		
				   		}
					} 
				}				
			}
		})
		.setNegativeButton(getResources().getString(AppSettings.getIDString("button_no", Studio.this)), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		if(!isFinishing())
			alert.show();  		
    }

    /**
     * True when at least one activity can handle the intent as a default action, so startActivity
     * is tried only when something can receive it.
     */
    private  boolean isCallable(Intent intent) {
	    List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
	            PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}

    @Override
    public void onLowMemory() {
    	isLowMemory = true;
    	super.onLowMemory();
    }

  	/**
  	 * Shows the single-touch tool row or the multitouch hint row to match the photo view's mode
  	 * and saves that mode to preferences; below API 5 both rows are hidden.
  	 */
  	private void setTools() {
		if (Build.VERSION.SDK_INT >= 5) {  			
     		SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
     		SharedPreferences.Editor edit = prefs.edit();
     		if(mStudioImage.getMode() == TouchImage.MODE_MULTITOUCH) {
     			tools.setVisibility(View.GONE);
       			toolsMulti.setVisibility(View.VISIBLE);
			    edit.putInt("multitouch", TouchImage.MODE_MULTITOUCH);
			    edit.commit();
     		} else {
     			tools.setVisibility(View.VISIBLE);
       			toolsMulti.setVisibility(View.GONE);
			    edit.putInt("multitouch", TouchImage.MODE_UNITOUCH);
			    edit.commit();
     		}
		} else {
			tools.setVisibility(View.GONE);
			toolsMulti.setVisibility(View.GONE);
		}
    }
    
	/**
	 * Rebuilds the full colour filter from all four stored levels, not just the changed one, and
	 * applies it to the photo view. It does nothing until a photo and its view exist.
	 */
	private void setFromSeek(int val) {

	    if(original == null || mStudioImage == null) {
				return;
			}
	    
		ColorMatrix cm = new ColorMatrix();

		// 9999 is used as a marker for "rebuild only": the stored levels are left as they are and
		// the filter is built from them.
		if(val != 9999) {
	
			if(currentAdjust == ADJUST_BRIGHTNESS) {
				currentBrightness = val;
			} else if(currentAdjust == ADJUST_CONTRAST) {
				currentContrast = val;
			} else if(currentAdjust == ADJUST_SATURATION) {
				currentSaturation = val;
			} else if(currentAdjust == ADJUST_HUE) {
				currentHue = val;
			}
		}
		
		// Example: contrast 75 gives scale 1.5 and brightness 60 gives offset +10, while
		// saturation 50 gives setSaturation(1.0), which leaves colours unchanged.
		float vv = currentContrast * 1.0f;
		
	    int finalBrightness = currentBrightness - 50;
	    float finalContrast = vv/50f;
		
	    
	    cm.setSaturation(currentSaturation * 2f/100f);
	    
        // scale the RGB rows by the contrast and offset them by the brightness; the alpha row stays
        float scale = finalContrast;
        float[] mat = cm.getArray();
        // Elements 0 to 14 are the red, green and blue rows of the 4x5 matrix, five per row;
        // elements 4, 9 and 14 are their constant offsets, which get the brightness offset after
        // scaling.
        mat[0] *= scale; mat[1] *= scale; mat[2] *= scale; mat[3] *= scale; mat[4] *= scale;
        mat[5] *= scale; mat[6] *= scale; mat[7] *= scale; mat[8] *= scale; mat[9] *= scale;
        mat[10] *= scale; mat[11] *= scale; mat[12] *= scale; mat[13] *= scale;
        mat[14] *= scale;
        mat[4] += finalBrightness;
        mat[9] += finalBrightness;
        mat[14] += finalBrightness;
        cm.set(mat);

        // Integer arithmetic before the float store: hue 75 gives 25*360/100 = 90 degrees, hue 51
        // gives 3 degrees and hue 0 gives -180.
        float value = (currentHue - 50) * 360 / 100;

        // Clamped to plus or minus 180 degrees and then converted to radians, e.g. 90 becomes
        // pi/2.
        value = this.cleanValue(value, 180f) / 180f * (float) Math.PI;
        
        float cosVal = (float) Math.cos(value);
        float sinVal = (float) Math.sin(value);
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        
        
    		// Hue rotation matrix built from the cosine and sine of the angle and the luminance
    		// weights lumR, lumG and lumB; at angle 0 the cosine is 1 and the sine 0, so the RGB
    		// part becomes the identity.
    		float[] mag = new float[] {
                lumR + cosVal * (1 - lumR) + sinVal * (-lumR),lumG + cosVal * (-lumG) + sinVal * (-lumG),lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)),lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                0f, 0f, 0f, 1f, 0f,
                0f, 0f, 0f, 0f, 1f };
    		
	    // postConcat applies the hue rotation after the saturation, contrast and brightness steps.
	    cm.postConcat(new ColorMatrix(mag));
       	
        
        mStudioImage.setColorFilter(new ColorMatrixColorFilter(cm));
	}

	/**
	 * Clamps p_val to the range from -p_limit to p_limit, e.g. (250, 180) gives 180 and (-200,
	 * 180) gives -180.
	 */
	protected float cleanValue(float p_val, float p_limit) {
		return Math.min(p_limit, Math.max(-p_limit, p_val));
	}	
    
    private void goLoadPic() {
    	// Returns quietly if no studio is registered; otherwise it shows the loading panel and
    	// then chooses between the cached scenario and a fresh download.
    	if(AppSettings.studio == null) {
    		return;
    	}
		goLoading();	
		
		boolean isSDCard = false;
		// The cache is used only when the database knows the scenario and its base file exists in
		// the external data root, or in the internal root when no external root is set.
		if(AppSettings.db != null && AppSettings.db.scenarioExists(photo.id)) {
			if(AppSettings.externalDataRoot != null) {
				File file = new File(AppSettings.externalDataRoot, photo.id);
				if(file.exists())
					isSDCard = true;
			} else {
				File file = new File(AppSettings.internalDataRoot, photo.id);
				if(file.exists())
					isSDCard = true;
			}	
		}
	
		if (AppSettings.db!=null) {
			if(isSDCard) { 
	    		// The cached path starts on a timer thread after 100 ms; setScenarioFromCache then
	    		// starts its own worker thread.
	    		new java.util.Timer().schedule( 
	    		        new java.util.TimerTask() {
	    		            @Override
	    		            public void run() {
	    		            	setScenarioFromCache();	
	    		            }
	    		        }, 
	    		        100 
	    		);	    			
			} else {
	    		// Example for two holes: three files are fetched, each worth 100/3 = 33 percent,
	    		// so the shown total reaches 99.
	    		loaded = 0;
	    		loadingFilePercent = 100/(photo.holes+1);
	    		
	    		loadingPercent = new int[photo.holes+1];
	    		DownloadPhoto pic = new DownloadPhoto();
				// The remote folder name differs in case depending on whether the server name
				// contains "az"; the base image is saved under the scenario id.
				if(photo.server.contains("az")) {
					pic.url = "http://"+photo.server+".scenarios.example/scenarios-gen/"+photo.folder+"/"+photo.id+".jpg";
				} else {
					pic.url = "http://"+photo.server+".scenarios.example/SCENARIOS_GEN/"+photo.folder+"/"+photo.id+".jpg";
				}	
	    		pic.filename = photo.id;	    		
	    		pic.position = 0;
	    		MyLog.d(pic.url);
	    		new DownloadScenario().execute(pic);	
	    		
                // One mask per hole, numbered from 1 and saved as id_1, id_2 and so on; position
                // picks the slot in loadingPercent that this download updates.
                for (int i=1; i<=photo.holes; i++) {
		    	    pic = new DownloadPhoto();
					if(photo.server.contains("az")) {
						pic.url = "http://"+photo.server+".scenarios.example/scenarios-gen/"+photo.folder+"/"+photo.id+"_"+i+".jpg";
					} else {
						pic.url = "http://"+photo.server+".scenarios.example/SCENARIOS_GEN/"+photo.folder+"/"+photo.id+"_"+i+".jpg";
					}	    		    		    
		    		pic.filename = photo.id+"_"+i;	    		
		    		pic.position = i;
		    		new DownloadScenario().execute(pic);					    			
	    		}	    		
	    	}
	  	}
	}
    
    /**
     * Sizes the four overlay strips so they cover the screen around the base picture's shown
     * bounds. Example: bounds top 100, bottom 900 on a 1280 px screen give a 100 px top strip and
     * a 380 px bottom strip.
     */
    public void onSetBaseBoundsChange(int left, int top, int right, int bottom) {
    	ViewGroup.LayoutParams par=topOverlap.getLayoutParams();
		par.height=top;
		topOverlap.setLayoutParams(par);
		topOverlap.invalidate();
		   
		par=bottomOverlap.getLayoutParams();
		par.height=AppSettings.screenHeight-bottom;
		bottomOverlap.setLayoutParams(par);
		bottomOverlap.invalidate();
		   
		par=leftOverlap.getLayoutParams();
		par.width=left;
		leftOverlap.setLayoutParams(par);
		leftOverlap.invalidate();
		   
		par=rightOverlap.getLayoutParams();
		par.width=AppSettings.screenWidth-right;
		rightOverlap.setLayoutParams(par);
		rightOverlap.invalidate();	
    }      
    
    /**
     * Runs on the UI thread because it is also called from worker threads; it shows the wait panel
     * and hides everything else.
     */
    private void goLoading() {
    	runOnUiThread(new Runnable() {
    	    public void run() {
				if(progressText!=null) progressText.setText(getResources().getString(AppSettings.getIDString("wait", Studio.this)));
    			if(loadingPanel!=null) loadingPanel.setVisibility(View.VISIBLE);
    			if(preview!=null) preview.setVisibility(View.GONE);
    			if(mStudioImage!=null) mStudioImage.setVisibility(View.GONE);
    			if(mZoomViewBase!=null) mZoomViewBase.setVisibility(View.GONE);
    			if(panelSources!=null) panelSources.setVisibility(View.GONE);
    			if(panelEditsTop!=null) panelEditsTop.setVisibility(View.GONE);
    			if(panelEditsBottom!=null) panelEditsBottom.setVisibility(View.GONE);

    	    }
    	});	
    }
    
    /**
     * Used when the chosen picture could not be decoded: it drops the loading panel and returns to
     * the source-choice view with the current base, setting the next button to done on the last
     * hole.
     */
    private void hideLoadingFail() {
    	runOnUiThread(new Runnable() {
    	    public void run() {
    			if(progressText!=null) progressText.setText(getResources().getString(AppSettings.getIDString("wait", Studio.this)));
    			if(loadingPanel!=null) loadingPanel.setVisibility(View.GONE);
    			if(current_hole == photo.holes) {
	    				btNext.setImageDrawable(getResources().getDrawable(AppSettings.getIDDrawable("edit_done", Studio.this)));
				} else {
					btNext.setImageDrawable(getResources().getDrawable(AppSettings.getIDDrawable("bt_next", Studio.this)));
				}
	    		preview.setVisibility(View.VISIBLE);
	    		preview.setImageBitmap(base);
    			mZoomViewBase.setImageBitmap(base);
	    		panelSources.setVisibility(View.VISIBLE); 
	    		loadingPanel.setVisibility(View.GONE);
    	    }
    	});	
    }    
    
    /**
     * Shown after photo processing fails: it brings back the edit views without running the
     * edit-mode zoom and pan setup.
     */
    private void hideLoading() {
    	runOnUiThread(new Runnable() {
    	    public void run() {
				if(progressText!=null) progressText.setText(getResources().getString(AppSettings.getIDString("wait", Studio.this)));
    			if(loadingPanel!=null) loadingPanel.setVisibility(View.GONE);
    			if(mStudioImage!=null) mStudioImage.setVisibility(View.VISIBLE);
    			if(mZoomViewBase!=null) mZoomViewBase.setVisibility(View.VISIBLE);
    			if(panelEditsTop!=null) panelEditsTop.setVisibility(View.VISIBLE);
    			if(panelEditsBottom!=null) panelEditsBottom.setVisibility(View.VISIBLE);

    	    }
    	});	
    }       
    
	/**
	 * Does nothing until setMaskHoleRect has set currentRect. Otherwise it zooms the base view so
	 * that twice the hole width times editZoomLevel fills the screen width, then pans the hole's
	 * centre to the screen centre.
	 */
	private void goEditMode() {
		
		if(currentRect != null) {
			runOnUiThread(new Runnable() {
				public void run() {
				  	mStudioImage.setImageBitmap(original);
				  	mZoomViewBase.reset();
				  		
				  	// Example: hole width 100, level 1 and screen width 720 give l = 200 and z =
				  	// 3.6, so the hole appears 360 px wide, half the screen.
				  	float l = currentRect.width()*2*editZoomLevel;
				  	float z = AppSettings.screenWidth/l;
				  	mZoomViewBase.zoomlefttop(z); 		 	
				  				  	
				  	// The height used for centring leaves out the AdMob banner's height when that
				  	// banner exists.
				  	int actual = AppSettings.screenHeight; 
				  	if(adView!=null) {
						LinearLayout ll = (LinearLayout)findViewById(AppSettings.getID("adContainer", Studio.this));
						actual = AppSettings.screenHeight - ll.getHeight();
				  	}
				  	// The first pan moves to the hole centre at zoom z, the second moves back by
				  	// half the screen, so the hole centre ends at the middle of the visible area.
				  	mZoomViewBase.pan(currentRect.centerX()*z, currentRect.centerY()*z);
				  	mZoomViewBase.pan(-AppSettings.screenWidth/2, -actual/2);		
				  		
			       	
			       	RectF bounds = mZoomViewBase.getImageRect();
			       	// The overlays are then sized to the base picture's shown bounds.
			       	onSetBaseBoundsChange( (int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom );
			       	
			       	
				  	preview.setImageBitmap(null);
		
			  		loadingPanel.setVisibility(View.GONE);
			  		panelSources.setVisibility(View.GONE);
			  		panelEditsTop.setVisibility(View.VISIBLE);
			  		panelEditsBottom.setVisibility(View.VISIBLE);
		    		preview.setVisibility(View.GONE);
		    		mStudioImage.setVisibility(View.VISIBLE);
		    		mZoomViewBase.setVisibility(View.VISIBLE);
		    		
		    		if(mStudioImage.getMode() == TouchImage.MODE_MULTITOUCH) {
	            		Toast toast = Toast.makeText( 
		    					getApplicationContext(), 
		    					getResources().getString(AppSettings.getIDString("tip_multitouch", Studio.this)), 
		    					Toast.LENGTH_LONG);
		    			toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0 , 0);
		    			toast.show();            			
	            	}			    		
				}
			});	
			  	
			  
		}
	}
	
	private void goNext() {
		// On the last hole the final merge runs directly on the UI thread. Otherwise the merge
		// runs on a worker thread with back disabled, and the next hole is loaded from the cache
		// once it ends.
		if(current_hole == photo.holes) {
			generateFinal();
			System.gc();
		} else {
			goLoading();
			
			System.gc();
			
			preventBack = true;
			
			new Thread(new Runnable() {
				public void run() {	
		    		merge();	
		    		
		    		// The merged photo lives on in base, so original is dropped before
		    		// current_hole moves on to the next mask.
		    		original = null;	  		
		    		current_hole++;
		    		
		    		System.gc();
		    		
		    		runOnUiThread(new Runnable() {
		    			public void run() {
		    				preview.setImageBitmap(base);
		    				setScenarioFromCache();
		    			}
		    		});
		    		preventBack = false;	    	    	
		    		// Colour levels go back to neutral for the next hole; the filter is cleared on
		    		// the UI thread.
		    		resetSettings();
				}
			}).start();			
									
		}
	}
	
	private void resetSettings() {
		runOnUiThread(new Runnable() {
		    public void run() {
            	currentBrightness = 50;
            	currentContrast = 50;
            	currentSaturation = 50;
            	currentHue = 50;
            	currentRotate = 0;
            	seekBar.setProgress(50);
            	mStudioImage.setColorFilter(null);
		    }
		});	
	}
	
	/**
	 * Draws base onto a new bitmap of the same size and config; when ads are on, the watermark
	 * image is added at the bottom-right corner. base itself is left as it was.
	 */
	private Bitmap addWatermark() {
	
        Bitmap finalImage = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
       


            Canvas c = new Canvas(finalImage);
            c.drawBitmap(base, 0, 0, null);
                if(AppSettings.useAds) {
        	          Bitmap watermark = BitmapFactory.decodeResource(getResources(),
        	          AppSettings.getIDDrawable("watermark", this));
 

  	            
        	            // Example: an 800x600 base and a 200x50 watermark place it at (600, 550);
        	            // a watermark larger than base is clamped to 0 on that axis.
        	            int left = (base.getWidth() - watermark.getWidth());              
        	            if (left < 0) {
        	                left = 0;
        	            }
        
        	            int top = ( base.getHeight() - watermark.getHeight());        
        	            if (top < 0) {
        	                  top = 0;
        	            }
 
     	            c.drawBitmap(watermark, left, top, null);
     	         
                }  
        	            
         
        return finalImage;
	}

	private void merge() {
		// Returns if no studio is registered; otherwise it burns the placed photo and the scenario
		// into base.
		if(AppSettings.studio == null)
			return;
    
		
		// Scaling both views by the inverse of the base view's zoom brings the base back to 1:1,
		// so the photo is drawn into base at base pixel scale.
		float finalScale = 1.0f / mZoomViewBase.getZoom();
				  	
		mStudioImage.zoom(finalScale);
		mZoomViewBase.zoom(finalScale);
	  	
	   	Canvas c = new Canvas(base); 	    	    	   	
	  	c.drawColor(Color.TRANSPARENT);
	  		
	  	
	  	// The photo view is panned by the base view's pan so that both share the same origin
	  	// before the photo is drawn.
	  	mStudioImage.pan(mZoomViewBase.getPan().x, mZoomViewBase.getPan().y);
	  	
	  	mStudioImage.draw(c);
	  	
	  	// The scenario copy with its transparent hole, saved by setScenarioFromCache, is drawn
	  	// over the photo, so the photo shows only through the hole.
	  	c.drawBitmap(MiscUtils.openTempImageFile(new File(getFilesDir(), "tempbase")), 0, 0, null);
		
	}
	
	private void generateFinal() {
		// Merges the last hole on the calling thread and then swaps the editor for the finished
		// preview and the destination panel.
		preventBack = true;
		merge();
		
		mStudioImage.setVisibility(View.GONE);
		mZoomViewBase.setVisibility(View.GONE);
		panelEditsBottom.setVisibility(View.GONE);
		panelEditsTop.setVisibility(View.GONE);
		funtastic.setVisibility(View.VISIBLE);
		
		preview.setImageBitmap(base);
		preview.setVisibility(View.VISIBLE);		
		
		panelDest.setVisibility(View.VISIBLE);	
		preventBack = false;
		
	}
	
	private Face detectFace() {
		// Returns null when any file step fails or the detector throws IllegalStateException; the
		// callers then centre the photo instead.
		Face face;
		
		try {
			if(original.getConfig() == Bitmap.Config.RGB_565) {
				face = FaceUtils.detectFace(original);
			} else {		
				// the face detector needs an RGB_565 bitmap, so round-trip through a temp file
				FileOutputStream fileint = AppSettings.fih.openFileOutput("detecttemp", MODE_PRIVATE);
				original.compress(Bitmap.CompressFormat.PNG, 100, fileint);
									fileint.close();  						
					
				FileInputStream file = null;
				file = AppSettings.fih.openFileInput("detecttemp");				
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				// After detection original is decoded again from the PNG in its default config, so
				// the caller goes on with a bitmap other than the one it passed in.
				original = BitmapFactory.decodeStream(file, null, opt);
				file.close();
				face = FaceUtils.detectFace(original);
				file = AppSettings.fih.openFileInput("detecttemp");
				original = BitmapFactory.decodeStream(file, null, null);
				file.close();
							
			}
		} catch (FileNotFoundException e) {
			face = null;
		} catch (IOException e) {
			face = null;
		} catch (IllegalStateException e) {
			face = null;
		}	
		return face;
	}
	
    /**
     * Prepares a picture picked from the library or camera: it turns it upright, places it on the
     * face or in the centre, and then opens edit mode or, on failure, the edit views without
     * placement.
     */
    private class ProcessImageResult extends AsyncTask<String, String, Boolean> {
		
    	@Override
    	protected Boolean doInBackground(String... args) {
    		
			try {
				// args[0] is the file path of the picture; the orientation read from it picks a
				// rotation of 90, -90 or 180 degrees about the centre, and any other orientation
				// leaves the bitmap as it is.
				BitmapImageInfo.Orientation orientation = BitmapImageInfo.getBitmapOrientation(args[0]);
				Matrix mm = new Matrix();
				if(orientation == BitmapImageInfo.Orientation.LEFT_BOTTOM) {
					mm.setRotate(90, original.getWidth()/2, original.getHeight()/2);
				} else if(orientation == BitmapImageInfo.Orientation.TOP_RIGHT) {							
					mm.setRotate(-90, original.getWidth()/2, original.getHeight()/2);
				} else if(orientation == BitmapImageInfo.Orientation.RIGHT_BOTTOM) {							
					mm.setRotate(180, original.getWidth()/2, original.getHeight()/2);
				} else {
					mm = null;
				}
		        
		        if(mm != null) {
		        	original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), mm, true);
		        }		        
		        
		        int actual = AppSettings.screenHeight; 
		        		        
		        if(adView!=null) {
					LinearLayout ll = (LinearLayout)findViewById(AppSettings.getID("adContainer", Studio.this));
					actual = AppSettings.screenHeight - ll.getHeight();
		        }
		    		  			 	
		        Face face = null;
		        // Face detection can take a while, so the progress text is changed to the
		        // process_face message first.
		        if(useFaceDetection && !isLowMemory) {
		        	publishProgress(getResources().getString(AppSettings.getIDString("process_face", Studio.this)));
		    		face = detectFace();
		        }
    		
		    		    		
	
		    	// Offsets that would centre the picture in the visible area; e.g. a 480 px wide
		    	// picture on a 720 px screen gives midw = 120.
		    	final int midw = AppSettings.screenWidth/2 - original.getWidth()/2; 
		    	final int midh = actual/2 - original.getHeight()/2;
		    	
		    	    	
		    	// View changes are sent to the UI thread, since this method runs on the AsyncTask
		    	// worker.
		    	runOnUiThread(new Runnable() {
		    		public void run() {	
			        	mStudioImage.reset();
		    		}
		    	});
		    	
			    if(face == null) {
			    	runOnUiThread(new Runnable() {
			    		public void run() {		    					    	
					    	mStudioImage.pan(-midw, -midh);
			    		}
			    	});
					} else {
			    		// The zoom makes the distance between the eyes equal to twice the hole
			    		// width times editZoomLevel, e.g. a 100 px hole and 50 px between the eyes
			    		// give z = 4.
			    		float l = currentRect.width()*2*editZoomLevel;
			    				    					    
			    		final PointF midpoint = new PointF();
			    		face.getMidPoint(midpoint);
			                    		
			    		final float z = l/face.eyesDistance();
			    		final int aa = actual;
			    				                    		
					    	runOnUiThread(new Runnable() {
					    		public void run() {		    					    	
			                    	mStudioImage.zoomlefttop(z);
			
			        		        // After zooming, the face midpoint is panned to the centre of
			        		        // the visible area.
			        		        mStudioImage.pan(midpoint.x*z-AppSettings.screenWidth/2, midpoint.y*z-aa/2);
					    		}
					    	});								    					

					}	
										
			    // The snapshot file is no longer needed once the picture has been decoded into
			    // original.
			    if(isSnap && snapFile != null) {
			    	snapFile.delete();
			    }						
			} catch (NullPointerException e) {
				return false;
			}											
    		return true;			    	
    	}

    	@Override 
    	protected void onPostExecute(Boolean result) {
    		super.onPostExecute(result);
    		if(result) {
    			goEditMode();
    		} else {
    			hideLoading();
    		}
    		preventBack = false;
    	}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress[0]);
			if(progressText!=null) {
				progressText.setText(progress[0]);
			}						
		}	
    }    

    /**
     * Same placement as ProcessImageResult for a bitmap that arrives in memory from FbScreen or
     * ImageSearch, so there is no orientation step and no snapshot file to delete.
     */
    private class ProcessImageBitmap extends AsyncTask<String, String, Boolean> {
		
    	@Override
    	protected Boolean doInBackground(String... args) {
    		if(mStudioImage == null) {
    			return false;
    		}
			try {
		        
		        int actual = AppSettings.screenHeight; 
		        		        
		        if(adView!=null) {
					LinearLayout ll = (LinearLayout)findViewById(AppSettings.getID("adContainer", Studio.this));
					actual = AppSettings.screenHeight - ll.getHeight();
		        }
		    		  			 	
		        Face face = null;
		        if(useFaceDetection && !isLowMemory) {
		        	publishProgress(getResources().getString(AppSettings.getIDString("process_face", Studio.this)));
		    		face = detectFace();
		        }
		    		    		
	
		    	final int midw = AppSettings.screenWidth/2 - original.getWidth()/2; 
		    	final int midh = actual/2 - original.getHeight()/2;

		    	    	
		    	runOnUiThread(new Runnable() {
		    		public void run() {	
			        	mStudioImage.reset();
		    		}
		    	});
		    	
			    if(face == null) {
			    	runOnUiThread(new Runnable() {
			    		public void run() {		    					    	
					    	mStudioImage.pan(-midw, -midh);
			    		}
			    	});
					} else {
			    		float l = currentRect.width()*2*editZoomLevel;
			    				    					    
			    		final PointF midpoint = new PointF();
			    		face.getMidPoint(midpoint);
			                    		
			    		final float z = l/face.eyesDistance();
			    		final int aa = actual;
			    				                    		
					    	runOnUiThread(new Runnable() {
					    		public void run() {		    					    	
			                    	mStudioImage.zoomlefttop(z);
			        		        mStudioImage.pan(midpoint.x*z-AppSettings.screenWidth/2, midpoint.y*z-aa/2);
			        		        
					    		}
					    	});								    					

					}								
			} catch (NullPointerException e) {
				return false;
			}											
    		return true;			    	
    	}

    	@Override 
    	protected void onPostExecute(Boolean result) {
    		super.onPostExecute(result);
    		if(result) {
    			goEditMode();
    		} else {
    			hideLoading();
    		}
    		preventBack = false;
    	}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress[0]);
			if(progressText!=null) {
				progressText.setText(progress[0]);
			}						
		}	
    }  

	/**
	 * Callback handed to FbScreen; the picked bitmap goes through the same path as an image search
	 * result.
	 */
	private FbScreen.OnFBListener onFBListener = new FbScreen.OnFBListener() {
		public void onPhotoSelected(Bitmap photo) {
			setPhotoFromFB(photo);
		}
	};
	
	/**
	 * Null and recycled bitmaps are ignored; otherwise the bitmap becomes original and is placed
	 * in the background with back disabled.
	 */
	private void setPhotoFromFB(Bitmap photo) {
		if(photo!=null) {
			if(!photo.isRecycled()) {
				goLoading();
				preventBack = true;
				original = photo;
							    		
				System.gc();
				new ProcessImageBitmap().execute("");
					
			}
		}
	}
    
    @Override
    public void onBackPressed() {
    	if(!preventBack) {
        	finish();
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        Uri photoURI = null;
        
        // Cancelled or failed results are ignored; a success shows the wait panel, blocks back and
        // resolves a file path or content URI for the picture.
        if(resultCode == RESULT_OK) {
	    	
	    	goLoading();
	    	
	    	preventBack = true;
		    
		    isSnap = false;
		    switch(requestCode) { 
		    	 case PICK_PHOTO:
		            if(intent!=null && intent.getData()!=null)
		            {
		            	photoURI = intent.getData();
		            } else {
		            	isSnap = true;
		            	photoURI = Uri.fromFile(snapFile);
		            }
		    	 	break;
		    	 case TAKE_PHOTO:
		            if(intent!=null && intent.getData()!=null)
		            {
		            	photoURI = intent.getData();
		            } else {
		            	isSnap = true;
		            	photoURI = Uri.fromFile(snapFile);
		            }		    		 
		    		 break;
		    }
			
		    String real;
		    if(isSnap) {
		    	real = snapFile.getAbsolutePath();
		    } else {
		    	        	
	        	// file URIs give their path directly; other URIs are turned into a file path by
	        	// MiscUtils.getRealPathFromURI.
	        	if (photoURI != null && (photoURI.toString().contains("file://") || photoURI.getScheme().contains("file") )) {
	        		real= photoURI.getPath();
	        	} else {
	        		real = MiscUtils.getRealPathFromURI(photoURI, this);
	        	}
		    }
	        	        	
		    BitmapFactory.Options opts = new BitmapFactory.Options();
		    
		    // When a content URI with this prefix has no file path, the stream is opened twice:
		    // once for MiscUtils to pick a sample size against the screen width, and once to
		    // decode with it.
		    if(real==null && photoURI.toString().startsWith ("content://com.google.android.apps.photos.content")) {
		    	InputStream is;
		    	try {
		        	is = getContentResolver().openInputStream(photoURI);
		        	opts.inSampleSize=MiscUtils.loadPrescaledBitmapSize(is,AppSettings.screenWidth);
		        	is.close();
		        	is = getContentResolver().openInputStream(photoURI);
		        	original = BitmapFactory.decodeStream(is, null, opts);
		        	is.close();
		   		} catch (Exception e) { 
		   			e.printStackTrace();
		   		}	    		
		    } else {		    	
		    	opts.inSampleSize=MiscUtils.loadPrescaledBitmapSize(real,AppSettings.screenWidth);
		    	original = BitmapFactory.decodeFile(real, opts);  
		    }
		    		    	  		    	
		    try {
		    	// A picture that cannot be decoded sends the user back to choosing a source;
		    	// otherwise placement runs in the background with the path used for the
		    	// orientation lookup.
		    	if(original == null) {
		    		hideLoadingFail();
		        	preventBack = false;
		    	} else {
		    		new ProcessImageResult().execute(real);
		    	}
		    } catch (Exception e) {
        		hideLoadingFail();
	        	preventBack = false;
        	}
	  }
    }    

	/**
	 * Scans every mask pixel for pure black and keeps the smallest and largest x and y found as
	 * the hole's bounding box; if no black pixel is found, all four sides stay -1.
	 */
	private void setMaskHoleRect() {
		if(mask != null) {
			currentRect = new Rect();
			
			int xleft = -1;
			int xright = -1;
			int ytop = -1;
			int ybottom = -1;
					
			int xmax = mask.getWidth();
			int ymax = mask.getHeight();	
			for(int x=xmax;--x >= 0;)
				for(int y=ymax;--y >= 0;) {
					if(mask.getPixel(x, y) == Color.BLACK) {
						if(xleft == -1) {
							xleft = x;
						} else {
							if(xleft > x) {
								xleft = x;
							}
						}
						
						if(xright == -1) {
							xright = x;
						} else {
							if(xright < x) {
								xright = x;
							}
						}					

						if(ytop == -1) {
							ytop = y;
						} else {
							if(ytop > y) {
								ytop = y;
							}
						}	
						
						if(ybottom == -1) {
							ybottom = y;
						} else {
							if(ybottom < y) {
								ybottom = y;
							}
						}						
					}
				}
			currentRect.left = xleft;
			currentRect.right = xright;
			currentRect.top = ytop;
			currentRect.bottom = ybottom;
										
				  	
		    // shift each pixel left by 8 bits so its blue channel becomes the alpha used for masking
		    int width = mask.getWidth(), height = mask.getHeight();
		    int[] pixels = new int[width];
		    for (int y=height; --y>=0; )
		    {
		        mask.getPixels(pixels, 0, width, 0, y, width, 1);
		        // After the shift the old red byte sits in the alpha byte and the old alpha is
		        // gone, so black hole pixels get alpha 0 and white pixels get alpha 255.
		        for (int a=width; --a>=0; )
		            pixels[a] = pixels[a] << 8;
		        mask.setPixels(pixels, 0, width, 0, y, width, 1);

		        
		    }
		}				
	}
	
	/**
	 * DST_IN keeps base only where the mask is opaque, so the hole area of base becomes
	 * transparent; it does nothing if either bitmap is missing or recycled.
	 */
	private void maskit() {
		
		if(base != null && !base.isRecycled()) {
			if(mask != null && !mask.isRecycled()) {
				Canvas c = new Canvas(base);
				Paint alphaP = new Paint();
				alphaP.setAntiAlias(true);
				alphaP.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));			
				c.drawBitmap(mask, 0, 0, alphaP);
			}
		}		
    }
    
	
	private void applyPic() {
		// The bounding box must come before maskit, since maskit uses the mask after
		// setMaskHoleRect has moved its colours into alpha.
		setMaskHoleRect();
	  	maskit();
		if(photo.nickName != null) {
		    runOnUiThread(new Runnable() {
		    	public void run() {
                	Toast toast = Toast.makeText( 
			    					getApplicationContext(), 
			    					getResources().getString(AppSettings.getIDString("scenario_by", Studio.this)) + " "+ photo.nickName, 
			    					Toast.LENGTH_LONG);
			    			toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0 , 0);
			    			toast.show();
		    	}
			});	
		}
	}
	
    /**
     * On a worker thread, loads base for the first hole and the mask for the current hole, cuts
     * the hole, saves the result as "tempbase" for merge and shows the source choice. A missing or
     * unreadable file removes the scenario from the database and starts goLoadPic again, which
     * downloads it.
     */
    public  void setScenarioFromCache() {   	
    	preventBack = true;
		new Thread(new Runnable() {
			public void run() {		
		    	// The base is read from disk only for the first hole; later holes keep working on
		    	// the base that merge has filled.
		    	if(current_hole == 1) {
		    		File file;
		    		if (AppSettings.externalDataRoot != null) {
		    			file = new File(AppSettings.externalDataRoot, photo.id);
		    		} else {
		    			file = new File(AppSettings.internalDataRoot, photo.id);
		    		}   
		    		if(file!=null && file.exists()) {
	
		    			BitmapFactory.Options opt = new BitmapFactory.Options();
		    			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    			base = BitmapFactory.decodeFile(file.getPath(), opt);
	        			// base must be mutable because maskit and merge draw into it with a
	        			// Canvas; if it is still immutable, a mutable copy is made.
	        			base = MiscUtils.convertToMutable(base, getFilesDir());
	        					    						    										
		    			if(base == null) {
		    				AppSettings.db.deleteScenario(photo.id);
		    				goLoadPic();
		    				return;
		    			} else {
		    				if (!base.isMutable()) {
		    		    		base = base.copy(base.getConfig(), true);
		    		    	}
		    				
		    				if (base == null) {
		    					AppSettings.db.deleteScenario(photo.id);
	    			    		goLoadPic();
	    			    		return;
	    					}							
		    							    						    									
		    				System.gc();
		    			}
		    		} else {
		    			AppSettings.db.deleteScenario(photo.id);
		    			goLoadPic();
		    			return;
		        		
		        	}  			
		    	}
		    	
		    	File file;
		    	if (AppSettings.externalDataRoot != null) {
		    		file = new File(AppSettings.externalDataRoot, photo.id+"_"+current_hole);
		    	} else {
		    		file = new File(AppSettings.internalDataRoot, photo.id+"_"+current_hole);
		    	}   

		    	if(file!=null && file.exists()) {

					// From API 11 the decoder is asked for a mutable mask directly; below that the
					// decoded mask is made mutable afterwards.
					if(Build.VERSION.SDK_INT >= 11) {
	
		    			BitmapFactory.Options opt = new BitmapFactory.Options();
		    			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    			opt.inMutable = true;		    			
		    			mask = BitmapFactory.decodeFile(file.getPath(), opt);
		    			
		    			if (mask != null && !mask.isMutable()) {
		    		    		mask = MiscUtils.convertToMutable(mask, getFilesDir());
		    		    	}							    						    									
	
					} else {
		    			BitmapFactory.Options opt = new BitmapFactory.Options();
		    			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    			mask = BitmapFactory.decodeFile(file.getPath(), opt);
		    			
		    			mask = MiscUtils.convertToMutable(mask, getFilesDir());
						    							
    					if (mask != null && !mask.isMutable()) {
    						mask = mask.copy(mask.getConfig(), true);
    					}								
					}
					
						
					applyPic();
					// The mask is no longer needed once the hole is cut and currentRect is set.
					mask = null;
					
			    	File cache = getFilesDir();
				    
				
					// merge draws this saved copy, hole included, over the placed photo.
					MiscUtils.saveTempImageFile(new File(cache, "tempbase"), base);

					
					runOnUiThread(new Runnable() {
						public void run() {
							// On the last hole the next button shows the done image, because
							// goNext will then produce the final picture.
							if(current_hole == photo.holes) {
			    				btNext.setImageDrawable(getResources().getDrawable(AppSettings.getIDDrawable("edit_done", Studio.this)));
							} else {
								btNext.setImageDrawable(getResources().getDrawable(AppSettings.getIDDrawable("bt_next", Studio.this)));
							}							
				    		preview.setVisibility(View.VISIBLE);
				    		preview.setImageBitmap(base);
				    		mZoomViewBase.setImageBitmap(base);
				    		panelSources.setVisibility(View.VISIBLE); 
				    		loadingPanel.setVisibility(View.GONE);
						}
					});
	
		    		Scenario sen = AppSettings.db.getScenario(photo.id);
		    		
		    		if(sen != null) {
						// Records the use in the database: last access as seconds since the epoch
						// and one more use.
						long now = (new Date().getTime()/1000);
					    sen.timeAccess = (int) now;
					    sen.countUse = sen.countUse + 1;
					    AppSettings.db.updateScenario(sen);
		    		}					
					preventBack = false;
		    	} else {
		    		AppSettings.db.deleteScenario(photo.id);
		    		goLoadPic();
		        } 		
			}
		}).start();    	
    }    
    

	@Override
	public void onImageSearchItemSelected(final Bitmap picture) {
		runOnUiThread(new Runnable() {
	    	public void run() {
	    		setPhotoFromFB(picture);
	    	}
		});
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openLibrary();
				}
				return;
			}

			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveImage();
				}
				return;
			}
			case MY_PERMISSIONS_REQUEST_ACCESS_CAMERA: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openCamera();
				}
				return;
			}

		}
	}
	

	/**
	 * Downloads one scenario file into the external data root, or the internal one when no
	 * external root is set, and reports progress as this file's share of the overall percentage.
	 */
	private class DownloadScenario extends AsyncTask<DownloadPhoto, Integer, Boolean> {
    	/**
    	 * Set from the request in doInBackground and read in onProgressUpdate to pick this file's
    	 * slot in loadingPercent.
    	 */
    	private int position;
    	
    	@Override
    	protected Boolean doInBackground(DownloadPhoto... args) {
    	        int count;
    	        InputStream input = null;
    	        FileOutputStream output = null;
    	        
    	        try {
	    	        URL url = new URL(args[0].url);
	    	        position = args[0].position;
	    	        
	    	        URLConnection connection = url.openConnection();
	    	        connection.connect();
	    	        int fileLength = connection.getContentLength();
	
	    	        input = new BufferedInputStream(connection.getInputStream());
	    	        File file;

					if (AppSettings.externalDataRoot != null) {
						file = new File(AppSettings.externalDataRoot, args[0].filename);
					} else {
						file = new File(AppSettings.internalDataRoot, args[0].filename);
					}            
					output = new FileOutputStream(file);
	    	        byte data[] = new byte[1024];
	    	
	    	        int total = 0;
	    	
	    	        while ((count = input.read(data)) != -1) {
	    	                total += count;
	    	                // Example: with a 33 percent share and 25,000 of 50,000 bytes read,
	    	                // this reports 33*25000/50000 = 16.
	    	                publishProgress(loadingFilePercent * total / fileLength);
	    	                output.write(data, 0, count);
	    	        }
	    	
	    	        output.flush();
	    	        output.close();
	    	        input.close();
	                // Returns true once the whole file is written; any exception returns false,
	                // and the finally block closes whichever streams were opened.
	                return true;
    	        } catch (Exception e) {
                	return false;
                	} finally {
    	        	try {
    	        		if (output != null) output.close();
    	        		if (input != null) input.close();
    	        	} catch (IOException e) {
    	        	}
    	        }
    	}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
				// loaded counts completed downloads here on the UI thread, so only the last one
				// to arrive sees them all: then the scenario is recorded in the database and
				// loading starts from the first hole.
				if(result) loaded++;
				if(result && loaded == photo.holes+1) {

					Scenario sen = new Scenario();
					sen.countUse = 0;
					long now = (new Date().getTime()/1000);
					sen.timeCreate = (int) now;
					// The format letter records whether the scenario is the HD kind, "H", or the
					// normal kind, "N".
					if(photo.isHD)
						sen.format = "H";
					else
						sen.format = "N";
					sen.nickname = photo.nickName;
					sen.numHoles = photo.holes;
					sen.scenarioId = photo.id;
					AppSettings.db.addScenario(sen);					
					
					current_hole = 1;
					setScenarioFromCache();
                }
		}
		
        @Override
        protected void onProgressUpdate(Integer... progress) {
            	super.onProgressUpdate(progress);
            	if(progressText!=null) {
					// Stores this file's percentage and shows the sum over all files in the
					// downloading_scenario text.
					loadingPercent[position] = progress[0];
					int tot = 0;
					for(int aLoadingPercent : loadingPercent) {
						tot += aLoadingPercent;
					}
					String result = String.format(getString(AppSettings.getIDString("downloading_scenario", Studio.this)), tot);
					progressText.setText(result);
					progressText.invalidate();
            	}					
		}
    }        
}
