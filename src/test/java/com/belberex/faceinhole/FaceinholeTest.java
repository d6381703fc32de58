/*
 * Checks the main screen's scenario grid: what it loads from the server for the default category,
 * what a tap opens, and that category 20 lists scenarios saved as the user's own.
 */
package com.belberex.faceinhole;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.belberex.faceinhole.model.FihPhoto;
import com.belberex.faceinhole.model.Scenario;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceinholeTest {

	@Before
	public void setUp() throws Exception {
		StandIn.up();
	}

	@Test
	public void mainScreenShowsTheServersScenarios() throws Exception {
		Faceinhole fih = Robolectric.buildActivity(Faceinhole.class).setup().get();
		final GridView grid = (GridView) fih.findViewById(R.id.grid);
		// 13 items means a second page was appended after the first; the last item comes from that
		// page.
		StandIn.waitFor(() -> grid.getAdapter().getCount() == 13);
		assertEquals("beach01", ((FihPhoto) grid.getAdapter().getItem(0)).id);
		assertEquals("the second page follows the first", "filler10", ((FihPhoto) grid.getAdapter().getItem(12)).id);
		assertEquals(2, ((FihPhoto) grid.getAdapter().getItem(0)).holes);

		// Tapping item 1 starts Studio with that FihPhoto as its photo extra.
		shadowOf(grid).performItemClick(1);
		Intent started = shadowOf(fih).getNextStartedActivity();
		assertEquals(Studio.class.getName(), started.getComponent().getClassName());
		assertEquals("castle02", ((FihPhoto) started.getSerializableExtra("photo")).id);
	}

	@Test
	public void category20ShowsMyScenarios() throws Exception {
		Faceinhole fih = Robolectric.buildActivity(Faceinhole.class).setup().get();
		Scenario mine = new Scenario();
		mine.scenarioId = "my1";
		mine.numHoles = 1;
		mine.isOwn = 1;
		// Added after the activity is built, so the grid for category 20 has to be read again
		// after setCat to find it.
		AppSettings.db.addScenario(mine);
		fih.setCat(20);
		GridView grid = (GridView) fih.findViewById(R.id.grid);
		StandIn.waitFor(() -> grid.getAdapter().getCount() == 1);
		assertEquals("my1", ((FihPhoto) grid.getAdapter().getItem(0)).id);
	}
}
