/*
 * Lets the user build a face-in-hole scenario from a photo. A source panel gets a bitmap from the
 * gallery, the camera, FbScreen or ImageSearch. onActivityResult or setPhotoFromFB then scales it
 * into mStudioImage, and goEditMode swaps to the edit panel. There the user picks and places one
 * of three shape views, and each add-hole or next press runs on a background thread: it saves the
 * base photo once, draws the shape into a white mask file and cuts the same shape into the shared
 * original bitmap. The holes counter numbers the mask files and scenarioHash prefixes every saved
 * file; the final step also writes a thumbnail around the first hole, stores a Scenario record and
 * finishes.
 */
package com.belberex.faceinhole.create;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import com.belberex.faceinhole.StudioImage;
import com.belberex.faceinhole.model.Scenario;
import com.belberex.faceinhole.utils.MiscUtils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.zenrodor.BitmapImageInfo;
import com.zenrodor.BitmapImageInfo.Orientation;
import com.zenrodor.MyLog;
import com.zenrodor.TouchImage.TouchImage;
import com.belberex.faceinhole.FbScreen;
import com.zenrodor.imagesearch.ImageSearch;
import com.zenrodor.imagesearch.ImageSearchListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Implements CreateListener so the three shape views can report clicks through onCreateClick, and
 * ImageSearchListener so ImageSearch can hand back a chosen bitmap; both links are made through
 * public or static fields set in onCreate and in the button handlers, not through constructors.
 */
public class MyScenario extends FragmentActivity implements CreateListener,ImageSearchListener {

    //panel principal
    private FrameLayout panelSource;
    private FrameLayout panelEdit;

    //source
    private ImageView btSearch;
    private ImageView btLib;
    private ImageView btCam;
    private ImageView btFb;

    //edit
    private StudioImage mStudioImage;
    private ImageView btNext;
    private ImageView btRotateLeft;
    private ImageView btRotateRight;
    private ImageView btShapeFace;
    private ImageView btShapeSquare;
    private ImageView btShapeMouth;
    private ImageView btPanelShapes;
    private LinearLayout panelShapesIn;
    private ImageView btAddHole;

    //masks
    private FaceShapePath faceShape;
    private SquareShapePath squareShape;
    private MouthShapePath mouthShape;
    private FrameLayout loadingPanel;

    /**
     * Working photo shared by every step: the rotate buttons replace it, generateSaveMask cuts
     * holes into it in place, so it must be mutable, and saveBase and makePreviewThumb read it
     * afterwards from the background thread.
     */
    private Bitmap original;
    /**
     * White mask for the hole being saved; generateSaveMask allocates a new one on each call and
     * goNext recycles it once it has been written.
     */
    private Bitmap mask;
    /**
     * Bounding box of the black mask pixels; it is set only while holes is 1, so it always
     * describes the first hole, and makePreviewThumb frames the thumbnail around it.
     */
    private Rect holeRect;
    private LinearLayout AdContainerFrame;

    //request code
    private static final int PICK_PHOTO = 257;
    private static final int TAKE_PHOTO = 258;

    private static final int SHAPE_FACE = 1;
    private static final int SHAPE_SQUARE = 2;
    private static final int SHAPE_MOUTH = 3;
    /**
     * Shape currently shown, one of the three SHAPE_ constants; generateSaveMask uses it to choose
     * which shape view is drawn into the mask and cut into the photo.
     */
    private int currentShape = SHAPE_FACE;
    /**
     * True while the shapes panel is slid down; showHidePanelShapes flips it before starting each
     * animation, and onCreateClick only slides the panel when it is false.
     */
    private boolean isHide = false;

    /**
     * Number of the hole being edited, starting at 1. goNext increments it after saving, so mask
     * files are named hash_1, hash_2 and so on, and holes == 1 marks the first save, where the
     * base photo is written and holeRect is set.
     */
    private int holes = 1;
    private InterstitialAd interstitialAd;
    private com.amazon.device.ads.InterstitialAd interstitialAdAmazon;

    /**
     * Fixed path passed as EXTRA_OUTPUT to the camera and the picker; onActivityResult falls back
     * to it when a result carries no URI and deletes it after loading.
     */
    private final File snapFile = new File(Environment.getExternalStorageDirectory(), "newsnap.jpg");
    private AdView adView;
    private AdLayout adAmazonView;
    /**
     * Prefix for every file this scenario writes and the id stored in its Scenario record; set
     * once in onCreate.
     */
    private String scenarioHash;
    private MoPubView moPubView;

