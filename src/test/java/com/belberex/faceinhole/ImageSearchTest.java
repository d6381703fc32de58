/*
 * Tests ImageSearch, the picture-search screen. A result chosen from the grid goes back to the
 * Studio that opened it, which moves on to editing. A query with no hits or a blank query shows a
 * toast and keeps the screen open, and a failed request shows the server error. search types the
 * words into the field and presses the search button.
 */
package com.belberex.faceinhole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.zenrodor.imagesearch.ImageSearch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSearchTest {

	@Before
	public void setUp() throws Exception {
		StandIn.up();
	}

	private static ImageSearch search(ImageSearch screen, String words) {
		((EditText) screen.findViewById(R.id.search_text)).setText(words);
		screen.findViewById(R.id.search_button).performClick();
		return screen;
	}

	@Test
	public void chosenPictureLandsInTheStudio() throws Exception {
		final Studio studio = StudioTest.openFromMainScreen(1);
		StandIn.waitFor(() -> studio.findViewById(R.id.panel_sources).getVisibility() == View.VISIBLE);
		studio.findViewById(R.id.source_search).performClick();
		Intent intent = shadowOf(studio).getNextStartedActivity();
		final ImageSearch screen = search(Robolectric.buildActivity(ImageSearch.class, intent).setup().get(), "cat");
		final GridView results = (GridView) screen.findViewById(R.id.results);
		// The cat query returns two results; tapping one closes the screen and the Studio moves on
		// to its edit panel.
		StandIn.waitFor(() -> results.getAdapter().getCount() == 2);
		shadowOf(results).performItemClick(1);
		StandIn.waitFor(() -> screen.isFinishing());
		StandIn.waitFor(() -> studio.findViewById(R.id.panel_edits_top).getVisibility() == View.VISIBLE);
	}

	@Test
	public void searchThatFindsNothingSaysSo() throws Exception {
		final ImageSearch screen = search(Robolectric.buildActivity(ImageSearch.class).setup().get(), "giraffe");
		StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(screen.getString(R.string.image_search_none), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((GridView) screen.findViewById(R.id.results)).getAdapter().getCount());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void emptyQueryOrFailedSearchSaysSoAndStays() throws Exception {
		// A query of only a space counts as empty and is answered with a toast straight away,
		// without waiting for any request.
		ImageSearch screen = search(Robolectric.buildActivity(ImageSearch.class).setup().get(), " ");
		assertEquals(screen.getString(R.string.image_search_empty), ShadowToast.getTextOfLatestToast());
		// With the network down, the same screen's next search shows server_error and the screen
		// stays open.
		StandIn.down();
		try {
			search(screen, "cat");
			StandIn.waitFor(() -> screen.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(!screen.isFinishing());
		} finally {
			StandIn.up();
		}
	}
}
