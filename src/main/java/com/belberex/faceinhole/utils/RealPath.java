/*
 * Resolves a content Uri to a file path through an Activity.
 */
package com.belberex.faceinhole.utils;

import android.app.Activity;
import android.net.Uri;

public interface RealPath 
{

	public String getRealPathFromURI(Uri contentUri, Activity act);


}
