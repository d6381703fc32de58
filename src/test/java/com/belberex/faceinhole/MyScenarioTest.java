/*
 * Covers making the user's own scenario. The create button stays locked until the create purchase
 * is owned; openPaidCreate adds that SKU to InAppsAndroidV2.paidSkus before clicking, and tearDown
 * removes it again. MyScenario then takes a photo from the camera or library, lets holes be
 * placed, and saves the scenario, its thumbnail and one mask per hole. The last test reopens the
 * saved scenario from the main grid in Studio to check that the face hole is cut.
 */
package com.belberex.faceinhole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.belberex.faceinhole.create.MyScenario;
import com.belberex.faceinhole.model.FihPhoto;
import com.belberex.faceinhole.model.Scenario;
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
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyScenarioTest {
	private Faceinhole fih;

	@Before
	public void setUp() throws Exception {
		StandIn.up();
		fih = Robolectric.buildActivity(Faceinhole.class).setup().get();
	}

	@After
	public void tearDown() {
		InAppsAndroidV2.paidSkus.clear();
	}

	@Test
	public void createStaysClosedWhileUnpaid() throws Exception {
		// With no SKU owned, clicking create shows the INAPPS_ERROR dialog and starts nothing.
		fih.findViewById(R.id.bt_create).performClick();
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertNull(shadowOf(fih).getNextStartedActivity());
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
				.equals(fih.getString(R.string.INAPPS_ERROR)));
	}

	/**
	 * Sends down, move and up at the same x, so the shape is dragged by dy; the arguments to
	 * obtain are down time, event time, action, x, y and meta state.
	 */
	private static void drag(View shape, float x, float y, float dy) {
		long t = SystemClock.uptimeMillis();
		shape.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shape.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		shape.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	private MyScenario openPaidCreate() throws Exception {
		InAppsAndroidV2.paidSkus.add(AppSettings.inAppID);
		fih.findViewById(R.id.bt_create).performClick();
		// The start comes after the purchase check answers, so the test peeks until an intent is
		// queued and only then takes it.
		StandIn.waitFor(() -> shadowOf(fih).peekNextStartedActivity() != null);
		Intent started = shadowOf(fih).getNextStartedActivity();
		assertEquals(MyScenario.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(MyScenario.class, started).setup().get();
	}

	@Test
	public void cameraPhotoOpensTheEditor() throws Exception {
		MyScenario create = openPaidCreate();
		create.findViewById(R.id.source_cam).performClick();
		// The camera intent carries an output Uri; the test writes the photo to that file itself
		// and returns RESULT_OK with no data, so the screen must read the photo from that file.
		Intent camera = shadowOf(create).getNextStartedActivityForResult().intent;
		assertEquals("the camera is asked for a photo it hands back", MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File snap = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		java.nio.file.Files.copy(StudioTest.photoFile(Color.RED).toPath(), snap.toPath());
		shadowOf(create).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, create.findViewById(R.id.panel_edit).getVisibility());
	}

	@Test
	public void twoHoleScenarioIsMadeAndOpensInStudio() throws Exception {
		final MyScenario create = openPaidCreate();

		// A 320 by 640 photo is twice as tall as it is wide, so scaled to the screen width it has
		// room above and below and is centred vertically.
		Bitmap photo = Bitmap.createBitmap(320, 640, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		File file = File.createTempFile("tall", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		create.findViewById(R.id.source_lib).performClick();
		Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(View.VISIBLE, create.findViewById(R.id.panel_edit).getVisibility());
		RectF fit = ((StudioImage) create.findViewById(R.id.studio_image)).getImageRect();
		assertEquals("fits the screen width", new RectF(0, fit.top, AppSettings.screenWidth, fit.bottom), fit);
		assertEquals("centred vertically", AppSettings.screenHeight / 2f, fit.centerY(), 0.5f);

		// Adds a second hole to the face hole already in place, which is why the saved scenario
		// has two holes and two masks.
		create.findViewById(R.id.create_hole).performClick();
		StandIn.waitFor(() -> create.findViewById(R.id.panel_edit).getVisibility() == View.VISIBLE);
		create.findViewById(R.id.shape_square).performClick();
		// Drags the square up by 150 pixels, away from the face hole, so the two masks cover
		// different points.
		drag(create.findViewById(R.id.square_path), 160, 235, -150);
		create.findViewById(R.id.nextStep).performClick();
		StandIn.waitFor(() -> create.isFinishing());

		Scenario mine = AppSettings.db.getMyScenarios().get(0);
		assertEquals(2, mine.numHoles);
		final GridView grid = (GridView) fih.findViewById(R.id.grid);
		StandIn.waitFor(() -> grid.getAdapter().getCount() == 1);
		// The thumbnail is saved as mycache plus the scenario id, the name read for category 20.
		Bitmap thumb = BitmapFactory.decodeFile(new File(AppSettings.internalDataRoot, "mycache" + mine.scenarioId).getPath());
		assertEquals("the crop is kept inside the photo", 145, thumb.getWidth());
		assertEquals(100, thumb.getHeight());
		// Masks are saved as id_1 and id_2, black inside their hole and white outside.
		Bitmap mask1 = BitmapFactory.decodeFile(new File(AppSettings.internalDataRoot, mine.scenarioId + "_1").getPath());
		Bitmap mask2 = BitmapFactory.decodeFile(new File(AppSettings.internalDataRoot, mine.scenarioId + "_2").getPath());
		assertTrue("face hole", mask1.getPixel(79, 155) == Color.BLACK && mask1.getPixel(79, 85) == Color.WHITE);
		assertTrue("square hole", mask2.getPixel(79, 85) == Color.BLACK && mask2.getPixel(79, 155) == Color.WHITE);

		shadowOf(grid).performItemClick(0);
		Intent open = shadowOf(fih).getNextStartedActivity();
		assertEquals(mine.scenarioId, ((FihPhoto) open.getSerializableExtra("photo")).id);
		final Studio studio = Robolectric.buildActivity(Studio.class, open).setup().get();
		StandIn.waitFor(() -> studio.findViewById(R.id.panel_sources).getVisibility() == View.VISIBLE);
		// Studio writes the base with its holes cut to tempbase in its files folder.
		Bitmap cut = BitmapFactory.decodeFile(new File(studio.getFilesDir(), "tempbase").getPath());
		assertEquals("the face hole is cut", 0, Color.alpha(cut.getPixel(79, 155)));
		assertEquals("the rest stays", 255, Color.alpha(cut.getPixel(79, 85)));
	}
}
