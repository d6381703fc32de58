package com.belberex.faceinhole;

import android.app.Application;

/**
 * Holds the Facebook screens that are open now, so that one screen can close the others.
 */
public class MyApp extends Application {
	public static MyApp instance;

	public FbScreen fbScreen;
	public FbAlbum fbAlbum;
	public FbGallery fbGallery;
	/**
	 * Data kept for the friend list while FbScreen is open.
	 */
	public Object fbScreenData;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
