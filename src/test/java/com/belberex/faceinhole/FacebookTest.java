/*
 * Runs FbScreen both ways the app uses it: picking a photo through friend, album, gallery and
 * preview screens back into the Studio, and posting the finished picture. setUp also grants
 * permissions through StudioTest's helper. signIn clicks login and waits for the stored name, so
 * every later step has a session. next checks which activity was started and builds it from that
 * exact intent, so each screen in the chain gets the extras the one before passed on.
 */
package com.belberex.faceinhole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookTest {

	@Before
	public void setUp() throws Exception {
		StandIn.up();
		StudioTest.grantPermissions();
	}

	private static FbScreen signIn(Intent intent) throws Exception {
		final FbScreen screen = Robolectric.buildActivity(FbScreen.class, intent).setup().get();
		screen.findViewById(R.id.login).performClick();
		StandIn.waitFor(() -> "Ann Example".equals(screen.prefs.getString("name", "")));
		return screen;
	}

	private static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void photoIsPickedThroughFriendAlbumAndPhoto() throws Exception {
		final Studio studio = StudioTest.openFromMainScreen(1);
		StandIn.waitFor(() -> studio.findViewById(R.id.panel_sources).getVisibility() == View.VISIBLE);
		studio.findViewById(R.id.source_fb).performClick();
		final FbScreen screen = signIn(shadowOf(studio).getNextStartedActivity());
		final ListView friends = screen.friendsList;
		// Three entries, the first being the signed-in name; item 1 is a friend whose albums are
		// opened.
		StandIn.waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 3);
		assertEquals("Ann Example", friends.getAdapter().getItem(0));
		shadowOf(friends).performItemClick(1);

		final FbAlbum album = next(screen, FbAlbum.class);
		StandIn.waitFor(() -> album.albumList.getAdapter().getCount() == 1);
		// Also waits for the one album cover to load before clicking the album.
		StandIn.waitFor(() -> ((AlbumAdapter) album.albumList.getAdapter()).covers.size() == 1);
		shadowOf(album.albumList).performItemClick(0);

		final FbGallery gallery = next(album, FbGallery.class);
		StandIn.waitFor(() -> gallery.gridView.getAdapter().getCount() == 2);
		shadowOf(gallery.gridView).performItemClick(1);

		final FbPreview preview = next(gallery, FbPreview.class);
		StandIn.waitFor(() -> preview.bitmap != null);
		preview.findViewById(R.id.bt_choose).performClick();
		// Choosing the photo finishes all four screens at once, returning straight to the Studio,
		// which then shows its edit panel.
		assertTrue(preview.isFinishing() && gallery.isFinishing() && album.isFinishing() && screen.isFinishing());
		StandIn.waitFor(() -> studio.findViewById(R.id.panel_edits_top).getVisibility() == View.VISIBLE);
	}

	@Test
	public void finalPictureIsPosted() throws Exception {
		final Studio studio = StudioTest.openFromMainScreen(1);
		StandIn.waitFor(() -> studio.findViewById(R.id.panel_sources).getVisibility() == View.VISIBLE);
		// A red library photo goes through the Studio's next step to the destinations panel, where
		// the facebook button starts FbScreen for posting.
		StudioTest.pickFromLibrary(studio, StudioTest.photoFile(android.graphics.Color.RED));
		studio.findViewById(R.id.nextStep).performClick();
		StandIn.waitFor(() -> studio.findViewById(R.id.panel_destinations).getVisibility() == View.VISIBLE);
		studio.findViewById(R.id.facebook).performClick();

		final FbScreen screen = signIn(shadowOf(studio).getNextStartedActivity());
		StandIn.waitFor(() -> screen.findViewById(R.id.layout_post).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.bt_post).performClick();
		StandIn.waitFor(() -> screen.isFinishing());
		assertEquals(screen.getString(R.string.fb_post_sucess), ShadowToast.getTextOfLatestToast());
		File upload = null;
		// Keeps the last recorded upload whose name starts with graph-me-photos, the photo post.
		for (File f : StandIn.uploads()) {
			upload = f.getName().startsWith("graph-me-photos") ? f : upload;
		}
		assertNotNull(upload);
		assertEquals(240, BitmapFactory.decodeFile(upload.getPath()).getWidth());
	}

	@Test
	public void failedAlbumRequestShowsItsMessageAndNoAlbums() throws Exception {
		// Opens the album screen directly with a friend id whose album request fails, so the error
		// shows as a toast and the list stays empty.
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FbAlbum.class)
				.putExtra("id", "u3").putExtra("name", "Zoe Friend").putExtra("token", "t");
		final FbAlbum album = Robolectric.buildActivity(FbAlbum.class, intent).setup().get();
		StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(album.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, album.albumList.getAdapter().getCount());
	}

	@Test
	public void signingOutForgetsTheSession() throws Exception {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FbScreen.class).putExtra("op", "get");
		FbScreen screen = signIn(intent);
		StandIn.waitFor(() -> screen.findViewById(R.id.layout_list).getVisibility() == View.VISIBLE);
		// A second login click while signed in signs out: the list hides, the token in the
		// screen's prefs is cleared and the stored session's access token is removed.
		screen.findViewById(R.id.login).performClick();
		StandIn.waitFor(() -> screen.findViewById(R.id.layout_list).getVisibility() == View.GONE);
		assertEquals("", screen.prefs.getString("token", ""));
		assertEquals(null, screen.getSharedPreferences("facebook-session", 0).getString("access_token", null));
	}
}
