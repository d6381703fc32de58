/*
 * Runs the whole photo flow of Studio against the server started by StandIn. It opens a scenario
 * from the main screen, fills the first hole from a library pick and the second through the
 * image-search callback, then moves on to the destinations panel. From there it saves, shares by
 * mail and taps the promotion button. The static helpers grant permissions, make solid-colour
 * JPEGs, open Studio at a grid position and simulate a library pick, and StudioRulesTest uses them
 * too. The saved JPEG is checked by sampling pixels inside each hole and in the scene.
 */
package com.belberex.faceinhole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudioTest {

	@Before
	public void setUp() throws Exception {
		StandIn.up();
		AppSettings.useAds = true;
		grantPermissions();
	}

	static void grantPermissions() {
		// The permissions are granted on the Robolectric application, so Studio's storage and
		// camera checks pass without a prompt.
		ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
		app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA);
	}

	/**
	 * Builds a 320 by 320 photo of one colour saved at JPEG quality 95, so sampled pixels stay
	 * close to that colour. The temp file is the caller's to use.
	 */
	static File photoFile(int color) throws Exception {
		Bitmap photo = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		photo.eraseColor(color);
		File file = File.createTempFile("photo", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	static Studio openFromMainScreen(int position) throws Exception {
		// Thirteen is the number of scenarios the main screen shows with the server up.
		return openFromMainScreen(position, 13);
	}

	static Studio openFromMainScreen(int position, int shown) throws Exception {
		Faceinhole fih = Robolectric.buildActivity(Faceinhole.class).setup().get();
		final GridView grid = (GridView) fih.findViewById(R.id.grid);
		// The grid fills in the background, so a click before the count is reached could hit a
		// missing item.
		StandIn.waitFor(() -> grid.getAdapter().getCount() == shown);
		shadowOf(grid).performItemClick(position);
		Intent intent = shadowOf(fih).getNextStartedActivity();
		// The Studio intent is taken from the main activity's queue of started activities and
		// replayed into a separately built Studio.
		return Robolectric.buildActivity(Studio.class, intent).setup().get();
	}

	static void pickFromLibrary(Studio studio, File photo) throws Exception {
		studio.findViewById(R.id.source_lib).performClick();
		Intent pick = shadowOf(studio).getNextStartedActivityForResult().intent;
		// The pick result carries a file Uri for the photo, and the edit panel turning visible
		// marks the load as done.
		shadowOf(studio).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		StandIn.waitFor(() -> studio.findViewById(R.id.panel_edits_top).getVisibility() == View.VISIBLE);
	}

	@Test
	public void twoHolesAreFilledAndTheResultSaved() throws Exception {
		final Studio studio = openFromMainScreen(0);
		StandIn.waitFor(() -> studio.findViewById(R.id.panel_sources).getVisibility() == View.VISIBLE);
		assertTrue(AppSettings.db.scenarioExists("beach01"));
		// The server's record of this scenario's view appears as a file under its data folder some
		// time after the open, so the test waits for it.
		StandIn.waitFor(() -> new File(StandIn.data(), "views/beach01").exists());

		pickFromLibrary(studio, photoFile(Color.RED));
		studio.findViewById(R.id.nextStep).performClick();
		StandIn.waitFor(() -> studio.findViewById(R.id.panel_sources).getVisibility() == View.VISIBLE);

		Bitmap blue = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		studio.onImageSearchItemSelected(blue);
		StandIn.waitFor(() -> studio.findViewById(R.id.panel_edits_top).getVisibility() == View.VISIBLE);
		studio.findViewById(R.id.nextStep).performClick();
		StandIn.waitFor(() -> studio.findViewById(R.id.panel_destinations).getVisibility() == View.VISIBLE);

		studio.findViewById(R.id.save).performClick();
		// Saving must leave exactly one fih*.jpg in the app's files folder.
		File[] saved = studio.getFilesDir().listFiles((dir, name) -> name.startsWith("fih") && name.endsWith(".jpg"));
		assertEquals(1, saved.length);
		Bitmap result = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(320, result.getWidth());
		// The sample points are (80,110) inside the first hole, (240,110) inside the second and
		// (160,20) near the top of the green scene.
		int hole1 = result.getPixel(80, 110), hole2 = result.getPixel(240, 110), scene = result.getPixel(160, 20);
		assertTrue("first hole shows the photo", Color.red(hole1) > 200 && Color.green(hole1) < 60);
		assertTrue("second hole shows the photo", Color.blue(hole2) > 200 && Color.red(hole2) < 60);
		assertTrue("the scene stays", Color.green(scene) > 100 && Color.red(scene) < 80);

		studio.findViewById(R.id.email).performClick();
		Intent mail = shadowOf(studio).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail's stream extra must point at a non-empty file.
		assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
		studio.findViewById(R.id.funtastic).performClick();
		assertEquals(studio.getString(R.string.download_funtastic),
				shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage().toString());
	}
}
