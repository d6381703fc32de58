// Stand-in for the store billing library (not available here): setup succeeds; nothing is paid, so a purchase fails with an error and a restore finds nothing.
package com.zenrodor.inapps;

import android.content.Intent;

public class IabHelper {
	/**
	 * No purchase screen is ever opened, so no result is this helper's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
