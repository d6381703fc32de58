/*
 * Opens the main screen and waits until the first grid tile has its image. It then draws the whole
 * decor view into a bitmap, saves it as a PNG under target and prints the file's path. The fixed
 * qualifiers set the screen size and density, so the picture comes out the same size on every run.
 */
package com.belberex.faceinhole;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (see README): launches the main screen with the stand-in server up and writes
 * what it shows to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowMainScreen {

	@Test
	public void show() throws Exception {
		StandIn.up();
		Faceinhole fih = Robolectric.buildActivity(Faceinhole.class).setup().get();
		final GridView grid = (GridView) fih.findViewById(R.id.grid);
		// A child view alone is not enough, because the tile images arrive later and drawing
		// before then would save empty tiles.
		StandIn.waitFor(() -> grid.getChildCount() > 0 && ((ImageView) grid.getChildAt(0)).getDrawable() != null);
		View screen = fih.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which setup() has already measured.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File out = new File("target/main-screen.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("main screen written to " + out.getAbsolutePath());
	}
}
