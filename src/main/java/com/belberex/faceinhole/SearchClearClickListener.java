/*
 * A click sets the Search screen's text field to an empty string.
 */
package com.belberex.faceinhole;

import android.view.View;

/**
 * Empties the search field.
 */
class SearchClearClickListener implements View.OnClickListener {
	private final Search search;

	SearchClearClickListener(Search search) {
		this.search = search;
	}

	public void onClick(View v) {
		search.searchField.setText("");
	}
}
