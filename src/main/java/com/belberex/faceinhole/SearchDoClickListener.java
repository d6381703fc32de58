package com.belberex.faceinhole;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Hands the typed words back to the main screen as "query" and closes; an empty field does
 * nothing.
 */
class SearchDoClickListener implements View.OnClickListener {
	private final Search search;

	SearchDoClickListener(Search search) {
		this.search = search;
	}

	public void onClick(View v) {
		String query = search.searchField.getText().toString().trim();
		if (query.length() == 0) {
			return;
		}
		search.setResult(Activity.RESULT_OK, new Intent().putExtra("query", query));
		search.finish();
	}
}
