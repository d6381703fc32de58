package com.belberex.faceinhole.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.belberex.faceinhole.AppSettings;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnail cache. The memory cache is checked first, then files named "cache"+id, or "mycache"+id
 * for category 20, under the external root when it is set, otherwise in internal storage.
 */
public class ScenariosUtils
{
	/**
	 * At most 20 decode tasks run at once; the rest wait in the queue.
	 */
	private static ExecutorService threadPool = Executors.newFixedThreadPool(20);
	
	/**
	 * 3145728 = 3 × 1024 × 1024 bytes.
	 */
	public static UsingFreqLimitedMemoryCache memoryCache = new UsingFreqLimitedMemoryCache(3145728); //cache a maximum of 3 MB
	
	/**
	 * Path selection here must stay identical to LoadImageTask, or a thumbnail can be reported
	 * present yet never load.
	 */
	public static boolean existsFile(String id, int cat)
	{					
		// check if is in memory cache
		if (memoryCache.get(id) != null) return true;
		
		File file;
		
		boolean exists;
		
		// check if local file exists
		if (AppSettings.externalDataRoot != null) 
		{
			// check the directory tree
			if (cat == 20)
				file = new File(AppSettings.externalDataRoot, "mycache" + id);
			else
				file = new File(AppSettings.externalDataRoot, "cache" + id);
			
			exists = file.exists();		
		} 
		else
		{
			// check the directory tree
			if (cat == 20)
				file = AppSettings.fih.getApplicationContext().getFileStreamPath("mycache" + id);				
			else
				file = new File(AppSettings.internalDataRoot, "cache" + id);	

			exists = file.exists();	
		}

		return exists;
	}
	
	/**
	 * Runs on a pool thread; iv, id and cat must be set before it is queued.
	 */
	private static class LoadImageTask implements Runnable 
	{
		public ImageView iv;
		private Bitmap bitmap;
		public String id;
		public int cat;

		@Override
		public void run() 
		{
			File file;
			
			// open thumbnail			
			if (AppSettings.externalDataRoot != null) 
			{
				// check the directory tree
				if (cat == 20)
					file = new File(AppSettings.externalDataRoot, "mycache" + id);
				else
					file = new File(AppSettings.externalDataRoot, "cache" + id);
				Log.d("FACEINHOLE", "OPEN FILE:" + file.getAbsolutePath());
				
				// is video?
			   	if (id.contains("video")) { 
			   	 	try {
			   	 		// Sample size is sized to one grid cell, e.g. 720 px screen / 3 columns =
			   	 		// 240 px.
			   	 		int scale = MiscUtils.loadPrescaledBitmapSize(new FileInputStream(file.getAbsolutePath()), AppSettings.screenWidth/AppSettings.fih.numColumns);							
			   	 		BitmapFactory.Options opt = new BitmapFactory.Options();
			   	 		opt.inSampleSize = scale;
			   	 		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
			 		} catch (Exception e) {
			 			// error on decode, open normally			   	 			  
			 			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			 		}
		   	 	} else 	// normal open image
		   	 		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			} 
			else
			{
				// check the directory tree
				if (cat == 20)
					file = AppSettings.fih.getApplicationContext().getFileStreamPath("mycache" + id);
				else
					file = new File(AppSettings.internalDataRoot, "cache" + id);
				Log.d("FACEINHOLE", "OPEN FILE:" + file.getAbsolutePath());
				
			   	// is video?
			   	if (id.contains("video")) { 
			   	 	try {
			   	 		int scale = MiscUtils.loadPrescaledBitmapSize(new FileInputStream(file.getAbsolutePath()), AppSettings.screenWidth/AppSettings.fih.numColumns);							
			   	 		BitmapFactory.Options opt = new BitmapFactory.Options();
			   	 		opt.inSampleSize = scale;
			   	 		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
			 		} catch (Exception e) {
			 			// error on decode, open normally			   	 			  
			 			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			 		}
		   	 	} else 	// normal open image
		   	 		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());		   	 
			}
			
			// check and set bitmap
			if (bitmap != null)
			{					
				// store on memory cache
				memoryCache.put(id, bitmap);
				
				// The ImageView is only touched from the handler's thread, and only while its tag
				// still names this thumbnail: a recycled view may stand for another one by then.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						
						if (id.equals(iv.getTag())) iv.setImageBitmap(bitmap);
					}
				});
			}		
		}	
	}

	/**
	 * Bound to the Looper of the thread that first initialises this class, so that thread must
	 * have one.
	 */
	private static Handler handler = new Handler();
	
	/**
	 * Tags the view with id and sets it synchronously on a memory hit; otherwise the decode is
	 * queued and the view is set later, unless it has been tagged for another thumbnail by then.
	 */
	public static void getThumbnail(String id, int currentCat, ImageView iv)
	{		
		iv.setTag(id);
		// try get from memory
		Bitmap bm = memoryCache.get(id);

		// set bitmap
		if (bm != null)
			iv.setImageBitmap(bm);
		else // load from file		
		{				
			// load image async
			LoadImageTask load = new LoadImageTask();
			load.iv = iv;
			load.cat = currentCat;
			load.id = id;
			threadPool.execute(load);
		}	
	}
		
	/**
	 * Always writes under "cache"+id, never "mycache"+id. A null bitmap is ignored, and the memory
	 * cache is filled even when the file write fails.
	 */
	public static void storeThumbnail(Bitmap bm, String id)
	{		
		if (bm != null)
		{
			// get file		
			File file;
			if (AppSettings.externalDataRoot != null) 
				file = new File(AppSettings.externalDataRoot, "cache" + id);		 					
			else file = new File(AppSettings.internalDataRoot, "cache" + id);
			Log.d("FACEINHOLE", "SAVE FILE:" + file.getAbsolutePath());
			
			// save thumbnail on local file system
			try 
			{
				FileOutputStream fileo = new FileOutputStream(file);
				// PNG is lossless, so the quality argument has no effect.
				bm.compress(Bitmap.CompressFormat.PNG, 100, fileo);
				fileo.close();			
			} 
			catch (FileNotFoundException e) 
			{
				Log.d("FACEINHOLE", "SAVE FILE: FILENOTFOUND");				
			} catch (IOException e) {
				Log.d("FACEINHOLE", "SAVE FILE: IOEXCEPTION");
			}
			
			// store on memory cache
			memoryCache.put(id, bm);
		}		
	}	
}