    /*
    * ON DESTROY
    * */
    @Override
    protected void onDestroy(){
        // The ad views are destroyed and the static back-reference in AppSettings is cleared, so
        // AppSettings no longer points at the finished activity.
        super.onDestroy();
        if(moPubView != null){moPubView.destroy();}
        if(adView != null){ adView.destroy();}
        if(adAmazonView != null){ adAmazonView.destroy();}

        mStudioImage = null;
        original = null;
        mask = null;
        AppSettings.myScenario = null;
    }

    /*
      * ON PAUSE
      * */
    @Override
    public void onPause()
    {
        // Only the AdMob banner gets pause and resume calls; the Amazon and MoPub views get none
        // here.
        if(adView != null){
            adView.pause();
        }

        super.onPause();
    }

    /*
      * ON RESUME
      * */
    @Override
    public void onResume(){
        super.onResume();
        if(adView != null){
            adView.resume();
        }
    }
    /*
    * ON CREATE
    * */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Publishes this activity through a static field in AppSettings; onDestroy sets it back to
        // null.
        AppSettings.myScenario = MyScenario.this;
        // The layout and every view id are looked up by name through AppSettings instead of
        // generated R constants, so a renamed id fails only at run time.
        setContentView(AppSettings.getIDLayout("create",MyScenario.this));

        btSearch = (ImageView) findViewById(AppSettings.getID("source_search",MyScenario.this));
        btLib = (ImageView) findViewById(AppSettings.getID("source_lib",MyScenario.this));
        btCam = (ImageView) findViewById(AppSettings.getID("source_cam",MyScenario.this));
        btFb = (ImageView) findViewById(AppSettings.getID("source_fb",MyScenario.this));
        mStudioImage = (StudioImage) findViewById(AppSettings.getID("studio_image",MyScenario.this));
        btNext = (ImageView) findViewById(AppSettings.getID("nextStep",MyScenario.this));
        btRotateLeft = (ImageView) findViewById(AppSettings.getID("rotate_left",MyScenario.this));
        btRotateRight = (ImageView) findViewById(AppSettings.getID("rotate_right",MyScenario.this));
        btShapeFace = (ImageView) findViewById(AppSettings.getID("shape_face",MyScenario.this));
        btShapeSquare = (ImageView) findViewById(AppSettings.getID("shape_square",MyScenario.this));
        btShapeMouth = (ImageView) findViewById(AppSettings.getID("shape_mouth",MyScenario.this));
        btPanelShapes = (ImageView) findViewById(AppSettings.getID("bt_panel_shapes",MyScenario.this));
        btAddHole = (ImageView) findViewById(AppSettings.getID("create_hole",MyScenario.this));
        panelEdit = (FrameLayout) findViewById(AppSettings.getID("panel_edit",MyScenario.this));
        panelSource = (FrameLayout) findViewById(AppSettings.getID("panel_sources",MyScenario.this));
        panelShapesIn = (LinearLayout) findViewById(AppSettings.getID("panel_shapes_in",MyScenario.this));
        faceShape = (FaceShapePath) findViewById(AppSettings.getID("face_path",MyScenario.this));
        squareShape = (SquareShapePath) findViewById(AppSettings.getID("square_path",MyScenario.this));
        mouthShape = (MouthShapePath) findViewById(AppSettings.getID("mouth_path",MyScenario.this));
        loadingPanel = (FrameLayout) findViewById(AppSettings.getID("loading_panel",MyScenario.this));

        // Each shape view reports clicks back through onCreateClick and receives the tablet flag.
        faceShape.listener = this;
        faceShape.isTab = AppSettings.isTab;
        squareShape.listener = this;
        squareShape.isTab = AppSettings.isTab;
        mouthShape.listener = this;
        mouthShape.isTab = AppSettings.isTab;

        //onTouch
        mStudioImage.setMode(TouchImage.MODE_MULTITOUCH);
        mStudioImage.useRotate = false;
        mStudioImage.listener = this;


