// Stand-in for the store billing library (not available here): setup succeeds; nothing is paid, so a purchase fails with an error and a restore finds nothing.
// The SKUs in paidSkus count as bought; only tests fill it.
package com.zenrodor.inapps;

import android.content.Context;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;

public class InAppsAndroidV2 implements InAppsInterface {
	public static final Set<String> paidSkus = new LinkedHashSet<String>();
	public static final int BILLING_RESPONSE_ITEM_UNAVAILABLE = 4;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private IabHelper helper = new IabHelper();

	public InAppsAndroidV2(Context context, String publicKey) {
	}

	public boolean isSetupSuccessful() {
		return helper != null;
	}

	public IabHelper getHelper() {
		return helper;
	}

	public void doInAppPurchase(Activity activity, final InAppsOperation op, final InAppsClientInterface client) {
		op.isOk = paidSkus.containsAll(op.skus);
		if (!op.isOk) {
			op.errorCode = BILLING_RESPONSE_ITEM_UNAVAILABLE;
			op.errMsg = "Item unavailable";
		}
		answer(op, client);
	}

	public void doInAppsRestore(InAppsOperation op, InAppsClientInterface client) {
		op.isOk = true;
		op.skus.clear();
		op.skus.addAll(paidSkus);
		answer(op, client);
	}

	private void answer(final InAppsOperation op, final InAppsClientInterface client) {
		handler.post(new Runnable() {
			public void run() {
				client.onInAppsResponse(op);
			}
		});
	}

	public void destroy() {
		helper = null;
	}
}
