/*
 * Checks Studio rules beyond the main photo flow. These are how the seek bar's brightness and
 * contrast levels become the colour matrix on the studio image and how reset clears them, and that
 * a flip keeps the image rectangle in place. They also cover a downloaded scenario opening from
 * the cache and a deleted scenario file being fetched again, and how the interstitial counter in
 * the "settings" preferences advances and wraps. Each test opens Studio from the main screen
 * through StudioTest's helpers and waits for the sources panel before it acts.
 */
package com.belberex.faceinhole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudioRulesTest {

	@Before
	public void setUp() throws Exception {
		StandIn.up();
		AppSettings.useAds = true;
		StudioTest.grantPermissions();
	}

	private static Studio loaded(int position) throws Exception {
		// Thirteen is the grid count the main screen must reach with the server up. The
		// two-argument form is for cases with fewer tiles, such as when the server is down.
		return loaded(position, 13);
	}

	private static Studio loaded(int position, int shown) throws Exception {
		final Studio studio = StudioTest.openFromMainScreen(position, shown);
		// Studio is ready for input once its sources panel turns visible, which happens after the
		// scenario has loaded.
		StandIn.waitFor(() -> studio.findViewById(R.id.panel_sources).getVisibility() == View.VISIBLE);
		return studio;
	}

	/**
	 * In the row-major 4x5 array that getArray returns, index 0 is the red scale and index 4 the
	 * red offset, which the tests below read.
	 */
	private static float[] matrix(Studio studio) {
		android.graphics.ColorMatrix matrix = new android.graphics.ColorMatrix();
		((ColorMatrixColorFilter) ((ImageView) studio.findViewById(R.id.studio_image)).getColorFilter()).getColorMatrix(matrix);
		return matrix.getArray();
	}

	@Test
	public void seekBarLevelsBuildTheColourMatrix() throws Exception {
		final Studio studio = loaded(1);
		studio.findViewById(R.id.source_cam).performClick();
		android.content.Intent camera = org.robolectric.Shadows.shadowOf(studio).getNextStartedActivityForResult().intent;
		// The camera intent names its output file as a Uri extra, and the test writes a grey JPEG
		// there as if the camera had taken it.
		File snap = new File(((android.net.Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
		java.nio.file.Files.copy(StudioTest.photoFile(Color.GRAY).toPath(), snap.toPath());
		org.robolectric.Shadows.shadowOf(studio).receiveResult(camera, android.app.Activity.RESULT_OK, null);
		StandIn.waitFor(() -> studio.findViewById(R.id.panel_edits_top).getVisibility() == View.VISIBLE);
		assertFalse("the camera's file is removed once read", snap.exists());
		SeekBar seek = (SeekBar) studio.findViewById(R.id.seekbar);
		seek.setProgress(100);
		// Brightness 100 must give an offset of 50, so the bar's midpoint of 50 means no change.
		assertEquals("brightness 100 adds 50", 50f, matrix(studio)[4], 0.01f);
		assertEquals(1f, matrix(studio)[0], 0.01f);

		studio.findViewById(R.id.contrast).performClick();
		// Switching to contrast moves the bar to that level, which is still at its neutral 50.
		assertEquals("the bar shows the contrast level", 50, seek.getProgress());
		seek.setProgress(100);
		assertEquals("contrast 100 doubles", 2f, matrix(studio)[0], 0.01f);
		assertEquals("brightness is not scaled by contrast", 50f, matrix(studio)[4], 0.01f);

		studio.findViewById(R.id.reset).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the dialog's click handler finish before the matrix is read.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1f, matrix(studio)[0], 0.01f);
		assertEquals(0f, matrix(studio)[4], 0.01f);

		studio.findViewById(R.id.bright).performClick();
		seek.setProgress(100);
		studio.findViewById(R.id.contrast).performClick();
		studio.findViewById(R.id.reset).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		// Here contrast is the selected level and is still at 50 when reset is pressed, so the bar
		// does not move, yet the brightness offset must still drop to 0.
		assertEquals("a reset with the bar already at 50 clears the filter too", 0f, matrix(studio)[4], 0.01f);
	}

	@Test
	public void flipsKeepTheImageInPlace() {
		// The bitmap is 40 by 20, not square, so a flip that moved or turned the image would
		// change the rectangle.
		StudioImage image = new StudioImage(org.robolectric.RuntimeEnvironment.getApplication(), null);
		image.setImageBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
		RectF before = image.getImageRect();
		image.flipH();
		assertEquals(before, image.getImageRect());
		image.flipV();
		assertEquals(before, image.getImageRect());
	}

	/**
	 * The load counts the use on its own thread after it shows the scene.
	 */
	private static void waitForUses(int uses) throws Exception {
		// countUse is read from the database again on each poll, so the wait ends as soon as the
		// background count lands.
		StandIn.waitFor(() -> AppSettings.db.getScenario("castle02").countUse == uses);
	}

	@Test
	public void downloadedScenarioOpensFromTheCacheAndAMissingFileIsFetchedAgain() throws Exception {
		// The first open downloads castle02 and counts one use. The server is then stopped, so the
		// second open can only come from the cache, and the grid shows one tile.
		loaded(1).finish();
		waitForUses(1);
		StandIn.down();
		try {
			loaded(0, 1);
		} finally {
			// The server is restarted in finally, so later tests find it up even if the cached
			// open fails.
			StandIn.up();
		}
		waitForUses(2);

		File mask = new File(AppSettings.internalDataRoot, "castle02_1");
		// Deleting one of the scenario's files makes the next open fetch it again, and the use
		// count starts over at one.
		assertTrue(mask.delete());
		final Studio studio = loaded(1);
		assertTrue(mask.exists());
		waitForUses(1); // recorded anew

		// The database helper's lock holds back the load's use count, so a load that ran on this
		// thread would have counted already.
		synchronized (AppSettings.db) {
			studio.setScenarioFromCache();
			assertEquals("the cached load runs off the caller's thread", 1, AppSettings.db.getScenario("castle02").countUse);
		}
		// Once the lock is released, the background load records its second use.
		waitForUses(2);
	}

	@Test
	public void interstitialShowsEveryCycleThenCountsAgain() throws Exception {
		SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
		// With the counter at 1, a press on "another" finishes Studio and raises the counter to 2.
		prefs.edit().putInt("interstitial", 1).commit();
		Studio studio = loaded(1);
		studio.findViewById(R.id.another).performClick();
		assertTrue(studio.isFinishing());
		assertEquals(2, prefs.getInt("interstitial", 0));

		// At the cycle value the press resets the counter to 0, and Studio finishes only later, so
		// the test polls isFinishing instead of asserting at once.
		prefs.edit().putInt("interstitial", AppSettings.interstitialCycle).commit();
		final Studio shown = loaded(1);
		shown.findViewById(R.id.another).performClick();
		assertEquals(0, prefs.getInt("interstitial", -1));
		StandIn.waitFor(() -> shown.isFinishing());
	}
}
