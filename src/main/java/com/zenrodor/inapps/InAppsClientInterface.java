package com.zenrodor.inapps;

/**
 * Receives the result of a purchase or a restore.
 */
public interface InAppsClientInterface {
	public void onInAppsResponse(InAppsOperation inAppObj);
}
