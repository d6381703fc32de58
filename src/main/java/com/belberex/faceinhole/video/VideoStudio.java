/*
 * Lets the user place a face photo into a template video scene and renders the result as an MP4.
 * onCreate loads the scene image, the mask and the paths for the Video passed in the intent. A
 * photo then arrives from the gallery, camera, image search or FbScreen, and is shown in a
 * TouchImage over the scene where it can be moved, zoomed, rotated, flipped and colour-adjusted.
 * goNext runs merge, which cuts a masked face bitmap out of the composed scene; goCreateVideo then
 * renders the frames listed in coords.json on a worker thread and joins them with the scene's
 * audio through a bundled ffmpeg binary. goShareVideo plays the preview and offers save, email,
 * share and posting, while the shared isProcess flag blocks the back button during loading and
 * rendering.
 */
package com.belberex.faceinhole.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.belberex.faceinhole.AppSettings;
import com.belberex.faceinhole.model.Video;
import com.belberex.faceinhole.utils.MiscUtils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.MoPubView.BannerAdListener;
import com.zenrodor.BitmapImageInfo;
import com.zenrodor.BitmapImageInfo.Orientation;
import com.zenrodor.MyLog;
import com.zenrodor.TouchImage.TouchImage;
import com.belberex.faceinhole.FbScreen;
import com.belberex.faceinhole.FbScreen.OnFBListener;
import com.zenrodor.imagesearch.ImageSearch;
import com.zenrodor.imagesearch.ImageSearchListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements ImageSearchListener so that ImageSearch can hand a chosen picture back through
 * onImageSearchItemSelected; the search button stores this activity in the static
 * ImageSearch.listener before launching it.
 */
public class VideoStudio extends FragmentActivity implements ImageSearchListener {

  /**
   * Overlay holding the curtains, progress bar and status text, made visible while the video is
   * rendered.
   */
  private FrameLayout panelCurtains;
  private FrameLayout studioFrame;
  private FrameLayout tools;
  private LinearLayout toolsMulti;
  /**
   * Sized in goCreateVideo to the scene's on-screen size, so the curtains cover exactly the scene
   * area.
   */
  private LinearLayout subPanelCurtains;
  
  /**
   * Scene bitmap from facescenario.png, made mutable because Canvas only draws into mutable
   * bitmaps. merge paints the positioned photo onto it, and the render thread then reuses it as
   * the drawing surface for every output frame, overwriting its pixels each time.
   */
  private Bitmap base;
  /**
   * Masked face cut out of base by merge and sized to facecoords entries 4 and 5; each frame draws
   * a scaled copy of it.
   */
  private Bitmap face;
  /**
   * Mutable ARGB_8888 copy of facemask.png, because merge may rewrite its pixels with setPixels;
   * merge recycles it when done.
   */
  private Bitmap mask;
  /**
   * Directory under getFilesDir that receives the rendered JPEG frames; it is emptied in onCreate
   * and again in onDestroy.
   */
  private File workRoot;
  /**
   * Folder of the selected video's assets: facescenario.png, facemask.png, optional facehair.png,
   * coords.json, audio.mp3 and the Frames and TopLayer subfolders.
   */
  private File videoRoot;
  /**
   * MP4 written by ffmpeg. Its name carries only the day, so a render on the same day reuses the
   * name, which is why onCreate deletes any existing file first.
   */
  private File previewFile;
  /**
   * The user's photo as loaded and rotated; goNext recycles it after merge has drawn it into base.
   */
  private Bitmap original;

  /**
   * Screen density set in onCreate; the tool tips multiply 55 by it to place their toast that many
   * dp below the top.
   */
  public static float sScale;
  private Video video;
  /**
   * Request codes that let onActivityResult tell a gallery pick from a camera shot.
   */
  private static final int PICK_PHOTO = 257;
  private static final int TAKE_PHOTO = 258;

  private AdLayout adAmazonView;
  /**
   * Created and acquired by the render thread, not in onCreate.
   */
  protected PowerManager.WakeLock mWakeLock;
  private InterstitialAd interstitialAd;
  /**
   * Hidden file in the external storage root, passed as EXTRA_OUTPUT to the camera and pickers.
   * onActivityResult reads it when no URI comes back and deletes it after loading.
   */
  private File snapFile;
  private com.amazon.device.ads.InterstitialAd interstitialAdAmazon;

  /**
   * Plays previewFile from a file descriptor once rendering has finished.
   */
  private MyVideoView videoView;
  /**
   * Play button laid over the preview; it is shown again when playback completes or the activity
   * pauses.
   */
  private ImageView btPreviewVideo;
  private FileInputStream previewFileInputStream;

  private ProgressBar progress;
  private ImageView curtainLeft;
  private ImageView curtainRight;

  /**
   * Collects every line ffmpeg writes to stderr, each followed by <br>; goCreateVideo replaces it
   * with a fresh buffer before and after each render.
   */
  private StringBuffer videoError = new StringBuffer(100);
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    // The wake lock is created by the video worker, so it is null if no video was started, and
    // the worker releases it when the video is done.
    if (mWakeLock != null && mWakeLock.isHeld())
      mWakeLock.release();

    // The preview's stream stays open while the video view plays from its descriptor.
    if (previewFileInputStream != null) {
      try {
        previewFileInputStream.close();
      } catch (IOException e) {
      }
    }
    
    if (moPubView != null)
      moPubView.destroy();
    if (adView != null)
      adView.destroy();
    if (adAmazonView != null)
      adAmazonView.destroy();
    
    // Removes the rendered frame JPEGs left in workRoot.
    MiscUtils.deleteFiles(workRoot.getAbsolutePath());
    
    // Clears the static back-reference that onCreate stores in AppSettings.
    AppSettings.videoStudio = null;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pausing stops the preview, and the play button is shown so the user can restart it, since
    // its click calls start again.
    videoView.pause();
    panelCurtains.invalidate();
    btPreviewVideo.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onResume() {
    super.onResume();
    panelCurtains.invalidate();
  }

  @Override
  public void onBackPressed() {
    // Back is ignored while isProcess is set, that is while a picked photo is being loaded or the
    // video is being rendered, so the activity isn't finished under the worker thread.
    if (!isProcess) {
      finish();
    }
  }

  private ImageView btLib;
  private ImageView btCam;
  private ImageView btSearch;
  private ImageView btFb;

  private ImageView btZoom;
  private ImageView btRotate;
  private ImageView btPan;
  private ImageView btClassic;
  private ImageView btMulti;

  private ImageView btBright;
  private ImageView btContrast;
  private ImageView btSaturation;
  private ImageView btHue;
  private ImageView btFlip;

  private SeekBar seekBar;
  private TouchImage mStudioImage;
  private TouchImage mZoomViewBase;
  private LinearLayout panelSources;
  private LinearLayout panelDest;
  private FrameLayout panelEditsBottom;
  private FrameLayout panelEditsTop;
  private ImageView btSave;
  private ImageView btEmail;
  private ImageView btAnother;
  private ImageView btFacebook;
  private ImageView btShare;

  private ImageView btReset;
  private ImageView btPrev;
  private ImageView btNext;
  private TextView adjustTitle;
  private final int ADJUST_BRIGHTNESS = 1;
  private final int ADJUST_CONTRAST = 2;
  private final int ADJUST_SATURATION = 3;
  private final int ADJUST_HUE = 4;

  // AdMob
  private AdView adView;
  private LinearLayout AdContainerFrame;

  // MoPub
  private MoPubView moPubView;

  
  //**************** Complete Listener *********************************
  private OnFBListener onFBListener = new OnFBListener() {

    @Override
    public void onPhotoSelected(Bitmap photo) {
      setPhotoFromFB(photo);
    }
  };

  /**
   * Set while a filter button moves the seek bar by code. setProgress calls onProgressChanged
   * synchronously, and this flag keeps that call from running setFromSeek again.
   */
  private boolean ignoreSeek = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppSettings.videoStudio = this;
    // Layouts, view ids, strings, drawables and animations are all looked up by name through
    // AppSettings rather than through generated resource constants.
    setContentView(AppSettings.getIDLayout("videostudio", this));
    snapFile = new File(Environment.getExternalStorageDirectory(), ".newsnap.jpg");

