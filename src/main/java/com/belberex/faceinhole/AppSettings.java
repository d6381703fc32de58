package com.belberex.faceinhole;

import android.content.Context;

import com.belberex.faceinhole.core.DbManager;
import com.belberex.faceinhole.core.VideoDbManager;
import com.belberex.faceinhole.create.MyScenario;
import com.belberex.faceinhole.video.VideoStudio;
import com.zenrodor.MyLog;

import java.io.File;

/**
 * Application-wide settings, the screens and databases that are open now, and resource look-up by
 * name. The runtime fields are filled by Faceinhole when it starts.
 */
public class AppSettings {

	// flags
	public static boolean useAds = true;
	public static boolean useAmazonServices = false;
	public static boolean isKindle = false;
	public static boolean useAzure = true;
	public static boolean mopubInterstitialFailover = true;
	public static boolean isTab = false;

	// store and ad ids
	public static String inAppID = "com.belberex.faceinhole.create";
	public static String inAppVideoIDPrefix = "com.belberex.faceinhole.video";
	public static String adMobNormal = "YOUR_ADMOB_BANNER_UNIT_ID";
	public static String adMobInter = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
	public static String mopubBannerUnitId = "YOUR_MOPUB_BANNER_UNIT_ID";
	public static String mopubInterstitialUnitId = "YOUR_MOPUB_INTERSTITIAL_UNIT_ID";
	public static String amazonAd = "YOUR_AMAZON_APP_KEY";

	/**
	 * How many presses of "another" pass between two interstitials.
	 */
	public static int interstitialCycle = 3;

	// runtime
	public static Faceinhole fih;
	public static Studio studio;
	public static MyScenario myScenario;
	public static VideoStudio videoStudio;
	public static DbManager db;
	public static VideoDbManager videoDb;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * The .faceinhole folder on external storage, or null when that is not mounted.
	 */
	public static File externalDataRoot;
	public static File internalDataRoot;

	public static int getID(String name, Context context) {
		return getIdentifier(name, "id", context);
	}

	public static int getIDLayout(String name, Context context) {
		return getIdentifier(name, "layout", context);
	}

	public static int getIDString(String name, Context context) {
		return getIdentifier(name, "string", context);
	}

	public static int getIDDrawable(String name, Context context) {
		return getIdentifier(name, "drawable", context);
	}

	public static int getIDAnim(String name, Context context) {
		return getIdentifier(name, "anim", context);
	}

	private static int getIdentifier(String name, String type, Context context) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	// No analytics service is used: the events are only logged.
	public static void sendAnalyticsEvent(Context context, String category, String action, String label) {
		MyLog.d("FACEINHOLE", "event " + category + "/" + action + "/" + label);
	}

	public static void sendAnalyticsView(Context context, String view) {
		MyLog.d("FACEINHOLE", "view " + view);
	}

	public static void sendAnalyticsCommerceTransaction(Context context, String orderId, String store, double total) {
		MyLog.d("FACEINHOLE", "transaction " + orderId + " " + store + " " + total);
	}

	public static void sendAnalyticsCommerceItem(Context context, String orderId, String name, String sku, String category, double price) {
		MyLog.d("FACEINHOLE", "item " + orderId + " " + name + " " + sku + " " + category + " " + price);
	}
}
