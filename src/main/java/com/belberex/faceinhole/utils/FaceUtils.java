/*
 * Finds at most one face in a bitmap with Android's FaceDetector, and returns null when none is
 * found or detection throws.
 */
package com.belberex.faceinhole.utils;

import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.media.FaceDetector.Face;
import android.util.Log;

public class FaceUtils 
{
	
	// detect face on image
	public static Face detectFace(Bitmap image)
	{
		Face face = null;
		Face[] faces = new Face[1];
		
		try {
	    	// A capacity of 1 matches the one-element array, so only the first face found is kept.
	    	FaceDetector facedetect = new FaceDetector( image.getWidth(), image.getHeight(), 1);
		    int n = facedetect.findFaces(image, faces);
		    if (n<=0) return face;
		    face = faces[0];
		} catch (Exception e) {
			Log.d("FACEINHOLE", "setFace(): "+e.toString());
		}
		
		return face;
	}


}
