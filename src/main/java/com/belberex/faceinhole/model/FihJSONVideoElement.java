/*
 * One video entry; face_coords is an int array here, while Video keeps facecoords as a String.
 */
package com.belberex.faceinhole.model;

public class FihJSONVideoElement {
	public String zipfile;
	public String preview;
	public String thumbnail;
	public String big_thumbnail;
	public String title;
	public int free;
	public long order;
	public int[] face_coords;
	public String id;
}
