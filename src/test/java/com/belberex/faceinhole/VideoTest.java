/*
 * Covers the video part of the app. A video is opened from the main screen's videos panel into
 * VideoInApp, bought, and rendered with the user's photo in VideoStudio, and a video catalogue is
 * merged into the local database. A purchase is simulated by adding its product id to
 * InAppsAndroidV2.paidSkus, and tearDown clears that set so no purchase carries into the next
 * test. openFromPanel waits for the single list entry and for the player view's expected content
 * description. buy() then buys video 7 and builds VideoStudio from the intent that starts.
 */
package com.belberex.faceinhole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.belberex.faceinhole.model.Video;
import com.belberex.faceinhole.video.VideoInApp;
import com.belberex.faceinhole.video.VideoStudio;
import com.zenrodor.inapps.InAppsAndroidV2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {
	private Faceinhole fih;

	@Before
	public void setUp() throws Exception {
		StandIn.up();
		// The device folder the app runs ffmpeg from.
		new File("/data/data/com.belberex.faceinhole").mkdirs();
		fih = Robolectric.buildActivity(Faceinhole.class).setup().get();
	}

	@After
	public void tearDown() {
		InAppsAndroidV2.paidSkus.clear();
	}

	private VideoInApp openFromPanel() throws Exception {
		final LinearLayout list = (LinearLayout) fih.findViewById(R.id.videos_list);
		fih.findViewById(R.id.bt_videos).performClick();
		// The panel's list is filled in the background, and exactly one entry is expected.
		StandIn.waitFor(() -> list.getChildCount() == 1);
		list.getChildAt(0).performClick();
		Intent intent = shadowOf(fih).getNextStartedActivity();
		assertEquals(VideoInApp.class.getName(), intent.getComponent().getClassName());
		VideoInApp inApp = Robolectric.buildActivity(VideoInApp.class, intent).setup().get();
		StandIn.waitFor(() -> "dQw4w9WgXcQ".equals(inApp.findViewById(R.id.youtube_view).getContentDescription()));
		return inApp;
	}

	private VideoStudio buy() throws Exception {
		VideoInApp inApp = openFromPanel();
		// Opening the in-app screen marks video 7 as viewed before any purchase.
		assertEquals(1, AppSettings.videoDb.getVideo(7).isview);
		// The product id is the app's video prefix plus ".7", and listing it as paid makes the buy
		// succeed.
		InAppsAndroidV2.paidSkus.add(AppSettings.inAppVideoIDPrefix + ".7");
		inApp.findViewById(R.id.buy).performClick();
		// After a paid buy the in-app screen starts VideoStudio only later, so the test waits for
		// that start and then checks the bought flag.
		StandIn.waitFor(() -> shadowOf(inApp).peekNextStartedActivity() != null);
		assertEquals(1, AppSettings.videoDb.getVideo(7).isbuy);
		Intent intent = shadowOf(inApp).getNextStartedActivity();
		return Robolectric.buildActivity(VideoStudio.class, intent).setup().get();
	}

	@Test
	public void boughtVideoIsRenderedWithThePhoto() throws Exception {
		final VideoStudio studio = buy();

		Bitmap photo = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// A black strip 10 pixels high along the photo's top makes its first rows distinct from
		// the red body, which the cut checks below rely on.
		new android.graphics.Canvas(photo).drawRect(0, 0, 320, 10, new android.graphics.Paint());
		studio.setPhotoFromFB(photo);
		// The photo is in place once the studio image has been laid out with a width.
		StandIn.waitFor(() -> studio.findViewById(R.id.studio_image).getWidth() > 0);
		studio.findViewById(R.id.nextStep).performClick();
		StandIn.waitFor(() -> studio.findViewById(R.id.panel_destinations).getVisibility() == View.VISIBLE);

		Bitmap frame = BitmapFactory.decodeFile(new File(studio.getFilesDir(), "workvideo/fundo0001.jpg").getPath());
		// The first frame is sampled at (100,100) on the face, (10,10) on the background and
		// (10,220) on the top layer.
		int face = frame.getPixel(100, 100), background = frame.getPixel(10, 10), top = frame.getPixel(10, 220);
		assertTrue("the face shows the photo", Color.red(face) > 200 && Color.green(face) < 60);
		assertTrue("the frame's background", Color.green(background) > 100 && Color.red(background) < 140);
		assertTrue("the top layer", Color.red(top) > 100 && Color.blue(top) > 100 && Color.green(top) < 60);
		int cut = frame.getPixel(100, 55), firstRow = frame.getPixel(100, 65);
		// At y 55 the frame still shows background, and at y 65 it shows the photo's dark strip,
		// so the photo is drawn from its first row below an empty band.
		assertTrue("a negative top leaves the face's first rows empty", Color.green(cut) > 100 && Color.red(cut) < 140);
		assertTrue("then the cut starts at the photo's first row", Color.red(firstRow) < 60 && Color.green(firstRow) < 60);
		// Frames are named "fundo" with a four-digit index starting at 0001, and three coords
		// entries give three frames.
		assertEquals("one frame per coords entry, numbered from 1", List.of("fundo0001.jpg", "fundo0002.jpg", "fundo0003.jpg"),
				Arrays.asList(new File(studio.getFilesDir(), "workvideo").list((dir, name) -> name.startsWith("fundo"))).stream().sorted().toList());
		// Exactly one MP4 with the MyFIH_ prefix must exist, and its size check rules out an empty
		// or near-empty file.
		File[] mp4 = studio.getFilesDir().listFiles((dir, name) -> name.startsWith("MyFIH_") && name.endsWith(".mp4"));
		assertEquals(1, mp4.length);
		assertTrue(mp4[0].length() > 1000);

		studio.findViewById(R.id.email).performClick();
		Intent mail = shadowOf(studio).getNextStartedActivity();
		assertEquals("the mail attaches the rendered video", Uri.fromFile(mp4[0]), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// The test waits until the latest wake lock is released.
		StandIn.waitFor(() -> !org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void onMountedStorageTheStudioFindsTheUnzippedVideo() throws Exception {
		// The main activity is built again after the storage state changes, so the buy runs with
		// storage mounted.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		fih = Robolectric.buildActivity(Faceinhole.class).setup().get();
		VideoStudio studio = buy();
		assertTrue(new File(AppSettings.externalDataRoot, "video7/facescenario.png").exists());
		// The frame height is the screen width scaled by 240/320, so a screen 320 pixels wide
		// gives 240.
		assertEquals(AppSettings.screenWidth * 240 / 320, studio.findViewById(R.id.studio_frame).getLayoutParams().height);
	}

	@Test
	public void unpaidBuyShowsTheErrorAndDownloadsNothing() throws Exception {
		VideoInApp inApp = openFromPanel();
		inApp.findViewById(R.id.buy).performClick();
		// Without a paid product the buy shows INAPPS_ERROR in a dialog and starts nothing.
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(inApp.getString(R.string.INAPPS_ERROR),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNull(shadowOf(inApp).getNextStartedActivity());
		assertEquals(0, AppSettings.videoDb.getVideo(7).isbuy);
		// Nothing is downloaded, so there is no video7 folder under internal storage.
		assertFalse(new File(AppSettings.internalDataRoot, "video7").exists());
	}

	@Test
	public void catalogueAddsNewVideosAndRemovesInvalidOnes() throws Exception {
		// The merge is checked against video 7, which must already be in the database from the
		// main screen's load.
		StandIn.waitFor(() -> AppSettings.videoDb.videoExists(7));
		com.belberex.faceinhole.model.FihJSONVideo catalogue = new com.google.gson.Gson().fromJson(
				"{\"videos\":[{\"id\":\"9\",\"title\":\"New\",\"face_coords\":[1,-2,3,4,5,6]},{\"id\":\"7\",\"title\":\"Changed\"}],"
						+ "\"validIds\":[9]}", com.belberex.faceinhole.model.FihJSONVideo.class);
		Faceinhole.mergeVideos(catalogue);
		assertFalse(AppSettings.videoDb.videoExists(7));
		Video added = AppSettings.videoDb.getVideo(9);
		assertEquals("1,-2,3,4,5,6", added.facecoords);
		assertEquals("New", added.title);
	}
}
