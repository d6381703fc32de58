package com.belberex.faceinhole.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File, bitmap and text helpers shared by the studios.
 */
public class MiscUtils {

	public static String getRealPathFromURI(Uri contentUri, Activity act) {
		RealPath realPath;
		if (Build.VERSION.SDK_INT >= 11) {
			realPath = new RealPathNew();
		} else {
			realPath = new RealPathOld();
		}
		return realPath.getRealPathFromURI(contentUri, act);
	}

	public static int loadPrescaledBitmapSize(String path, int maxSize) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				return loadPrescaledBitmapSize(in, maxSize);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return 1;
		}
	}

	/**
	 * The sample size that brings the longer side of the image down to maxSize or less:
	 * ceil(longer side / maxSize), or 1 when the image fits. The stream is read up.
	 */
	public static int loadPrescaledBitmapSize(InputStream in, int maxSize) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, bounds);
		int longer = Math.max(bounds.outWidth, bounds.outHeight);
		if (maxSize <= 0 || longer <= maxSize) {
			return 1;
		}
		return (int) Math.ceil((float) longer / maxSize);
	}

	/**
	 * Returns a mutable copy of bitmap. The pixels pass through a file in cacheDir, so the
	 * immutable original is freed before the copy is allocated.
	 */
	public static Bitmap convertToMutable(Bitmap bitmap, File cacheDir) {
		if (bitmap == null || bitmap.isMutable()) {
			return bitmap;
		}
		try {
			File file = new File(cacheDir, "mutable.tmp");
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
			FileChannel channel = raf.getChannel();
			MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, (long) bitmap.getRowBytes() * height);
			bitmap.copyPixelsToBuffer(map);
			bitmap.recycle();
			bitmap = Bitmap.createBitmap(width, height, config);
			map.position(0);
			bitmap.copyPixelsFromBuffer(map);
			channel.close();
			raf.close();
			file.delete();
			return bitmap;
		} catch (IOException e) {
			return bitmap.isRecycled() ? null : bitmap.copy(bitmap.getConfig(), true);
		}
	}

	/**
	 * Reads a picture written by saveTempImageFile as a mutable ARGB bitmap, or null.
	 */
	public static Bitmap openTempImageFile(File file) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inMutable = true;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
	}

	/**
	 * Writes bitmap as PNG, which keeps its transparent parts.
	 */
	public static boolean saveTempImageFile(File file, Bitmap bitmap) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void deleteFiles(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFiles(child.getAbsolutePath());
			}
		}
		file.delete();
	}
}
