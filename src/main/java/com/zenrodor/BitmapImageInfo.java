package com.zenrodor;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Reads how a photo file is turned, from its EXIF orientation tag. LEFT_BOTTOM wants a turn of 90
 * degrees clockwise to stand upright, TOP_RIGHT one of 90 degrees counter-clockwise, RIGHT_BOTTOM
 * one of 180 degrees, and TOP_LEFT (transposed) a counter-clockwise turn and a mirror. An upright
 * photo, or one that cannot be read, is NORMAL.
 */
public class BitmapImageInfo {

	public enum Orientation {
		NORMAL, TOP_LEFT, TOP_RIGHT, RIGHT_BOTTOM, LEFT_BOTTOM
	}

	public static Orientation getBitmapOrientation(String path) {
		if (path == null) {
			return Orientation.NORMAL;
		}
		try {
			ExifInterface exif = new ExifInterface(path);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return Orientation.LEFT_BOTTOM;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return Orientation.TOP_RIGHT;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return Orientation.RIGHT_BOTTOM;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				return Orientation.TOP_LEFT;
			default:
				return Orientation.NORMAL;
			}
		} catch (IOException e) {
			return Orientation.NORMAL;
		}
	}
}
