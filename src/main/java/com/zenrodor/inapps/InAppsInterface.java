package com.zenrodor.inapps;

import android.app.Activity;

/**
 * A store's billing library as the screens use it.
 */
public interface InAppsInterface {
	public boolean isSetupSuccessful();

	public IabHelper getHelper();

	public void doInAppPurchase(Activity activity, InAppsOperation op, InAppsClientInterface client);

	public void doInAppsRestore(InAppsOperation op, InAppsClientInterface client);

	public void destroy();
}
