package com.belberex.faceinhole;

import android.view.View;

/**
 * The window around the search panel: a tap there closes the search.
 */
class SearchClickListener implements View.OnClickListener {
	private final Search search;

	SearchClickListener(Search search) {
		this.search = search;
	}

	public void onClick(View v) {
		search.finish();
	}
}
