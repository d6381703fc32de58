/*
 * Resolves a content Uri to a file path by querying the media provider's DATA column through a
 * CursorLoader, and returns null when no row comes back.
 */
package com.belberex.faceinhole.utils;

import android.app.Activity;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class RealPathNew implements RealPath
{

	public String getRealPathFromURI(Uri contentUri, Activity act) 
	{
		String[] proj = { MediaStore.Images.Media.DATA };
	    CursorLoader loader = new CursorLoader(act, contentUri, proj, null, null, null);
	    // loadInBackground runs the query on the calling thread, so this call blocks until the
	    // cursor is ready.
	    Cursor cursor = loader.loadInBackground();
	    String result;
	    // Only the first row is read; a null or empty cursor yields null, and the cursor is closed
	    // on both paths.
	    if (cursor!=null && cursor.getCount()>0) {
	    	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    	cursor.moveToFirst();
	    	result = cursor.getString(column_index);
	    	cursor.close();
	    }
	    else {
		    if (cursor!=null) cursor.close();
		    result = null;
	    }
	    return result;
	}
	
}
