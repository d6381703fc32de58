/*
 * A search popup: onCreate inflates the layout and attaches listeners, each given this activity,
 * to the search button, the clear button and the surrounding window area, and onDestroy detaches
 * them again.
 */
package com.belberex.faceinhole;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class Search extends Activity {

	EditText searchField;
	private ImageButton searchButton;
	private ImageButton clearButton;
	private LinearLayout searchWindow;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Inflate our UI from its XML layout description.
		setContentView(R.layout.search);

		searchButton = (ImageButton) findViewById(R.id.search_do);
		clearButton = (ImageButton) findViewById(R.id.search_clear);
		searchField = (EditText) findViewById(R.id.search_textfield);
		searchWindow = (LinearLayout) findViewById(R.id.searchWindow);
		searchWindow.setOnClickListener(new SearchClickListener(this));

		searchButton.setOnClickListener(new SearchDoClickListener(this));

		clearButton.setOnClickListener(new SearchClearClickListener(this));

	}

	@Override
	protected void onDestroy() {
		
		// The listeners are removed after super.onDestroy. The views are still held by fields, so
		// clearing the listeners releases those listener objects.
		super.onDestroy();
		searchButton.setOnClickListener(null);
		clearButton.setOnClickListener(null);
		searchWindow.setOnClickListener(null);
	}
}