        //listeners
        btPanelShapes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHidePanelShapes();
            }
        });
        btShapeFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeShape(SHAPE_FACE);
            }
        });
        btShapeSquare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeShape(SHAPE_SQUARE);
            }
        });
        btShapeMouth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeShape(SHAPE_MOUTH);
            }
        });
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goFinal();
            }
        });
        btAddHole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });
        btRotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateLeft();
            }
        });
        btRotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateRight();
            }
        });
        btFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.sendAnalyticsEvent(MyScenario.this, "_sourceTrack", "ChooseSource", "Facebook");
                Bundle bundle = new Bundle();
                bundle.putString("op", "get");
                // The listener is set statically on FbScreen before it starts; FbScreen later
                // calls onPhotoSelected, which hands the bitmap to setPhotoFromFB.
                FbScreen.setFBListener(onFBListener);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, MyScenario.this, FbScreen.class);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        btLib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppSettings.sendAnalyticsEvent(MyScenario.this, "_sourceTrack", "ChooseSource", "Library");
                Intent pickPhoto = null;
                Uri mImageCaptureUri;

                // Below API 19 a GET_CONTENT chooser is used, otherwise ACTION_PICK on external
                // images. Both pass snapFile as EXTRA_OUTPUT, so onActivityResult can fall back to
                // that file when no URI comes back.
                if(Build.VERSION.SDK_INT < 19){
                    pickPhoto = new Intent();
                    pickPhoto.setType("image/*");
                    pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
                    mImageCaptureUri = Uri.fromFile(snapFile);
                    pickPhoto.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                    pickPhoto.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }else{
                    pickPhoto = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pickPhoto.setType("image/*");
                    mImageCaptureUri = Uri.fromFile(snapFile);
                    pickPhoto.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                    pickPhoto.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                // If no installed app handles the intent, the exception is caught and the tap does
                // nothing.
                try {
                    startActivityForResult(pickPhoto, PICK_PHOTO);
                }catch(ActivityNotFoundException e){

                }
            }
        });
        btCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.sendAnalyticsEvent(MyScenario.this, "_sourceTrack", "ChooseSource", "Camera");

               Intent takePhoto = new Intent();

                // Both branches use the capture action, which writes the photo to EXTRA_OUTPUT and
                // returns a result.
                if(Build.VERSION.SDK_INT > 16){
                    takePhoto.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                }else{
                    takePhoto.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                }

                // The camera writes into snapFile; the capture result usually has no data URI,
                // which is why onActivityResult falls back to snapFile.
                Uri mImageCaptureUri = Uri.fromFile(snapFile);
                takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

                try {
                    startActivityForResult(takePhoto, TAKE_PHOTO);
                }catch(ActivityNotFoundException e){

                }
            }
        });

        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.sendAnalyticsEvent(MyScenario.this, "_sourceTrack", "ChooseSource", "ImageSearch");
                // ImageSearch receives this activity as a static listener and later calls
                // onImageSearchItemSelected with the chosen bitmap.
                ImageSearch.listener = MyScenario.this;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, MyScenario.this, ImageSearch.class));
            }
        });

        //ADS
        if(AppSettings.useAds){
            //ad frame contain
            AdContainerFrame = (LinearLayout) findViewById(AppSettings.getID("adContainer",MyScenario.this));
            //show ads
            if(AppSettings.useAmazonServices){
                // With Amazon services the banner chain starts at Amazon and falls back to MoPub
                // if loading fails; otherwise it starts at MoPub. A MoPub failure falls back to
                // AdMob.
                launchAmazonAds();
            }else{
                launchMopubBanner();
            }


        }


        // Shows the face shape at start, since currentShape begins as SHAPE_FACE.
        changeShape(currentShape);

        //set scenario hash
        long timestamp = new Date().getTime();
        // An MD5 of the creation time followed by a view hash code; it becomes the file prefix and
        // the scenario id, so it must stay the same for the life of this screen.
        scenarioHash = MiscUtils.md5(timestamp + "" + faceShape.hashCode());
        MyLog.d("FACEINHOLE", "SCENARIO HASH:" + scenarioHash);
    }

    /*
    * END ON CREATE
    * */

    private void launchAmazonInterstitial(){
        // The app key is registered before loading. The interstitial is shown as soon as it loads,
        // and a load failure falls back to an AdMob interstitial.
        AdRegistration.registerApp(MyScenario.this);
        AdRegistration.setAppKey(AppSettings.amazonAd);
        //show ad
        interstitialAdAmazon = new com.amazon.device.ads.InterstitialAd(MyScenario.this);
        interstitialAdAmazon.setListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {
                interstitialAdAmazon.showAd();
            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError adError) {
                //fall back to admob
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
        interstitialAdAmazon.loadAd();

    }

    private void launchAdMobInterstitial(){
        // The listener is set after loadAd is called; when the ad finishes loading, it shows it at
        // once.
        interstitialAd = new InterstitialAd(MyScenario.this);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.setAdUnitId(AppSettings.adMobInter);
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener(){
            @Override
            public void onAdLoaded(){
                super.onAdLoaded();
                interstitialAd.show();
            }
        });
    }

    private void launchAmazonAds(){
        // Clears the container first, so this banner is the only view in it.
        AdContainerFrame.removeAllViews();
        //===amazon ad mobile
        AdRegistration.registerApp(MyScenario.this);
        AdRegistration.setAppKey(AppSettings.amazonAd);
        adAmazonView = new AdLayout(MyScenario.this);
        AdContainerFrame.setVisibility(View.VISIBLE);
        AdContainerFrame.addView(adAmazonView);
        AdTargetingOptions opt = new AdTargetingOptions().enableGeoLocation(true);
        adAmazonView.loadAd(opt);
        adAmazonView.setListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {

            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError adError) {
                // A failed Amazon banner falls back to the MoPub banner, which can in turn fall
                // back to AdMob.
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

    private void launchAdmMob(){
        // Last step of the banner chain; clearing the container removes the failed MoPub view
        // before the AdMob banner is added.
        AdContainerFrame.removeAllViews();
        //admob banner
        adView = new AdView(MyScenario.this);
        adView.setAdUnitId(AppSettings.adMobNormal);
        adView.setAdSize(AdSize.SMART_BANNER);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        AdContainerFrame.addView(adView);
        AdContainerFrame.setVisibility(View.VISIBLE);
    }

    private void launchMopubBanner(){
        //mopub banner
        moPubView = new MoPubView(MyScenario.this);
        moPubView.setAdUnitId(AppSettings.mopubBannerUnitId);
        // Fills the container width and wraps its height.
        moPubView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView moPubView) {

            }

            @Override
            public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
                launchAdmMob();
            }

            @Override
            public void onBannerClicked(MoPubView moPubView) {

            }

            @Override
            public void onBannerExpanded(MoPubView moPubView) {

            }

            @Override
            public void onBannerCollapsed(MoPubView moPubView) {

            }
        });
        moPubView.loadAd();
        AdContainerFrame.addView(moPubView);
        AdContainerFrame.setVisibility(View.VISIBLE);
    }
    private void changeShape(int shape){
        // All three shapes are reset and hidden, so switching discards any placement and the
        // chosen shape starts fresh; any value other than SHAPE_FACE or SHAPE_SQUARE shows the
        // mouth shape.
        faceShape.reset();
        squareShape.reset();
        mouthShape.reset();
        faceShape.setVisibility(View.GONE);
        squareShape.setVisibility(View.GONE);
        mouthShape.setVisibility(View.GONE);

        if(shape == SHAPE_FACE){
            faceShape.setVisibility(View.VISIBLE);
        }else if(shape == SHAPE_SQUARE){
            squareShape.setVisibility(View.VISIBLE);
        }else{
            mouthShape.setVisibility(View.VISIBLE);
        }

        currentShape = shape;
    }

    public void rotateLeft(){
        // createBitmap with a 90 degree matrix returns a new bitmap with width and height swapped,
        // e.g. 800x600 becomes 600x800; it replaces original and is shown again. Only reachable
        // from the edit panel, which goEditMode shows after original is set.
        Matrix matrix = new Matrix();
        matrix.setRotate(-90, original.getWidth() / 2,original.getHeight()/2);
        original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        mStudioImage.setImageBitmap(original);
    }
    public void rotateRight(){
        Matrix matrix = new Matrix();
        // Same as rotateLeft, turning by +90 degrees.
        matrix.setRotate(90, original.getWidth() / 2,original.getHeight()/2);
        original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        mStudioImage.setImageBitmap(original);
    }

    /**
     * Handles results from both FbScreen and ImageSearch; a null or recycled bitmap is ignored and
     * the source panel stays up.
     */
    public void setPhotoFromFB(Bitmap picture) {
        if (picture != null && !picture.isRecycled()) {
            original = picture;
            // A mutable copy is needed because generateSaveMask draws the hole onto a Canvas that
            // wraps original.
            if (!original.isMutable())
                original = original.copy(original.getConfig(), true);
            mStudioImage.setImageBitmap(original);
            mStudioImage.reset();
            // Fits the photo to screen width and centres it vertically, e.g. screen 720x1280 and
            // photo 1440x1080 give scale 0.5, scaled height 540, and a vertical pan of -(640 -
            // 270) = -370.
            float newscale = (float) AppSettings.screenWidth / original.getWidth();
            mStudioImage.zoomlefttop(newscale);
            mStudioImage.pan(0, -(AppSettings.screenHeight / 2 - (original.getHeight() / 2) * newscale));
            System.gc();
            //go edit
            goEditMode();
        }
    }

    private void showHidePanelShapes(){
        if(isHide){
            isHide = false;

            // Slides back up by panel height minus button height, e.g. 300 - 60 = 240 px, which
            // undoes the hide offset and leaves the toggle button visible.
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -(panelShapesIn.getHeight() - btPanelShapes.getHeight()));
            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // A TranslateAnimation moves only the drawing, so at the end the position is
                    // kept by a zero top margin in new layout params, and then a 1 ms
                    // zero-distance animation is started on the panel.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(panelShapesIn.getWidth(), panelShapesIn.getHeight());
                    lp.topMargin = 0;
                    panelShapesIn.setLayoutParams(lp);

                    TranslateAnimation resetAnimation = new TranslateAnimation(0, 0, 0, 0);
                    resetAnimation.setDuration(1);
                    panelShapesIn.startAnimation(resetAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            panelShapesIn.startAnimation(animation);
        }else{
            isHide = true;

            // Slides down by panel height minus button height, so only the strip holding the
            // toggle button stays in view.
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, (panelShapesIn.getHeight() - btPanelShapes.getHeight()));
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(panelShapesIn.getWidth(), panelShapesIn.getHeight());
                    // On tablets the hidden margin is panel height minus button height; on phones
                    // it is the edit panel height minus button height, which places the panel at
                    // the bottom of the edit area.
                    if(AppSettings.isTab){
                        lp.topMargin = panelShapesIn.getHeight() - btPanelShapes.getHeight();
                    }else{
                        lp.topMargin = panelEdit.getHeight() - btPanelShapes.getHeight();
                    }

                    panelShapesIn.setLayoutParams(lp);

                    TranslateAnimation resetAnimation = new TranslateAnimation(0, 0, 0, 0);
                    resetAnimation.setDuration(1);
                    panelShapesIn.startAnimation(resetAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            animation.setDuration(500);

            panelShapesIn.startAnimation(animation);

        }
    }
    private void goEditMode(){

        //interstitial counter
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        // Counts photo loads toward the interstitial, starting at 1 when nothing is stored. With
        // interstitialCycle 3, loads see 1, 2, 3: the third shows an ad and stores 0, and after
        // that every fourth load shows one.
        int interstitial = settings.getInt("interstitial", 1);


        //AD INTERSTITIAL
        //show one every interstitialCycle edits

        if(AppSettings.useAds && interstitial >= AppSettings.interstitialCycle){

           if(AppSettings.useAmazonServices){
               launchAmazonInterstitial();
           }else{
               launchAdMobInterstitial();
           }

            //reset cycle
            if(interstitial >= AppSettings.interstitialCycle){
                interstitial = 0;
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("interstitial", interstitial);
            editor.commit();
        }else{
            //increment interstitial
            interstitial = interstitial + 1;
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("interstitial", interstitial);
            editor.commit();
        }


        //show panel edit
        panelEdit.setVisibility(View.VISIBLE);
        panelSource.setVisibility(View.GONE);
    }

    /*
    * FINAL TASKS
    */


    private void generateFinal(){

        //add base database
        Scenario newInfo = new Scenario();
        // The record points at the files written under scenarioHash and stores how many masks
        // exist, marked as the user's own and unused so far.
        newInfo.scenarioId = scenarioHash;
        newInfo.numHoles = holes;
        newInfo.countUse = 0;
        newInfo.isOwn = 1;
        // Creation time in seconds since the epoch.
        newInfo.timeCreate = new Date().getTime() / 1000;

        AppSettings.db.addScenario(newInfo);

        //add support scenario
        if(AppSettings.fih != null){
            // setCat(20) is called on AppSettings.fih only when that field is set.
            AppSettings.fih.setCat(20);
        }

        // Runs on the background thread started by goFinal, after the base, mask and thumbnail
        // have been written.
        finish();
    }

    private boolean generateSaveMask(){

        // Returns false only when writing the mask file throws; both callers ignore the result.
        boolean isOk = true;
        float[] values = new float[9];
        // The image scale and translation from the studio matrix are needed to map the shape from
        // screen space into bitmap pixels.
        mStudioImage.matrix.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];

        MyLog.d("FACEINHOLE", "scaleX:" + scaleX);
        MyLog.d("FACEINHOLE", "scaleY:" + scaleY);
        MyLog.d("FACEINHOLE", "transX:" + transX);
        MyLog.d("FACEINHOLE", "transY:" + transY);


        //zoom shape
        if(currentShape == SHAPE_FACE){
            // The shape is zoomed by its own scale divided by the image's, e.g. shape 1.0 over
            // image 0.5 gives 2, so its size matches the full-resolution bitmap; afterwards values
            // hold the zoomed shape matrix.
            Matrix matrix = faceShape.getImageMatrix();
            matrix.getValues(values);
            //zoom matrix
            faceShape.zoom(values[Matrix.MSCALE_X] / scaleX, values[Matrix.MSCALE_Y]/scaleY);
            //get back values so we re-scale right
            matrix.getValues(values);
        }else if(currentShape == SHAPE_SQUARE){
            Matrix matrix = squareShape.getImageMatrix();
            matrix.getValues(values);
            //zoom matrix
            squareShape.zoom(values[Matrix.MSCALE_X] /scaleX, values[Matrix.MSCALE_Y]/scaleY);
            //get back values so we re-scale right
            matrix.getValues(values);
        }else{
            Matrix matrix = mouthShape.getImageMatrix();
            matrix.getValues(values);
            //zoom matrix
            mouthShape.zoom(values[Matrix.MSCALE_X] /scaleX, values[Matrix.MSCALE_Y]/scaleY);
            //get back values so we re-scale right
            matrix.getValues(values);
        }

        MyLog.d("FACEINHOLE", "shapeScaleX:" + ((values[Matrix.MSCALE_X] / scaleX)));
        MyLog.d("FACEINHOLE", "shapeScaleY:" + ((values[Matrix.MSCALE_Y] / scaleX)));



        //create mask
        mask = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(mask);
        //paint
        maskCanvas.drawColor(Color.WHITE);
        // Shifts the canvas by the image's screen translation times the shape-to-image scale ratio
        // from the zoomed matrix, e.g. transX -100 with ratio 2 moves the drawing +200 px.
        maskCanvas.translate( -transX * (values[Matrix.MSCALE_X] / scaleX), -transY * (values[Matrix.MSCALE_Y] /scaleY));

        if(currentShape == SHAPE_FACE){
            faceShape.draw(maskCanvas);
        }else if(currentShape == SHAPE_SQUARE){
            squareShape.draw(maskCanvas);
        }else {
            mouthShape.draw(maskCanvas);
        }



        //CUT THE HOLE IN THE ORIGINAL
        Canvas originalCanvas = new Canvas(original);
        originalCanvas.translate( -transX * (values[Matrix.MSCALE_X] / scaleX), -transY * (values[Matrix.MSCALE_Y] /scaleY));

        // With isDrawOnlyHole set, the shape draws only its hole into the photo; the flags are
        // cleared right after, so later draws use the normal mode.
        faceShape.isDrawOnlyHole = true;
        mouthShape.isDrawOnlyHole = true;
        squareShape.isDrawOnlyHole = true;

        if(currentShape == SHAPE_FACE){
            faceShape.draw(originalCanvas);
        }else if(currentShape == SHAPE_SQUARE){
            squareShape.draw(originalCanvas);
        }else {
            mouthShape.draw(originalCanvas);
        }

        faceShape.isDrawOnlyHole = false;
        mouthShape.isDrawOnlyHole = false;
        squareShape.isDrawOnlyHole = false;

       //fin cut

        if(holes == 1){
            findSetRect();
        }

        try {
            MyLog.d("FACEINHOLE", "START SAVE MASK");
            FileOutputStream out = null;
            File imgFile = null;
            // Masks go under externalDataRoot when it is set, otherwise internalDataRoot, named
            // hash_holes, e.g. hash_2 for the second hole; the content is JPEG at quality 100 even
            // though the name has no extension.
            if(AppSettings.externalDataRoot != null){ imgFile = new File(AppSettings.externalDataRoot, scenarioHash + "_" + holes); }else{ imgFile = new File(AppSettings.internalDataRoot, scenarioHash + "_" + holes); }

            out = new FileOutputStream(imgFile);
            mask.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            MyLog.d("FACEINHOLE", "END SAVE MASK");

        } catch (FileNotFoundException e) {
            isOk = false;
        } catch (IOException e) {
            isOk = false;
        }

        return isOk;

    }

    //bounding box of the black hole pixels in the mask
    private void findSetRect(){
        // Finds the box of black pixels in the mask. Each black pixel widens the box, e.g. black
        // pixels at (10,40) and (30,20) give left 10, right 30, top 20, bottom 40. Right and
        // bottom are inclusive pixel coordinates, and if no pixel is black all four edges stay -1.
        holeRect = new Rect();
        int xleft = -1;
        int xright = -1;
        int ytop= -1;
        int ybottom = -1;
        int xmax = mask.getWidth();
        int ymax = mask.getHeight();
        // Scans every pixel from the bottom-right corner back to 0,0 with getPixel, so the cost
        // grows with the full mask area.
        for (int x=xmax;--x>=0;) {
            for (int y=ymax;--y>=0;) {
                // Only a pixel exactly equal to Color.BLACK counts; the scan runs on the in-memory
                // mask before it is compressed.
                if (mask.getPixel(x, y) == Color.BLACK) {
                    //set left
                    if(xleft == -1){
                        xleft = x;
                    }else if(xleft > x){
                        xleft = x;
                    }

                    //set right
                    if(xright == -1){
                        xright = x;
                    }else if(xright<x){
                        xright = x;
                    }

                    //set top
                    if(ytop == -1){
                        ytop = y;
                    }else if(ytop>y){
                        ytop = y;
                    }

                    //set bottom
                    if(ybottom == -1){
                        ybottom = y;
                    }else if(ybottom < y){
                        ybottom = y;
                    }
                }
            }
        }


        holeRect.left = xleft;
        holeRect.right = xright;
        holeRect.top = ytop;
        holeRect.bottom = ybottom;
    }

    private void makePreviewThumb(){
        // The thumbnail is 145x100. Example: a 600x400 photo gives ratio 145/600 ≈ 0.242, but 400
        // × 0.242 < 100, so ratio becomes 0.25 and the crop is 580x400. With hole left 100, xOff =
        // 75, then 75 + 580 > 600 moves it to 20; with top 50, yOff = 25, then 25 + 400 > 400
        // moves it to 0.
        float thumbWidth = 145;
        float thumbHeight = 100;
        float ratio = thumbWidth / original.getWidth();
        // A 25 px margin is left above and to the left of the hole when the photo has room for it.
        float xOff = holeRect.left - 25;

        //fix height
        if((original.getHeight() * ratio) < thumbHeight){
            ratio = thumbHeight / original.getHeight();
        }

        //left
        if(xOff < 0){
            xOff = 0;
        }

        //fix right
        if((xOff + (thumbWidth / ratio)) > original.getWidth()){
            xOff = original.getWidth() - (thumbWidth/ratio);
        }

        float yOff = holeRect.top - 25;
        //top
        if(yOff < 0){
            yOff = 0;
        }

        //fix bottom
        if((yOff + (thumbHeight / ratio)) > original.getHeight()){
            yOff = original.getHeight() - (thumbHeight / ratio);
        }

        FileOutputStream out = null;
        File imgFile = null;
        if(AppSettings.externalDataRoot != null){ imgFile = new File(AppSettings.externalDataRoot, "/mycache" + scenarioHash); }else{ imgFile = new File(AppSettings.internalDataRoot, "/mycache" + scenarioHash); }
        // Crops a region with the thumbnail's aspect ratio from original, then scales it to
        // exactly 145x100 without filtering.
        Bitmap ft = Bitmap.createBitmap(original, (int) xOff, (int) yOff, (int) (thumbWidth/ratio), (int) (thumbHeight/ratio));
        ft = Bitmap.createScaledBitmap(ft, (int) thumbWidth, (int) thumbHeight, false);
        try {
            out = new FileOutputStream(imgFile);
            ft.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            // A write failure is logged, and goFinal continues to generateFinal.
            MyLog.d("FACEINHOLE","");
        }
    }

    private boolean saveBase() {
        boolean isOk = true;

        try {
            MyLog.d("FACEINHOLE", "START SAVE BASE");
            FileOutputStream out = null;
            File imgFile = null;
            // The base photo, already cut for the first hole, is saved under the bare
            // scenarioHash, with no hole suffix.
            if(AppSettings.externalDataRoot != null){ imgFile = new File(AppSettings.externalDataRoot, scenarioHash); }else{ imgFile = new File(AppSettings.internalDataRoot, scenarioHash); }


            out = new FileOutputStream(imgFile);
            original.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            MyLog.d("FACEINHOLE", "END SAVE BASE");

        } catch (FileNotFoundException e) {
            isOk = false;
        } catch (IOException e) {
            isOk = false;
        }

        return isOk;

    }

    /**
     * The edit panel is hidden and the loading panel shown while saving runs off the UI thread;
     * the runOnUiThread block at the end restores them.
     */
    private void goNext(){
        panelEdit.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                //==================> FIRST SAVE = BASE ==>
                if(holes == 1){
                    // The base is written only on the first hole; later cuts go into original but
                    // aren't saved to the base file again.
                    saveBase();
                }


                //==================> MASKS==========>
                generateSaveMask();
                //recycle
                mask.recycle();

                //==================> CLEAR
                faceShape.reset();
                squareShape.reset();
                mouthShape.reset();
                // Incremented only after the save, so the next mask file gets the next number.
                holes++;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Views are only touched on the UI thread.
                        if(holes > 1){
                            faceShape.setVisibility(View.GONE);
                            squareShape.setVisibility(View.GONE);
                            mouthShape.setVisibility(View.GONE);
                        }
                        mStudioImage.zoomcenter(1);

                        panelEdit.setVisibility(View.VISIBLE);
                        loadingPanel.setVisibility(View.GONE);
                    }
                });
            }
        }).start();

    }

    /**
     * Unlike goNext, this does not increment holes, so numHoles in generateFinal counts the
     * current hole too; the loading panel stays up until finish.
     */
    private void goFinal(){
        panelEdit.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {

                //==================> FIRST SAVE = BASE ==>
                if(holes == 1){
                    saveBase();
                }


                //==================> MASKS ===========>
                generateSaveMask();

                //==================> PREVIEW CROP ===========>
                makePreviewThumb();


                //make final utilities
                generateFinal();
            }
        }).start();

    }

    //=======> LOAD PICKED OR CAPTURED PHOTO
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and the source panel stays.
        if(resultCode == RESULT_OK){

            boolean isSnap = false;
            Uri photoURI = null;


            switch (requestCode) {
                case PICK_PHOTO:
                    // When the intent or its data URI is missing, the file written to snapFile
                    // through EXTRA_OUTPUT is used and flagged for deletion.
                    if (data != null && data.getData() != null) {
                        photoURI = data.getData();
                    } else {
                        isSnap = true;
                        photoURI = Uri.fromFile(snapFile);
                    }
                    break;
                case TAKE_PHOTO:
                    if (data != null && data.getData() != null) {
                        photoURI = data.getData();
                    } else {
                        isSnap = true;
                        photoURI = Uri.fromFile(snapFile);
                    }
                    break;

            }

            String real;
            if(!isSnap){
                // file URIs map straight to a path; any other URI goes through
                // MiscUtils.getRealPathFromURI.
                if(photoURI != null && photoURI.toString().contains("file://")){
                    real = photoURI.getPath();
                }else if(photoURI != null && photoURI.getScheme().contains("file")){
                    real = photoURI.getPath();
                }else{
                    real = MiscUtils.getRealPathFromURI(photoURI, MyScenario.this);
                }
            }else{
                real = snapFile.getAbsolutePath();
            }


            try {

                Orientation orientation = BitmapImageInfo.getBitmapOrientation(real);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                FileInputStream in = new FileInputStream(real);
                // The first pass only computes inSampleSize against the screen width; it consumes
                // the stream, so the file is opened again for the actual decode.
                opts.inSampleSize = MiscUtils.loadPrescaledBitmapSize(in, AppSettings.screenWidth);
                in.close();
                in = new FileInputStream(real);
                original = BitmapFactory.decodeStream(in, null, opts);
                in.close();
                Matrix matrix = new Matrix();

                // Each of the three orientation values maps to a rotation about the centre; any
                // other value leaves the bitmap as decoded.
                if(orientation == Orientation.LEFT_BOTTOM){
                    matrix.setRotate(90, original.getWidth() / 2,original.getHeight()/2);
                }else if(orientation == Orientation.TOP_RIGHT){
                    matrix.setRotate(-90, original.getWidth() / 2,original.getHeight()/2);
                }else if(orientation == Orientation.RIGHT_BOTTOM){
                    matrix.setRotate(180, original.getWidth() / 2,original.getHeight()/2);
                }else{
                    matrix = null;
                }


                if(matrix != null){
                    original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
                }


                //convert to mutable
                original = MiscUtils.convertToMutable(original, getFilesDir());

                //double check for convert mutable

                if(!original.isMutable()){
                    original = original.copy(original.getConfig(),true);
                }

                mStudioImage.setImageBitmap(original);
                mStudioImage.reset();
                // Same fit-to-width and vertical centring as setPhotoFromFB.
                float newscale = (float) AppSettings.screenWidth / original.getWidth();
                mStudioImage.zoomlefttop(newscale);
                mStudioImage.pan(0, -(AppSettings.screenHeight / 2 - (original.getHeight() / 2) * newscale));
                System.gc();
                // The temporary capture file is removed only after the bitmap has been decoded.
                if(isSnap)snapFile.delete();
                goEditMode();
            } catch (Exception e) {
                // Any exception while loading, including a failed decode, is only logged, and the
                // source panel stays up.
                MyLog.d("FACEINHOLE", e, "photo not loaded");
            }
        }
    }

    /**
     * Passed to FbScreen through setFBListener when its button is pressed.
     */
    private FbScreen.OnFBListener onFBListener = new FbScreen.OnFBListener() {
        @Override
        public void onPhotoSelected(Bitmap picture) {
            setPhotoFromFB(picture);
        }
    };

    //=====> UTILS
    @Override
    public void onCreateClick(){
        // A click on a shape view slides the shapes panel down if it is showing; if it is already
        // hidden, nothing happens.
        if(!isHide){
            showHidePanelShapes();
        }
    }

    @Override
    public void onImageSearchItemSelected(final Bitmap picture) {
        // Views may be touched only on the UI thread, so the bitmap reaches setPhotoFromFB through
        // runOnUiThread whatever thread ImageSearch calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPhotoFromFB(picture);
            }
        });
    }
}
