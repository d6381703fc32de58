/*
 * Downloads one image on its own background thread, optionally downsamples it, and passes the
 * bitmap to the thumbnail store and to the app's preview setter along with the target ImageView.
 * create saves the URL, the data key, the size limit and the view in fields, then starts a thread
 * that calls run. Only an HTTP 200 response produces a bitmap; other codes and exceptions end with
 * at most a log line.
 */
package com.belberex.faceinhole.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.belberex.faceinhole.AppSettings;
import com.belberex.faceinhole.utils.ScenariosUtils;
import com.zenrodor.MyLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpConnection implements Runnable {
    private String url;
    private String data;
    private int limitSize = 0;
    private ImageView theView;
    public static final int DID_START = 0;
    public static final int DID_ERROR = 1;
    public static final int DID_SUCCEED = 2;
    
    /**
     * A limitSize of 0 or less decodes at full size. A positive value limits the longer side
     * through whole-number subsampling.
     */
    public void create(String theUrl, String data, int limitSize, ImageView view) {
        url = theUrl;
        this.data = data;
        this.limitSize = limitSize;
        this.theView = view;
        (new Thread(this)).start();
    }
    
    /**
     * Same as create with the same arguments.
     */
    public void bitmap(String url, String data, int limitSize, ImageView view) {
        create(url, data, limitSize, view);
    }
    
    public void run() {
        HttpURLConnection httpconn = null;
        try {
            InputStream in = null;
            URL conn = new URL(url);
            URLConnection urlconn = conn.openConnection();
            httpconn = (HttpURLConnection)urlconn;
            httpconn.setAllowUserInteraction(false);
            httpconn.setInstanceFollowRedirects(true);
            httpconn.setRequestMethod("GET");
            httpconn.connect(); 

            if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = httpconn.getInputStream();
                Bitmap bm; 
                if (limitSize > 0) {
                	BitmapFactory.Options options = new BitmapFactory.Options();
                    // The body is read once into memory, so the bounds pass and the decode each
                    // see all of it.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // Reads until -1, so the whole body is in memory before decoding.
                    for (int len; (len = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, len);
                    }
                    byte[] body = bytes.toByteArray();
                    // The bounds pass consumes the stream it is given, so it gets its own
                    // ByteArrayInputStream over the same bytes.
                    options.inSampleSize = loadPrescaledBitmapSize(new ByteArrayInputStream(body));
                    bm = BitmapFactory.decodeByteArray(body, 0, body.length, options); 
                } else {
                	bm = BitmapFactory.decodeStream(in, null, null); 
                }
                // bm is null when the bytes do not decode, and it is passed on as is.
                ScenariosUtils.storeThumbnail(bm, data);
                AppSettings.fih.setPreviewBitmap(data, theView, bm);
            }
            if (in != null) in.close();
        } catch (Exception e) {
        	MyLog.d(e.getMessage());
        } finally {
        	// Disconnecting also closes the body's stream on every path.
        	if (httpconn != null) httpconn.disconnect();
        }
    }
    
    /**
     * Returns an inSampleSize: 1 when both sides fit within limitSize, otherwise the longer side
     * divided by limitSize, rounded up. For example, 1600x1200 with a limit of 500 gives
     * ceil(1600/500) = 4, which decodes to about 400x300.
     */
    private int loadPrescaledBitmapSize(InputStream imagePath) {
        final int IMAGE_MAX_SIZE = limitSize;
        
         BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
         boundsOptions.inJustDecodeBounds = true;
         // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
         // allocated.
         BitmapFactory.decodeStream(imagePath, null, boundsOptions);
         int resample = 1;
         if (boundsOptions.outHeight > IMAGE_MAX_SIZE || boundsOptions.outWidth > IMAGE_MAX_SIZE) {
            // Equal sides take the height branch, which gives the same ratio.
            if (boundsOptions.outWidth > boundsOptions.outHeight) {
                resample = (int)Math.ceil(((float)boundsOptions.outWidth)/((float)IMAGE_MAX_SIZE));
            } else {
                resample = (int)Math.ceil(((float)boundsOptions.outHeight)/((float)IMAGE_MAX_SIZE));
            }
         }
         return resample;
    }
}
