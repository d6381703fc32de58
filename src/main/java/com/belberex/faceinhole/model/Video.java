/*
 * Serializable video record with view and buy flags as ints; face coordinates are held as one
 * String, unlike the int array in FihJSONVideoElement.
 */
package com.belberex.faceinhole.model;

import java.io.Serializable;

public class Video implements Serializable{
	public int id;
	public int videoid;
	public int version;
	public int isview;
	public int isbuy;
	public String title;
	public String thumbnail;
	public String bigthumbnail;
	public String preview;
	public String zipfile;
	public int free;
	public String facecoords;
	public long order;
}
