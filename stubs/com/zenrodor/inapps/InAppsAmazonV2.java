// Stand-in for the store billing library (not available here): setup succeeds; nothing is paid, so a purchase fails with an error and a restore finds nothing.
package com.zenrodor.inapps;

import android.content.Context;

public class InAppsAmazonV2 extends InAppsAndroidV2 {
	public InAppsAmazonV2(Context context) {
		super(context, null);
	}
}
