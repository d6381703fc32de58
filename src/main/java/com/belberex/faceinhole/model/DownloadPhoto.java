/*
 * Holds a photo's url and file name together with an int position.
 */
package com.belberex.faceinhole.model;

public class DownloadPhoto {
	public String url;
	public String filename;
	public int position;
}
