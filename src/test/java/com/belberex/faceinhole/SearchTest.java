/*
 * Drives the search overlay from the main screen. setUp opens the main activity, clicks its search
 * button and builds Search from the intent that click started for result, so each test works on a
 * live pair of activities. The two activities are built separately, so the query test hands
 * Search's result back to the main activity with receiveResult and then waits for the grid to
 * reload. The other tests check that the clear button empties the field and that an empty query
 * leaves the overlay open.
 */
package com.belberex.faceinhole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.belberex.faceinhole.model.FihPhoto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
	private Faceinhole fih;
	private Search search;
	private Intent searchIntent;

	@Before
	public void setUp() throws Exception {
		StandIn.up();
		fih = Robolectric.buildActivity(Faceinhole.class).setup().get();
		fih.findViewById(R.id.bt_search).performClick();
		// The intent is taken from the main activity's queue of activities started for result,
		// because the same object must later be passed to receiveResult to match that request.
		searchIntent = shadowOf(fih).getNextStartedActivityForResult().intent;
		search = Robolectric.buildActivity(Search.class, searchIntent).setup().get();
	}

	@Test
	public void queryShowsOnlyTheMatchingScenarios() throws Exception {
		search.searchField.setText("beach");
		search.findViewById(R.id.search_do).performClick();
		assertTrue(search.isFinishing());
		shadowOf(fih).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		final GridView grid = (GridView) fih.findViewById(R.id.grid);
		// The grid is refilled in the background, so the test runs the main looper until exactly
		// two matching scenarios are listed instead of asserting at once.
		StandIn.waitFor(() -> grid.getAdapter().getCount() == 2);
		assertEquals("beach01", ((FihPhoto) grid.getAdapter().getItem(0)).id);
		assertEquals("beach03", ((FihPhoto) grid.getAdapter().getItem(1)).id);
	}

	@Test
	public void clearEmptiesTheField() {
		search.searchField.setText("beach");
		search.findViewById(R.id.search_clear).performClick();
		assertEquals("", ((EditText) search.findViewById(R.id.search_textfield)).getText().toString());
	}

	@Test
	public void emptyQueryKeepsTheOverlayOpenAndTheWindowClosesIt() {
		search.findViewById(R.id.search_do).performClick();
		// An empty field leaves Search running. Only the click on the surrounding window finishes
		// it, with RESULT_CANCELED and so without any query.
		assertFalse(search.isFinishing());
		search.findViewById(R.id.searchWindow).performClick();
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
	}
}
