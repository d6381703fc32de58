package com.belberex.faceinhole;

import android.view.View;

/**
 * FbScreen's window around its panel: a tap there closes the screen.
 */
class PostClickListener implements View.OnClickListener {
	private final FbScreen screen;

	PostClickListener(FbScreen screen) {
		this.screen = screen;
	}

	public void onClick(View v) {
		screen.finish();
	}
}
