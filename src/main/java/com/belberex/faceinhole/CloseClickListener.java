package com.belberex.faceinhole;

import android.view.View;

/**
 * FbScreen's window around its panel: a tap there closes the screen.
 */
class CloseClickListener implements View.OnClickListener {
	private final FbScreen screen;

	CloseClickListener(FbScreen screen) {
		this.screen = screen;
	}

	public void onClick(View v) {
		screen.finish();
	}
}
