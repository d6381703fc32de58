/*
 * Posts a picture from TwitterActivity to the server started by StandIn and checks the outcome
 * through toasts and the files that server writes. setUp passes a green JPEG as the "file" extra
 * and signs in, so the post layout shows. tweet() presses post and returns the text of the toast
 * it raises. One test checks the upload, the posted text and signing out, and the other stops the
 * server and expects the failure toast.
 */
package com.belberex.faceinhole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwitterTest {
	private TwitterActivity screen;

	@Before
	public void setUp() throws Exception {
		StandIn.up();
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TwitterActivity.class)
				.putExtra("file", StudioTest.photoFile(Color.GREEN));
		screen = Robolectric.buildActivity(TwitterActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.signin).getVisibility());
		screen.findViewById(R.id.signin).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_post).getVisibility());
	}

	private String tweet() throws Exception {
		// Resetting clears any earlier toast, so the wait below ends only on the toast this post
		// raises.
		ShadowToast.reset();
		screen.findViewById(R.id.bt_post).performClick();
		StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void pictureIsUploadedAndTheTweetCarriesItsUrl() throws Exception {
		assertEquals(screen.getString(R.string.TWEET_POSTED), tweet());
		File media = null;
		for (File f : StandIn.uploads()) {
			// The last upload whose name has this prefix is taken as the picture.
			media = f.getName().startsWith("twitpic-") ? f : media;
		}
		// The id is the second dash-separated piece of the name, so a file named "twitpic-12"
		// gives "12", which the posted text must end with.
		String id = media.getName().split("-")[1];
		String tweets = new String(Files.readAllBytes(new File(StandIn.data(), "uploads/tweets.txt").toPath()));
		assertTrue(tweets, tweets.contains(screen.getString(R.string.fb_post_message) + ". http://twitpic.com/" + id));

		screen.findViewById(R.id.signout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitFor(() -> screen.findViewById(R.id.signin).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.layout_post).getVisibility());
	}

	@Test
	public void serverDownMeansNotPosted() throws Exception {
		// With the server stopped the post must fail, and finally restarts the server for later
		// tests.
		StandIn.down();
		try {
			assertEquals(screen.getString(R.string.TWEET_NOT_POSTED), tweet());
		} finally {
			StandIn.up();
		}
	}
}
