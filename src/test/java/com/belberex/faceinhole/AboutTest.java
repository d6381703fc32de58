/*
 * Drives the About screen, opened from the main Faceinhole activity, through its restore-purchases
 * flow and its links to other apps. Each test builds the main activity in setUp with ads switched
 * on, then opens About from the intent the about button starts. Restore tests fill
 * InAppsAndroidV2.paidSkus before About opens, then check the count in the completion dialog, the
 * settings preferences, the ads flag and the video database. tearDown empties paidSkus and resets
 * both AppSettings flags, because these are static and would otherwise carry into the next test.
 */
package com.belberex.faceinhole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.belberex.faceinhole.model.Video;
import com.zenrodor.inapps.InAppsAndroidV2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutTest {
	private Faceinhole fih;

	@Before
	public void setUp() throws Exception {
		StandIn.up();
		// Set before the activity is built, so every test starts with ads shown whatever an
		// earlier test left behind.
		AppSettings.useAds = true;
		fih = Robolectric.buildActivity(Faceinhole.class).setup().get();
	}

	@After
	public void tearDown() {
		InAppsAndroidV2.paidSkus.clear();
		AppSettings.useAds = true;
		AppSettings.useAmazonServices = false;
	}

	/**
	 * Builds About from the very intent the main screen started, so the screen gets whatever
	 * extras the main activity puts in it.
	 */
	private About openAbout() {
		fih.findViewById(R.id.bt_about).performClick();
		Intent intent = shadowOf(fih).getNextStartedActivity();
		return Robolectric.buildActivity(About.class, intent).setup().get();
	}

	/**
	 * Confirms the question dialog, then waits until a newer dialog has replaced it and returns
	 * that dialog's message, which is the restore result; the identity check against the question
	 * dialog is how the test knows the result has arrived.
	 */
	private String restore(About about) throws Exception {
		about.findViewById(R.id.btRestore).performClick();
		final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != ask);
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void unpaidRestoreRestoresNothing() throws Exception {
		About about = openAbout();
		assertEquals("ver.1.0", ((android.widget.TextView) about.findViewById(R.id.textVersion)).getText().toString());
		// With no paid SKUs the completion message is formatted with a count of 0, and none of the
		// purchase effects checked in the next test take place.
		assertEquals(about.getString(R.string.STR_RESTORE_PURCHASES_COMPLETE_MSG, 0), restore(about));
		assertFalse(fih.getSharedPreferences("settings", 0).getBoolean("create", false));
		assertTrue(AppSettings.useAds);
	}

	@Test
	public void paidRestoreLandsEachPurchase() throws Exception {
		final android.widget.LinearLayout videos = (android.widget.LinearLayout) fih.findViewById(R.id.videos_list);
		// Waits for the video list to show its one entry before paying; the later getVideo(7)
		// expects that video to be in the database already.
		StandIn.waitFor(() -> videos.getChildCount() == 1);
		// Three SKUs (the create unlock, no-ads, and video 7 built from the video prefix plus its
		// id) make the completion message count 3.
		InAppsAndroidV2.paidSkus.add(AppSettings.inAppID);
		InAppsAndroidV2.paidSkus.add("com.belberex.faceinhole.noads");
		InAppsAndroidV2.paidSkus.add(AppSettings.inAppVideoIDPrefix + ".7");
		About about = openAbout();
		assertEquals(about.getString(R.string.STR_RESTORE_PURCHASES_COMPLETE_MSG, 3), restore(about));
		assertTrue(fih.getSharedPreferences("settings", 0).getBoolean("create", false));
		assertFalse(AppSettings.useAds);
		assertTrue(fih.getSharedPreferences("settings", 0).getBoolean("noads", false));
		Video video = AppSettings.videoDb.getVideo(7);
		assertEquals(1, video.isbuy);
		// Opening About already took the one started intent, so anything still queued on the main
		// activity would have been started by the restore.
		assertTrue("restoring create does not open it", shadowOf(fih).getNextStartedActivity() == null);
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void storeAddressFollowsTheCountry() {
		About about = openAbout();
		about.findViewById(R.id.btBedtime).performClick();
		// The German locale picks the .de variant of the app id in the store link.
		assertEquals("market://details?id=com.belberex.bedtime.de", shadowOf(about).getNextStartedActivity().getDataString());
	}

	@Test
	public void alternateStoreOpensTheTappedApp() {
		// With this flag on, the link uses the alternate store's web page instead of the market
		// scheme.
		AppSettings.useAmazonServices = true;
		About about = openAbout();
		about.findViewById(R.id.btBebops).performClick();
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.belberex.bebops", shadowOf(about).getNextStartedActivity().getDataString());
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void countryOutsideTheTableGetsEnglish() {
		About about = openAbout();
		about.findViewById(R.id.btBible).performClick();
		// Japan has no variant of its own, so the app id falls back to .en.
		assertEquals("market://details?id=com.belberex.bible.en", shadowOf(about).getNextStartedActivity().getDataString());
	}
}