    sScale = getResources().getDisplayMetrics().density;

    progress = (ProgressBar) findViewById(AppSettings.getID("progress", this));
    curtainLeft = (ImageView) findViewById(AppSettings.getID("curtain_left", this));
    curtainRight = (ImageView) findViewById(AppSettings.getID("curtain_right", this));

    videoView = (MyVideoView) findViewById(AppSettings.getID("videoview", this));
    btPreviewVideo = (ImageView) findViewById(AppSettings.getID("bt_preview", this));
    // Restarts the preview from the play button and hides the button while the video plays.
    btPreviewVideo.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        videoView.requestFocus();
        videoView.start();
        btPreviewVideo.setVisibility(View.GONE);
      }
    });

    btLib = (ImageView) findViewById(AppSettings.getID("source_lib", this));
    btCam = (ImageView) findViewById(AppSettings.getID("source_cam", this));
    btFb = (ImageView) findViewById(AppSettings.getID("source_fb", this));
    btSearch = (ImageView) findViewById(AppSettings.getID("source_search", this));
    btFb.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        AppSettings.sendAnalyticsEvent(VideoStudio.this, "_sourceTrack", "ChooseSourceVideo", "Facebook");
        Bundle bu = new Bundle();
        bu.putString("op", "get");
        // The listener is stored statically on FbScreen before launch, and it delivers the chosen
        // photo back through setPhotoFromFB.
        FbScreen.setFBListener(onFBListener);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, VideoStudio.this, FbScreen.class);
        intent.putExtras(bu);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
    });

    btLib.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        AppSettings.sendAnalyticsEvent(VideoStudio.this, "_sourceTrack", "ChooseSourceVideo", "Library");
        Intent intent;
        // Below API 19 a generic content picker is used, and from 19 the gallery pick. Both pass
        // the snap file as EXTRA_OUTPUT for pickers that write a file instead of returning a URI.
        if (Build.VERSION.SDK_INT < 19) {
          intent = new Intent();
          intent.setType("image/*");
          intent.setAction(Intent.ACTION_GET_CONTENT);
          snapFile = new File(Environment.getExternalStorageDirectory(), ".newsnap.jpg");
          Uri mImageCaptureUri = Uri.fromFile(snapFile);
          intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else {
          intent = new Intent(Intent.ACTION_PICK, Images.Media.EXTERNAL_CONTENT_URI);
          intent.setType("image/*");
          snapFile = new File(Environment.getExternalStorageDirectory(), ".newsnap.jpg");
          Uri mImageCaptureUri = Uri.fromFile(snapFile);
          intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // If no installed app handles the intent, the exception is swallowed and the click does
        // nothing.
        try {
          startActivityForResult(intent, PICK_PHOTO);
        } catch (ActivityNotFoundException e) {
        }
      }
    });

    btCam.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        AppSettings.sendAnalyticsEvent(VideoStudio.this, "_sourceTrack", "ChooseSourceVideo", "Camera");
        Intent intent = new Intent();
        // The camera is asked to write the shot into snapFile; onActivityResult falls back to that
        // file when the result carries no URI.
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        snapFile = new File(Environment.getExternalStorageDirectory(), ".newsnap.jpg");
        Uri mImageCaptureUri = Uri.fromFile(snapFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
          startActivityForResult(intent, TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
        }
      }
    });

    btSearch.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        AppSettings.sendAnalyticsEvent(VideoStudio.this, "_sourceTrack", "ChooseSourceVideo", "ImageSearch");
        // The static listener has to be in place before ImageSearch starts, because the picked
        // picture comes back through onImageSearchItemSelected.
        ImageSearch.listener = VideoStudio.this;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, VideoStudio.this, ImageSearch.class));
      }
    });

    btZoom = (ImageView) findViewById(AppSettings.getID("zoom", this));
    btPan = (ImageView) findViewById(AppSettings.getID("pan", this));
    btRotate = (ImageView) findViewById(AppSettings.getID("rotate", this));

    tools = (FrameLayout) findViewById(AppSettings.getID("tools", this));
    toolsMulti = (LinearLayout) findViewById(AppSettings.getID("toolsMulti", this));
    btClassic = (ImageView) findViewById(AppSettings.getID("uni", this));
    btMulti = (ImageView) findViewById(AppSettings.getID("multi", this));

    btClassic.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        // Switches the photo to single-touch editing; setTools then shows the matching tool bar
        // and saves the mode for the next session.
        mStudioImage.setMode(TouchImage.MODE_UNITOUCH);
        setTools();
      }
    });

    btMulti.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        // Switches to multi-touch editing, where gestures replace the zoom, pan and rotate
        // buttons, so setTools hides those buttons.
        mStudioImage.setMode(TouchImage.MODE_MULTITOUCH);
        setTools();
      }
    });

    panelSources = (LinearLayout) findViewById(AppSettings.getID("panel_sources", this));
    panelDest = (LinearLayout) findViewById(AppSettings.getID("panel_destinations", this));
    panelEditsBottom = (FrameLayout) findViewById(AppSettings.getID("panel_edits_bottom", this));
    panelEditsTop = (FrameLayout) findViewById(AppSettings.getID("panel_edits_top", this));
    panelCurtains = (FrameLayout) findViewById(AppSettings.getID("panel_curtains", this));
    subPanelCurtains = (LinearLayout) findViewById(AppSettings.getID("sub_panel_curtains", this));

    btPrev = (ImageView) findViewById(AppSettings.getID("prevStep", this));
    btNext = (ImageView) findViewById(AppSettings.getID("nextStep", this));

    btBright = (ImageView) findViewById(AppSettings.getID("bright", this));
    btContrast = (ImageView) findViewById(AppSettings.getID("contrast", this));
    btSaturation = (ImageView) findViewById(AppSettings.getID("saturation", this));
    btHue = (ImageView) findViewById(AppSettings.getID("hue", this));
    btFlip = (ImageView) findViewById(AppSettings.getID("flip", this));
    btReset = (ImageView) findViewById(AppSettings.getID("reset", this));
    adjustTitle = (TextView) findViewById(AppSettings.getID("adjust_title", this));

    btSave = (ImageView) findViewById(AppSettings.getID("save", this));
    btEmail = (ImageView) findViewById(AppSettings.getID("email", this));
    btAnother = (ImageView) findViewById(AppSettings.getID("another", this));
    btFacebook = (ImageView) findViewById(AppSettings.getID("facebook", this));
    btShare = (ImageView) findViewById(AppSettings.getID("share", this));

    // Each of the three tool buttons shows its tip, highlights itself with edit_on, dims the other
    // two with edit_off and sets the TouchImage tool, so exactly one tool looks active at a time.
    btZoom.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(AppSettings.getIDString("tip_zoom", VideoStudio.this)), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (55 * sScale));
        toast.show();
        btZoom.setBackgroundResource(AppSettings.getIDDrawable("edit_on", VideoStudio.this));
        btRotate.setBackgroundResource(AppSettings.getIDDrawable("edit_off", VideoStudio.this));
        btPan.setBackgroundResource(AppSettings.getIDDrawable("edit_off", VideoStudio.this));
        mStudioImage.setTool(TouchImage.TOOL_ZOOM);
      }
    });
    btPan.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(AppSettings.getIDString("tip_pan", VideoStudio.this)), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (55 * sScale));
        toast.show();
        btZoom.setBackgroundResource(AppSettings.getIDDrawable("edit_off", VideoStudio.this));
        btRotate.setBackgroundResource(AppSettings.getIDDrawable("edit_off", VideoStudio.this));
        btPan.setBackgroundResource(AppSettings.getIDDrawable("edit_on", VideoStudio.this));
        mStudioImage.setTool(TouchImage.TOOL_PAN);
      }
    });
    btRotate.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(AppSettings.getIDString("tip_rotate", VideoStudio.this)), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (55 * sScale));
        toast.show();
        btZoom.setBackgroundResource(AppSettings.getIDDrawable("edit_off", VideoStudio.this));
        btRotate.setBackgroundResource(AppSettings.getIDDrawable("edit_on", VideoStudio.this));
        btPan.setBackgroundResource(AppSettings.getIDDrawable("edit_off", VideoStudio.this));
        mStudioImage.setTool(TouchImage.TOOL_ROTATE);
      }
    });

    // Writes the current base bitmap as a JPEG into a file under AppSettings.externalDataRoot
    // named with an eight-digit day stamp, then offers previewFile to any app that accepts
    // video/mp4 through a chooser.
    btShare.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        AppSettings.sendAnalyticsEvent(VideoStudio.this, "_destTrack", "FinalOptionVideo", "Share");

        CharSequence s = DateFormat.format("yyyyMMdd", new Date());
        File finalRemoteFile = new File(AppSettings.externalDataRoot, "MyFIH_" + s + ".mp4");
        try {
          OutputStream fOut = new FileOutputStream(finalRemoteFile);
          base.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
          fOut.close();
        } catch (Exception e) {
          e.printStackTrace();
        }

        // The intent carries the preview both as its data and as EXTRA_STREAM; setType runs after
        // setData, so the data URI stays set alongside the MIME type.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        Uri screenshotUri = Uri.parse("file://" + previewFile.getAbsolutePath());
        sharingIntent.setData(screenshotUri);
        sharingIntent.setType("video/mp4");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(AppSettings.getIDString("SHARE", VideoStudio.this))));
      }
    });

    btFacebook.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        AppSettings.sendAnalyticsEvent(VideoStudio.this, "_destTrack", "FinalOptionVideo", "Facebook");
        Bundle bu = new Bundle();
        // FbScreen is opened in its post mode with the type video and the preview File passed as a
        // Serializable extra.
        bu.putString("op", "post");
        bu.putString("type", "video");
        bu.putSerializable("file", previewFile);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, VideoStudio.this, FbScreen.class);
        intent.putExtras(bu);
        startActivity(intent);
      }
    });

    adjustTitle.setText(getResources().getText(AppSettings.getIDString("adjust_brightness", this)));
    seekBar = (SeekBar) findViewById(AppSettings.getID("seekbar", this));
    // Runs before the seek bar listener is attached, so it triggers no filter update.
    seekBar.setProgress(currentBrightness);

    btAnother.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        AppSettings.sendAnalyticsEvent(VideoStudio.this, "_destTrack", "FinalOptionVideo", "New");
        // Finishing returns to the previous screen so another video can be chosen.
        finish();
      }
    });

    btEmail.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        AppSettings.sendAnalyticsEvent(VideoStudio.this, "_destTrack", "FinalOptionVideo", "Email");
        // Both a missing mail handler and any other failure while building the intent end in the
        // same email_fail toast.
        try {
          File f = previewFile;
          Intent intent = new Intent(android.content.Intent.ACTION_SEND);
          intent.setType("video/mp4");
          intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(AppSettings.getIDString("email_subject", VideoStudio.this)));
          intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

          try {
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(VideoStudio.this, getResources().getString(AppSettings.getIDString("email_fail", VideoStudio.this)), Toast.LENGTH_SHORT).show();
          }
        } catch (Exception e) {
          Toast.makeText(VideoStudio.this, getResources().getString(AppSettings.getIDString("email_fail", VideoStudio.this)), Toast.LENGTH_SHORT).show();
        }
      }
    });

    btSave.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        AppSettings.sendAnalyticsEvent(VideoStudio.this, "_destTrack", "FinalOptionVideo", "Save");
        // Internal files directory is the default target; it is replaced by a FACEinHOLE folder on
        // external storage when that storage is mounted.
        File cacheDir = getFilesDir();

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
          cacheDir = new File(Environment.getExternalStorageDirectory() + "/FACEinHOLE");
          if (!cacheDir.exists())
            cacheDir.mkdir();
        }

        try {
          // Millisecond timestamp in the name keeps successive saves from overwriting each other.
          File file = new File(cacheDir, "fihvideo" + System.currentTimeMillis() + ".mp4");
          // Internal storage branch: the copy is made readable by all, so that other apps such as
          // the gallery can open it.
          if (!Environment.MEDIA_MOUNTED.equals(state)) {
            if (Build.VERSION.SDK_INT >= 9) {
              file.createNewFile();
              file.setReadable(true, false);

              try (FileOutputStream fOut = new FileOutputStream(file);
                   FileInputStream fInt = new FileInputStream(previewFile)) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = fInt.read(buffer)) != -1) {
                  fOut.write(buffer, 0, len);
                }
              }
            }
            else {
              // File.setReadable only exists from API 9, so older versions create a world-readable
              // file through openFileOutput, which takes its own timestamped name.
              try (FileOutputStream fOut = openFileOutput("fihvideo" + System.currentTimeMillis() + ".mp4", Context.MODE_WORLD_READABLE);
                   FileInputStream fInt = new FileInputStream(previewFile)) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = fInt.read(buffer)) != -1) {
                  fOut.write(buffer, 0, len);
                }
              }
            }

          }
          else {
            // External branch: a plain 1 KB buffered copy of the preview into the FACEinHOLE
            // folder.
            try (FileOutputStream fOut = new FileOutputStream(file);
                 FileInputStream fInt = new FileInputStream(previewFile)) {
              byte[] buffer = new byte[1024];
              int len;
              while ((len = fInt.read(buffer)) != -1) {
                fOut.write(buffer, 0, len);
              }
            }
          }

          // Makes the saved video known to the media store so galleries list it. Below API 8 this
          // is done with a media-mounted broadcast, and from API 8 with MediaScannerConnection,
          // whose callback only logs.
          if (Build.VERSION.SDK_INT < 8) {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(file.getAbsolutePath())));
          }
          else {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[] { file.getAbsolutePath() }, null, new OnScanCompletedListener() {
              @Override
              public void onScanCompleted(String path, Uri uri) {
                MyLog.d("MediaScanner", "Scanned " + path + ":");
                MyLog.d("MediaScanner", "-> uri=" + uri);
              }
            });
          }
          AlertDialog.Builder builder = new AlertDialog.Builder(VideoStudio.this);
          builder.setMessage(getResources().getString(AppSettings.getIDString("video_save_sucess", VideoStudio.this))).setCancelable(false).setPositiveButton(getResources().getString(AppSettings.getIDString("button_ok", VideoStudio.this)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
          // Dialogs are only shown while the activity isn't finishing, because showing a window
          // for a finishing activity can fail.
          if (!isFinishing())
            builder.create().show();
        } catch (Exception e) {
          AlertDialog.Builder builder = new AlertDialog.Builder(VideoStudio.this);
          builder.setMessage(getResources().getString(AppSettings.getIDString("video_save_fail", VideoStudio.this))).setCancelable(false).setPositiveButton(getResources().getString(AppSettings.getIDString("button_ok", VideoStudio.this)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
          if (!isFinishing())
            builder.create().show();
          e.printStackTrace();
        }
      }
    });

    // Both dragging and releasing the bar apply the filter, so the photo updates live as the value
    // changes.
    seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar p_seekBar) {
        if (!ignoreSeek)
          setFromSeek(p_seekBar.getProgress());
      }

      @Override
      public void onStartTrackingTouch(SeekBar p_seekBar) {

      }

      @Override
      public void onProgressChanged(SeekBar p_seekBar, int p_progress, boolean p_fromUser) {
        if (!ignoreSeek)
          setFromSeek(p_seekBar.getProgress());
      }
    });

    // After confirmation, all four adjustments go back to 50, the neutral point. setFromSeek then
    // builds an identity filter: brightness offset 0, contrast factor 1, saturation 1 and a hue
    // angle of 0.
    btReset.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VideoStudio.this);
        builder.setMessage(getResources().getString(AppSettings.getIDString("undo_adjusts", VideoStudio.this))).setCancelable(false).setPositiveButton(getResources().getString(AppSettings.getIDString("button_yes", VideoStudio.this)), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            currentBrightness = 50;
            currentContrast = 50;
            currentSaturation = 50;
            currentHue = 50;
            setFromSeek(50);
          }
        }).setNegativeButton(getResources().getString(AppSettings.getIDString("button_no", VideoStudio.this)), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
        if (!isFinishing())
          builder.create().show();
      }
    });

    // Mirrors the photo horizontally inside the TouchImage.
    btFlip.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        mStudioImage.flipH();
      }
    });

    // Each filter button selects which stored value the seek bar edits. It sets the title and
    // currentAdjust, moves the bar to that value with ignoreSeek raised, and highlights itself
    // with btadjust_on while the other three get edit_off.
    btBright.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        adjustTitle.setText(getResources().getText(AppSettings.getIDString("adjust_brightness", VideoStudio.this)));
        currentAdjust = ADJUST_BRIGHTNESS;
        ignoreSeek = true;
        seekBar.setProgress(currentBrightness);
        ignoreSeek = false;
        btBright.setBackgroundResource(AppSettings.getIDDrawable("btadjust_on", VideoStudio.this));
        btContrast.setBackgroundResource(AppSettings.getIDDrawable("edit_off", VideoStudio.this));
        btSaturation.setBackgroundResource(AppSettings.getIDDrawable("edit_off", VideoStudio.this));
        btHue.setBackgroundResource(AppSettings.getIDDrawable("edit_off", VideoStudio.this));
      }
    });

    btContrast.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        adjustTitle.setText(getResources().getText(AppSettings.getIDString("adjust_contrast", VideoStudio.this)));
        currentAdjust = ADJUST_CONTRAST;
        ignoreSeek = true;
        seekBar.setProgress(currentContrast);
        ignoreSeek = false;
        btBright.setBackgroundResource(AppSettings.getIDDrawable("edit_off", VideoStudio.this));
        btContrast.setBackgroundResource(AppSettings.getIDDrawable("btadjust_on", VideoStudio.this));
        btSaturation.setBackgroundResource(AppSettings.getIDDrawable("edit_off", VideoStudio.this));
        btHue.setBackgroundResource(AppSettings.getIDDrawable("edit_off", VideoStudio.this));
      }
    });

    btSaturation.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        adjustTitle.setText(getResources().getText(AppSettings.getIDString("adjust_saturation", VideoStudio.this)));
        currentAdjust = ADJUST_SATURATION;
        ignoreSeek = true;
        seekBar.setProgress(currentSaturation);
        ignoreSeek = false;
        btBright.setBackgroundResource(AppSettings.getIDDrawable("edit_off", VideoStudio.this));
        btContrast.setBackgroundResource(AppSettings.getIDDrawable("edit_off", VideoStudio.this));
        btSaturation.setBackgroundResource(AppSettings.getIDDrawable("btadjust_on", VideoStudio.this));
        btHue.setBackgroundResource(AppSettings.getIDDrawable("edit_off", VideoStudio.this));
      }
    });

    btHue.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        adjustTitle.setText(getResources().getText(AppSettings.getIDString("adjust_hue", VideoStudio.this)));
        currentAdjust = ADJUST_HUE;
        ignoreSeek = true;
        seekBar.setProgress(currentHue);
        ignoreSeek = false;
        btBright.setBackgroundResource(AppSettings.getIDDrawable("edit_off", VideoStudio.this));
        btContrast.setBackgroundResource(AppSettings.getIDDrawable("edit_off", VideoStudio.this));
        btSaturation.setBackgroundResource(AppSettings.getIDDrawable("edit_off", VideoStudio.this));
        btHue.setBackgroundResource(AppSettings.getIDDrawable("btadjust_on", VideoStudio.this));
      }
    });

    // Next starts the render; there is no way back to editing after it.
    btNext.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        goNext();
      }
    });
    // Going back asks for confirmation first, because finishing discards the photo and all the
    // edits.
    btPrev.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VideoStudio.this);
        builder.setMessage(getResources().getString(AppSettings.getIDString("studio_back_confirm", VideoStudio.this))).setCancelable(false).setPositiveButton(getResources().getString(AppSettings.getIDString("button_yes", VideoStudio.this)), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            finish();
          }
        }).setNegativeButton(getResources().getString(AppSettings.getIDString("button_no", VideoStudio.this)), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
        if (!isFinishing())
          builder.create().show();
      }
    });

    mStudioImage = (TouchImage) findViewById(AppSettings.getID("studio_image", this));
    studioFrame = (FrameLayout) findViewById(AppSettings.getID("studio_frame", this));
    mZoomViewBase = (TouchImage) findViewById(AppSettings.getID("base_pic", this));
    // Only the photo layer is meant to follow touches, so dragging is turned off on the scene
    // view.
    mZoomViewBase.canDrag = false;

    // Restores the touch mode saved by setTools, with multi-touch as the default the first time.
    SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
    int touch;
    // Multi-touch events exist only from API 5. Below that, single touch is forced, and
    // setTools hides both tool bars.
    if (Build.VERSION.SDK_INT >= 5) {
      touch = prefs.getInt("multitouch", TouchImage.MODE_MULTITOUCH);
    }
    else {
      touch = TouchImage.MODE_UNITOUCH;
    }

    mStudioImage.setMode(touch);
    setTools();

    // The Video chosen on the previous screen: its videoid selects the asset folder, facecoords
    // drives merge and its title labels the analytics events.
    video = (Video) getIntent().getExtras().getSerializable("video");

    String state = Environment.getExternalStorageState();
    // With external storage mounted, the assets and the preview live under the app's external
    // files folder, while the frames always go to internal storage.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      videoRoot = new File(Environment.getExternalStorageDirectory(), "Android/data/" + this.getPackageName() + "/files/.faceinhole/video" + video.videoid + "/");

      workRoot = getFilesDir();
      workRoot = new File(workRoot, "workvideo/");

      CharSequence s = DateFormat.format("yyyyMMdd", new Date());
      previewFile = new File(Environment.getExternalStorageDirectory(), "Android/data/" + this.getPackageName() + "/files/MyFIH_" + s + ".mp4");
    }
    else {
      // Without external storage, everything falls back to the internal files directory.
      videoRoot = getFilesDir();
      videoRoot = new File(videoRoot, "video" + video.videoid + "/");

      workRoot = getFilesDir();
      workRoot = new File(workRoot, "workvideo/");

      CharSequence s = DateFormat.format("yyyyMMdd", new Date());
      previewFile = new File(getFilesDir(), "/MyFIH_" + s + ".mp4");
    }

    // Clears frames left over from an earlier render before this one starts.
    if (workRoot.exists())
      MiscUtils.deleteFiles(workRoot.getAbsolutePath());

    // Same-day previews share one name, so an old file is removed to make room for the new render.
    if (previewFile != null && previewFile.exists())
      previewFile.delete();

    // All panels start hidden; only the source panel is shown at the end of onCreate, once the
    // scene is loaded.
    mStudioImage.setVisibility(View.GONE);
    panelSources.setVisibility(View.GONE);
    panelEditsTop.setVisibility(View.GONE);
    panelEditsBottom.setVisibility(View.GONE);
    panelDest.setVisibility(View.GONE);

    // Banner chain: Amazon falls back to MoPub on failure, and MoPub falls back to AdMob; without
    // Amazon services the chain starts at MoPub.
    if (AppSettings.useAds) {
      AdContainerFrame = (LinearLayout) findViewById(AppSettings.getID("adContainer", this));
      if (AppSettings.useAmazonServices)
        launchAmazonAds();
      else
        launchMopubBanner();
    }

    File f = new File(videoRoot.getAbsolutePath(), "facescenario.png");
    base = BitmapFactory.decodeFile(f.getAbsolutePath());
    // Converted to mutable because merge and the render thread both create a Canvas on base.
    base = MiscUtils.convertToMutable(base, getFilesDir());

    mZoomViewBase.setImageBitmap(base);

    // adjust base
    FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) studioFrame.getLayoutParams();
    parms.width = AppSettings.screenWidth;
    parms.height = AppSettings.screenWidth * base.getHeight() / base.getWidth();
    studioFrame.setLayoutParams(parms);

    // Zooms the scene so its width fills the screen, anchored at its top-left corner: 720 / 640
    // gives a zoom of 1.125.
    float zo = (float) AppSettings.screenWidth / (float) base.getWidth();
    mZoomViewBase.zoomlefttop(zo);

    File f1 = new File(videoRoot.getAbsolutePath(), "facemask.png");
    mask = BitmapFactory.decodeFile(f1.getAbsolutePath());
    // Mutable copy, because merge may rewrite the mask pixel by pixel with setPixels.
    mask = mask.copy(Config.ARGB_8888, true);

    // Only the photo source buttons are offered until a photo has been loaded.
    panelSources.setVisibility(View.VISIBLE);
  }

  /**
   * Full-screen Amazon ad that is shown as soon as it loads; if it fails to load, an AdMob
   * interstitial is tried instead.
   */
  private void launchAmazonInterstitial() {
    AdRegistration.registerApp(this);
    AdRegistration.setAppKey(AppSettings.amazonAd);
    interstitialAdAmazon = new com.amazon.device.ads.InterstitialAd(this);
    interstitialAdAmazon.setListener(new AdListener() {
      @Override
      public void onAdLoaded(Ad ad, AdProperties adProperties) {
        // the ad has been loaded successfully
        interstitialAdAmazon.showAd();
      }

      @Override
      public void onAdFailedToLoad(Ad ad, AdError error) {
        launchAdMobInterstitial();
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

    // load an ad creative to be used for your application
    interstitialAdAmazon.loadAd();
  }

  /**
   * AdMob interstitial that shows itself from onAdLoaded; it is the last option for interstitials,
   * so a failure here shows nothing.
   */
  private void launchAdMobInterstitial() {
    interstitialAd = new InterstitialAd(this);
    AdRequest adRequest = new AdRequest.Builder().build();
    interstitialAd.setAdUnitId(AppSettings.adMobInter);
    interstitialAd.loadAd(adRequest);
    interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
        interstitialAd.show();
      }
    });
  }

  /**
   * First banner network when Amazon services are enabled; on failure its listener starts the
   * MoPub banner.
   */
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
   * Last banner in the chain: it clears the container and shows an AdMob smart banner, with no
   * further fallback.
   */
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

  /**
   * MoPub banner; when it fails to load, onBannerFailed swaps in the AdMob banner.
   */
  private void launchMopubBanner() {
    moPubView = new MoPubView(this);
    moPubView.setAdUnitId(AppSettings.mopubBannerUnitId);
    moPubView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    moPubView.setBannerAdListener(new BannerAdListener() {

      @Override
      public void onBannerLoaded(MoPubView banner) {

      }

      @Override
      public void onBannerFailed(MoPubView banner, MoPubErrorCode error) {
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

  /**
   * Shows the tool bar that fits the current touch mode and saves that mode under "multitouch" in
   * the settings prefs. Below API 5 both bars are hidden and nothing is saved, because onCreate
   * forces single touch there.
   */
  private void setTools() {
    if (Build.VERSION.SDK_INT >= 5) {
      SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
      SharedPreferences.Editor edit = prefs.edit();
      if (mStudioImage.getMode() == TouchImage.MODE_MULTITOUCH) {
        tools.setVisibility(View.GONE);
        toolsMulti.setVisibility(View.VISIBLE);
        edit.putInt("multitouch", TouchImage.MODE_MULTITOUCH);
        edit.commit();
      }
      else {
        tools.setVisibility(View.VISIBLE);
        toolsMulti.setVisibility(View.GONE);
        edit.putInt("multitouch", TouchImage.MODE_UNITOUCH);
        edit.commit();
      }
    }
    else {
      tools.setVisibility(View.GONE);
      toolsMulti.setVisibility(View.GONE);
    }
  }

  /**
   * Selected adjustment and the four stored seek values, where 50 is neutral; each keeps its own
   * value, so switching buttons doesn't lose the others.
   */
  private int currentAdjust = ADJUST_BRIGHTNESS;
  private int currentBrightness = 50;
  private int currentContrast = 50;
  private int currentSaturation = 50;
  private int currentHue = 50;

  /**
   * Rebuilds the whole colour filter from the four stored values, not just the one being changed.
   * It does nothing until a photo is loaded, because original is null before that.
   */
  private void setFromSeek(int val) {
    if (original != null && mStudioImage != null) {
      ColorMatrix cm = new ColorMatrix();
      // The value 9999 skips the store and only rebuilds the filter from the current values.
      if (val != 9999) {
        if (currentAdjust == ADJUST_BRIGHTNESS) {
          currentBrightness = val;
        }
        else if (currentAdjust == ADJUST_CONTRAST) {
          currentContrast = val;
        }
        else if (currentAdjust == ADJUST_SATURATION) {
          currentSaturation = val;
        }
        else if (currentAdjust == ADJUST_HUE) {
          currentHue = val;
        }
      }

      // brightness
      float vv = currentContrast;
      // Brightness is an offset added to the R, G and B translate terms in the 0 to 255 colour
      // range, so progress 75 adds 25 to each channel. Contrast scales the colour rows by progress
      // / 50, so 100 doubles them and 25 halves them.
      int finalBrightness = (currentBrightness - 50);
      float finalContrast = (vv / 50);
      // Saturation factor is progress * 2 / 100: 0 turns the photo grey, 50 leaves it unchanged
      // and 100 doubles the saturation.
      cm.setSaturation((currentSaturation * 2) / 100f);
      float[] m = cm.getArray();
      // Contrast multiplies the first three rows, which already carry the saturation, and
      // brightness adds to their last column; the alpha row, entries 15 to 19, is copied unchanged
      // so transparency is kept.
      cm.set(new float[] { m[0] * finalContrast, m[1] * finalContrast, m[2] * finalContrast, m[3] * finalContrast, m[4] * finalContrast + finalBrightness, m[5] * finalContrast, m[6] * finalContrast, m[7] * finalContrast, m[8] * finalContrast, m[9] * finalContrast + finalBrightness,
          m[10] * finalContrast, m[11] * finalContrast, m[12] * finalContrast, m[13] * finalContrast, m[14] * finalContrast + finalBrightness, m[15], m[16], m[17], m[18], m[19] });

      // hue
      float value = (currentHue - 50) * 360 / 100;
      // Hue angle is computed with integer math before the float store: hue 75 gives (25 * 360) /
      // 100 = 90 degrees. It is clamped to plus or minus 180 degrees and then turned into radians.
      value = cleanValue(value, 180f) / 180f * (float) Math.PI;
      float cosVal = (float) Math.cos(value);
      float sinVal = (float) Math.sin(value);
      float lumR = 0.213f;
      float lumG = 0.715f;
      float lumB = 0.072f;
      // Rotates colours around the grey axis using the luminance weights above. At an angle of 0,
      // cos is 1 and sin is 0, so every diagonal entry becomes 1 and the rest 0, which is the
      // identity.
      float[] mat = new float[] { (lumR + (cosVal * (1 - lumR))) + (sinVal * (-lumR)), (lumG + (cosVal * (-lumG))) + (sinVal * (-lumG)), (lumB + (cosVal * (-lumB))) + (sinVal * (1 - lumB)), 0, 0, (lumR + (cosVal * (-lumR))) + (sinVal * 0.143f), (lumG + (cosVal * (1 - lumG))) + (sinVal * 0.140f),
          (lumB + (cosVal * (-lumB))) + (sinVal * -0.283f), 0, 0, (lumR + (cosVal * (-lumR))) + (sinVal * (-(1 - lumR))), (lumG + (cosVal * (-lumG))) + (sinVal * lumG), (lumB + (cosVal * (1 - lumB))) + (sinVal * lumB), 0, 0, 0, 0, 0, 1, 0, 0,
          0, 0, 0, 1 };
      // postConcat makes the hue rotation run after the saturation, contrast and brightness step.
      cm.postConcat(new ColorMatrix(mat));

      // Only the view is filtered; the pixels of original stay as loaded.
      mStudioImage.setColorFilter(new ColorMatrixColorFilter(cm));
    }
  }

  /**
   * Limits a value to the range from -p_limit to p_limit; for example 200 with a limit of 180
   * gives 180.
   */
  protected float cleanValue(float p_val, float p_limit) {
    return Math.min(p_limit, Math.max(-p_limit, p_val));
  }

  /**
   * Switches from choosing a photo to editing it; in multi-touch mode a long tip explains the
   * gestures.
   */
  private void goEditMode() {
    panelSources.setVisibility(View.GONE);
    panelEditsTop.setVisibility(View.VISIBLE);
    panelEditsBottom.setVisibility(View.VISIBLE);
    mStudioImage.setVisibility(View.VISIBLE);
    mZoomViewBase.setVisibility(View.VISIBLE);

    if (mStudioImage.getMode() == TouchImage.MODE_MULTITOUCH) {
      Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(AppSettings.getIDString("tip_multitouch", VideoStudio.this)), Toast.LENGTH_LONG);
      toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
      toast.show();
    }
  }

  /**
   * merge must run before original is recycled, since it draws the photo view, which still shows
   * that bitmap.
   */
  private void goNext() {
    generateFinal();
    original.recycle();
    System.gc();
  }

  /**
   * Number of frames in coords.json, set by the render thread; the Reader uses it as the divisor
   * for its progress percentage.
   */
  public int totalFrame = 1;

  /**
   * Composes the positioned photo onto the scene at the scene's own resolution and cuts the face
   * area out through the mask into face. isProcess is raised here and is cleared only when the
   * render thread finishes.
   */
  private void merge() {
    isProcess = true;
    float[] values = new float[9];
    mStudioImage.matrix.getValues(values);

    Canvas c = new Canvas(base);

    // Undoes the on-screen zoom so the drawing lands in scene pixels: a screen zoom of 1.125 gives
    // a factor of about 0.889 for both views, and the photo is then shifted by the scene view's
    // pan.
    float finalScale = 1 / mZoomViewBase.getZoom();
    mStudioImage.zoom(finalScale);
    mZoomViewBase.zoom(finalScale);
    mStudioImage.pan(mZoomViewBase.getPan().x, mZoomViewBase.getPan().y);

    // Draws the photo view, with its current transform, straight onto the scene bitmap.
    mStudioImage.draw(c);

    // facecoords is a comma list: face area x, y, width and height inside the scene, then the
    // width and height the face should have in the video.
    String[] coords = video.facecoords.split(",");

    face = Bitmap.createBitmap(Integer.parseInt(coords[2]), Integer.parseInt(coords[3]), Config.ARGB_8888);
    int y = Integer.parseInt(coords[1]);
    Canvas c1 = new Canvas(face);
    // A face area that starts above the scene is clamped to row 0, and the face canvas is shifted
    // down to match. For y = -20, the crop starts at row 0 and is drawn 20 px lower, leaving the
    // top 20 rows transparent.
    if (y < 0) {
      y = 0;
      c1.translate(0, Integer.parseInt(coords[1]) * -1);
    }

    int ht = Integer.parseInt(coords[3]);
    // Crop height is cut so it doesn't reach below the scene: with y 400, height 120 and a scene
    // 480 high, only 80 rows are taken.
    if ((y + ht) > base.getHeight()) {
      ht = base.getHeight() - y;
    }

    Bitmap snap = Bitmap.createBitmap(base, Integer.parseInt(coords[0]), y, Integer.parseInt(coords[2]), ht);
    c1.drawBitmap(snap, 0, 0, new Paint());

    // adjustMask
    if (Integer.parseInt(coords[4]) != Integer.parseInt(coords[2]) || Integer.parseInt(coords[5]) != Integer.parseInt(coords[3])) {
      face = Bitmap.createScaledBitmap(face, Integer.parseInt(coords[4]), Integer.parseInt(coords[5]), false);
    }

    // Mask is scaled with filtering to the same target size, so that it lines up pixel for pixel
    // with the face.
    if (mask.getWidth() != Integer.parseInt(coords[4]) || mask.getHeight() != Integer.parseInt(coords[5])) {
      mask = Bitmap.createScaledBitmap(mask, Integer.parseInt(coords[4]), Integer.parseInt(coords[5]), true);
    }

    // A mask whose top-left pixel isn't fully zero is taken as a greyscale image and turned into
    // alpha. Shifting each ARGB pixel left by 8 bits moves red into the alpha byte, so opaque
    // white 0xFFFFFFFF becomes 0xFFFFFF00, which is still opaque, while opaque black becomes 0,
    // which is transparent.
    if (mask.getPixel(0, 0) != 0) {
      int width = mask.getWidth();
      int height = mask.getHeight();
      int pixels[] = new int[width];
      int pixel;

      for (int row = height; --row >= 0;) {
        mask.getPixels(pixels, 0, width, 0, row, width, 1);
        for (int col = width; --col >= 0;) {
          pixel = pixels[col];
          pixels[col] = pixel << 8;
        }
        mask.setPixels(pixels, 0, width, 0, row, width, 1);
      }
    }

    Paint alphaP = new Paint();
    alphaP.setAntiAlias(true);
    // DST_IN keeps the face pixels only where the mask has alpha, scaled by that alpha, which cuts
    // the face out along the mask's shape.
    alphaP.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

    Canvas c2 = new Canvas(face);
    c2.drawBitmap(mask, 0, 0, alphaP);

    // check if there is accessories
    File f = new File(videoRoot.getAbsolutePath(), "facehair.png");
    // Optional hair layer, scaled to the face size and drawn over the cut-out face.
    if (f.exists()) {
      Bitmap acc = BitmapFactory.decodeFile(f.getAbsolutePath());
      if (acc.getWidth() != Integer.parseInt(coords[4]) || acc.getHeight() != Integer.parseInt(coords[5])) {
        acc = Bitmap.createScaledBitmap(acc, Integer.parseInt(coords[4]), Integer.parseInt(coords[5]), true);
      }
      c2.drawBitmap(acc, 0, 0, new Paint());
      acc.recycle();
    }

    mask.recycle();
    isProcess = true;
  }

  /**
   * Runs on the UI thread after rendering. It removes the curtains with slide-out animations,
   * starts the preview and decides whether to show an interstitial.
   */
  private void goShareVideo() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {

        panelDest.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        ((TextView) findViewById(AppSettings.getID("text_status", VideoStudio.this))).setVisibility(View.GONE);

        // Each curtain starts its slide-out animation and is set to GONE right away; the running
        // animation still plays on the hidden view.
        Animation animation = AnimationUtils.loadAnimation(VideoStudio.this, AppSettings.getIDAnim("push_left_out", VideoStudio.this));
        curtainLeft.startAnimation(animation);
        curtainLeft.setVisibility(View.GONE);

        Animation animation2 = AnimationUtils.loadAnimation(VideoStudio.this, AppSettings.getIDAnim("push_right_out", VideoStudio.this));
        curtainRight.startAnimation(animation2);
        curtainRight.setVisibility(View.GONE);

        btPreviewVideo.setVisibility(View.GONE);

        // preview
        try {
          // The stream is kept in a field and closed in onDestroy, because closing it here would
          // close the descriptor handed to the video view.
          previewFileInputStream = new FileInputStream(previewFile.getAbsolutePath());
          videoView.setVideoFD(previewFileInputStream.getFD());
        } catch (Exception e) {
          e.printStackTrace();
        }

        // Preview starts playing at once, and the play button returns when playback ends so the
        // user can replay it.
        videoView.requestFocus();
        videoView.start();
        videoView.setOnCompletionListener(new OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mediaPlayer) {
            btPreviewVideo.setVisibility(View.VISIBLE);
          }
        });

        // **** Interstitial ***************************
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // Counts renders in the stored "interstitial" value, starting at 1; the ad shows when the
        // count reaches interstitialCycle, and the count is then reset to 0. With a cycle of 3,
        // the third render shows an ad, and after that every fourth render does. When ads are off,
        // the count still rises.
        int interstitial = prefs.getInt("interstitial", 1);
        if (AppSettings.useAds && interstitial >= AppSettings.interstitialCycle) {
          if (AppSettings.useAmazonServices) {
            launchAmazonInterstitial();
          }
          else {
            launchAdMobInterstitial();
          }
          if (interstitial >= AppSettings.interstitialCycle) {
            interstitial = 0;
          }
          SharedPreferences.Editor edit = prefs.edit();
          edit.putInt("interstitial", interstitial);
          edit.commit();
        }
        else {
          interstitial++;
          SharedPreferences.Editor edit = prefs.edit();
          edit.putInt("interstitial", interstitial);
          edit.commit();
        }
      }
    });
  }

  /**
   * Starts the render only when workRoot.mkdir succeeds, which it doesn't if the folder already
   * exists, so nothing happens in that case. The curtains are shown on the UI thread, and the slow
   * work runs on a new thread.
   */
  private void goCreateVideo() {
    isProcess = true;
    btPreviewVideo.setVisibility(View.GONE);
    if (workRoot.mkdir()) {

      // Open Curtains
      int hh = (AppSettings.screenWidth * base.getHeight()) / base.getWidth();
      // Curtains cover the scene's on-screen size, computed with the same aspect ratio formula as
      // in onCreate.
      FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(AppSettings.screenWidth, hh);
      parms.gravity = Gravity.CENTER;
      subPanelCurtains.setLayoutParams(parms);
      panelCurtains.setVisibility(View.VISIBLE);
      videoError = new StringBuffer(100);

      new Thread(new Runnable() {
        @Override
        public void run() {
          PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
          // Dim screen wake lock keeps the device awake through a render that can take a long
          // time; it is released at the end of the thread.
          mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "FiH");
          mWakeLock.acquire();
          AppSettings.sendAnalyticsEvent(VideoStudio.this, "CreateVideo", "Video Started", video.title);
          File f = new File(videoRoot.getAbsolutePath(), "coords.json");
          byte[] buffer = new byte[0];
          try {
            // Buffer is sized from available(), which for a local file covers the whole file; if
            // reading fails, the buffer stays empty and the JSON parse below fails.
            FileInputStream is = new FileInputStream(f.getAbsolutePath());
            buffer = new byte[is.available()];
            while (is.read(buffer) != -1)
              ;
            is.close();
          } catch (IOException e) {
          }
          String jsontext = new String(buffer);
          try {
            JSONObject ob = new JSONObject(new JSONTokener(jsontext));
            // The "values" array holds one entry per output frame: [x, y, scale, rotation in
            // degrees, overlay index].
            JSONArray jsonGrid = ob.getJSONArray("values");

            Canvas c = new Canvas(base);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            int currentFrame = 0;

            totalFrame = jsonGrid.length();
            String format = getResources().getString(AppSettings.getIDString("video_process_frame", VideoStudio.this));

            while (currentFrame < totalFrame) {

              // Stops the thread if the scene bitmap has gone away, for example after it was
              // recycled.
              if (base == null || base.isRecycled())
                return;

              // Each frame starts from white, because base still holds the previous frame.
              c.drawColor(Color.WHITE);

              String formatted = String.format("%04d", currentFrame + 1);
              // Percent done is currentFrame * 100 / totalFrame: frame 60 of 240 shows 25.
              final String msgf = String.format(format, (100 * currentFrame) / totalFrame);
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  ((TextView) findViewById(AppSettings.getID("text_status", VideoStudio.this))).setText(msgf);
                }
              });
              // Background images are numbered from 1 with four digits, so loop index 0 loads
              // Frames/fundo_0001.jpg; a missing file leaves the frame white under the face.
              f = new File(videoRoot.getAbsolutePath(), "Frames/fundo_" + formatted + ".jpg");
              if (f.exists()) {
                c.drawBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()), 0, 0, p);
              }

              final JSONArray jsonObject = jsonGrid.getJSONArray(currentFrame);
              float x = (float) jsonObject.getDouble(0);
              float y = (float) jsonObject.getDouble(1);
              float sc = (float) jsonObject.getDouble(2);
              float rot = (float) jsonObject.getDouble(3);
              int over = jsonObject.getInt(4);
              // Places the face: the canvas origin moves to (x, y), the face is scaled by sc into
              // a new bitmap and drawn rotated by rot degrees around that origin. Both transforms
              // are then undone in reverse order, so the overlay and the next frame start
              // untransformed.
              c.translate(x, y);

              Matrix matrix = new Matrix();
              matrix.postScale(sc, sc);
              Bitmap facetrans = Bitmap.createBitmap(face, 0, 0, face.getWidth(), face.getHeight(), matrix, true);

              c.rotate(rot);
              c.drawBitmap(facetrans, 0, 0, p);
              c.rotate(-rot);
              c.translate(-x, -y);

              // A positive overlay index draws TopLayer/cima_NNNN.png over the face, for parts of
              // the scene that pass in front of it; 0 means no overlay.
              if (over > 0) {
                formatted = String.format("%04d", over);
                f = new File(videoRoot.getAbsolutePath(), "TopLayer/cima_" + formatted + ".png");
                if (f.exists()) {
                  c.drawBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()), 0, 0, p);
                }
              }

              // Frame names fundo0001.jpg and up match the fundo%04d.jpg input pattern given to
              // ffmpeg.
              File fw = new File(workRoot, "fundo" + String.format("%04d", currentFrame + 1) + ".jpg");
              FileOutputStream fileo = new FileOutputStream(fw);
              base.compress(Bitmap.CompressFormat.JPEG, 100, fileo);
              fileo.close();
              MyLog.d("FACEINHOLE", "FRAME:" + (currentFrame + 1) + ", " + fw.getAbsolutePath());
              currentFrame++;
            }

          } catch (IOException e) {
            AppSettings.sendAnalyticsEvent(VideoStudio.this, "CreateVideo", "Video Fail", video.title);
          } catch (JSONException e) {
            AppSettings.sendAnalyticsEvent(VideoStudio.this, "CreateVideo", "Video Fail", video.title);
          }

          // Copy Original Audio
          String format = getResources().getString(AppSettings.getIDString("video_convert_video", VideoStudio.this));
          final String msgf = String.format(format, 0);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              ((TextView) findViewById(AppSettings.getID("text_status", VideoStudio.this))).setText(msgf);
            }
          });

          // The ffmpeg binary has to be in place before the exec below.
          checkFFMpeg();
          try {

            // Builds the arguments: audio.mp3 as the first input (the "-i " is prepended at exec),
            // the numbered frame JPEGs as an image2 input, a 1500k bit rate, and previewFile as
            // the output.
            StringBuilder sb = new StringBuilder(100);
            sb.append(videoRoot.getAbsolutePath() + "/audio.mp3 ");
            sb.append("-f ");
            sb.append(" image2 ");
            sb.append(" -i ");
            sb.append(workRoot.getAbsolutePath() + "/fundo%04d.jpg ");
            sb.append("-strict -2 -b 1500k ");
            sb.append(previewFile.getAbsolutePath());

            Process p = Runtime.getRuntime().exec("/data/data/" + getPackageName() + "/ffmpeg -i " + sb.toString());
            // ffmpeg's stderr is read on its own thread: this keeps the process from stalling on a
            // full pipe and feeds the progress shown in the status line.
            new Reader(p.getErrorStream()).start();
            p.waitFor();

          } catch (IOException e) {
            AppSettings.sendAnalyticsEvent(VideoStudio.this, "CreateVideo", "Video Fail", video.title);
          } catch (InterruptedException e) {
            AppSettings.sendAnalyticsEvent(VideoStudio.this, "CreateVideo", "Video Fail", video.title);
          }

          // After ffmpeg exits, the share screen is posted to the UI thread, isProcess is cleared
          // and the wake lock is released.
          videoError = new StringBuffer(100);
          goShareVideo();
          isProcess = false;
          AppSettings.sendAnalyticsEvent(VideoStudio.this, "CreateVideo", "Video Finished", video.title);
          if (mWakeLock.isHeld())
            mWakeLock.release();
        }
      }).start();
    }
  }

  /**
   * Reads ffmpeg's stderr line by line, appending each line to videoError and turning progress
   * lines into a percentage on the status text.
   */
  class Reader extends Thread {
    InputStream is;

    Reader(InputStream is) {
      this.is = is;
    }

    public void run() {
      try {
        int frame;
        int posend;
        String format = getResources().getString(AppSettings.getIDString("video_convert_video", VideoStudio.this));
        String msgf = null;

        String line = null;
        InputStreamReader inStreamReader = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(inStreamReader);

        while ((line = br.readLine()) != null) {
          videoError.append(line).append("<br>");
          MyLog.d("$$$$$$$$$$$$$$$$$$$$$$$$", line);

          // For a line such as "frame=  120 fps=30", the substring starts one character after
          // "frame=" and ends just before the space ahead of "fps=", which gives 120 after trim;
          // with 240 frames the status shows 50.
          int pos = line.indexOf("frame=");
          if (pos != -1) {
            posend = line.indexOf("fps=");
            frame = Integer.parseInt(line.substring(pos + 7, posend - 1).trim());
            msgf = String.format(format, (frame * 100) / totalFrame);
            updateStatus(msgf);
          }
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Installs ffmpeg on first use: the asset ffmpeg.jpg is copied byte for byte to a file named
   * ffmpeg in the app's data folder, then made executable with chmod 755. A file already there is
   * used as is.
   */
  private void checkFFMpeg() {
    File f = new File("/data/data/" + getPackageName(), "ffmpeg");
    if (!f.exists()) {
      try {

        InputStream is = getAssets().open("ffmpeg.jpg");
        FileOutputStream fos = new FileOutputStream(f);
        int len = 0;
        byte buffas[] = new byte[1024];
        while ((len = is.read(buffas)) > 0) {
          fos.write(buffas, 0, len);
        }

        fos.flush();
        fos.close();
        is.close();

        Process p = Runtime.getRuntime().exec("chmod 755 /data/data/" + getPackageName() + "/ffmpeg");
        p.waitFor();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Status text can only be changed on the UI thread, so worker threads route it through
   * runOnUiThread.
   */
  private void updateStatus(final String txt) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ((TextView) findViewById(AppSettings.getID("text_status", VideoStudio.this))).setText(txt);
      }
    });
  }

  /**
   * Turns the edit into a video: merge composes the face, the editing views and panels are hidden,
   * and goCreateVideo starts the render.
   */
  private void generateFinal() {

    merge();
    mStudioImage.setVisibility(View.GONE);
    mZoomViewBase.setVisibility(View.GONE);

    panelEditsBottom.setVisibility(View.GONE);
    panelEditsTop.setVisibility(View.GONE);
    goCreateVideo();

  }

  /**
   * True while a photo is being loaded or the video is being rendered; onBackPressed ignores back
   * presses meanwhile.
   */
  private boolean isProcess = false;

  /**
   * Common entry point for photos from FbScreen and image search. A null or recycled bitmap is
   * ignored; otherwise the photo becomes original and goes to editing at a reset transform.
   */
  public void setPhotoFromFB(Bitmap photo) {
    if (photo != null && !photo.isRecycled()) {
      isProcess = true;
      original = photo;

      // adjust base
      FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) studioFrame.getLayoutParams();
      parms.width = AppSettings.screenWidth;
      parms.height = AppSettings.screenWidth * base.getHeight() / base.getWidth();
      studioFrame.setLayoutParams(parms);

      mStudioImage.setImageBitmap(original);
      mStudioImage.reset();
      System.gc();
      goEditMode();
      isProcess = false;
    }
  }

  @Override
  public void onImageSearchItemSelected(final Bitmap picture) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        setPhotoFromFB(picture);
      }
    });
  }

  /**
   * Loads the picked or captured photo, rotates it upright, shows it for editing and goes to edit
   * mode. Only RESULT_OK is handled, so a cancelled pick leaves the source panel as it was.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    if (resultCode == Activity.RESULT_OK) {
      isProcess = true;
      Uri photoURI = null;
      boolean isSnap = false;
      switch (requestCode) {
      case PICK_PHOTO:
        // When the picker or camera returns no URI, the image is read from the snap file given as
        // EXTRA_OUTPUT.
        if (intent == null || intent.getData() == null) {
          isSnap = true;
          photoURI = Uri.fromFile(snapFile);
        }
        else
          photoURI = intent.getData();
        break;

      case TAKE_PHOTO:
        if (intent == null || intent.getData() == null) {
          isSnap = true;
          photoURI = Uri.fromFile(snapFile);
        }
        else
          photoURI = intent.getData();
        break;

      default:
        break;
      }

      String real;
      // A file URI is used by its path, and any other URI is resolved to a file path through
      // MiscUtils; a result read from snapFile uses that file directly.
      if (!isSnap) {
        if (photoURI != null && photoURI.toString().contains("file://")) {
          real = photoURI.getPath();
        }
        else if (photoURI != null && photoURI.getScheme().contains("file")) {
          real = photoURI.getPath();
        }
        else {
          real = MiscUtils.getRealPathFromURI(photoURI, this);
        }
      }
      else {
        real = snapFile.getAbsolutePath();
      }

      try {
        // Orientation is read from the file itself, since decodeFile doesn't apply it.
        Orientation orientation = BitmapImageInfo.getBitmapOrientation(real);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Sample size chosen for the screen width, so a large camera photo is decoded at a reduced
        // size.
        opts.inSampleSize = MiscUtils.loadPrescaledBitmapSize(real, AppSettings.screenWidth);
        original = BitmapFactory.decodeFile(real, opts);

        // A file that can't be decoded returns the user to the source buttons.
        if (original == null) {
          hideLoadingFail();
        }
        else {
          // check orientation
          Matrix mm = new Matrix();
          // Rotates about the centre by the orientation found: 90 degrees for LEFT_BOTTOM, -90 for
          // TOP_RIGHT and TOP_LEFT, 180 for RIGHT_BOTTOM, and no rotation for any other value.
          if (orientation == Orientation.LEFT_BOTTOM) {
            mm.setRotate(90, original.getWidth() / 2, original.getHeight() / 2);
          }
          else if (orientation == Orientation.TOP_RIGHT) {
            mm.setRotate(-90, original.getWidth() / 2, original.getHeight() / 2);
          }
          else if (orientation == Orientation.TOP_LEFT) {
            mm.setRotate(-90, original.getWidth() / 2, original.getHeight() / 2);
          }
          else if (orientation == Orientation.RIGHT_BOTTOM) {
            mm.setRotate(180, original.getWidth() / 2, original.getHeight() / 2);
          }
          else {
            mm = null;
          }
          if (mm != null)
            original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), mm, true);

          mStudioImage.setImageBitmap(original);
          mStudioImage.reset();
          // The snap file is only deleted when it was the photo's source.
          if (isSnap)
            snapFile.delete();
          goEditMode();
        }
      } catch (Exception e) {
        hideLoadingFail();
      }
      isProcess = false;
    }
  }

  /**
   * Shows the source buttons again and hides the editing views, so the user can pick another
   * photo; it is posted to the UI thread.
   */
  private void hideLoadingFail() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        panelSources.setVisibility(View.VISIBLE);
        panelEditsTop.setVisibility(View.GONE);
        panelEditsBottom.setVisibility(View.GONE);
        mStudioImage.setVisibility(View.GONE);
        mZoomViewBase.setVisibility(View.VISIBLE);
      }
    });
  }

}
