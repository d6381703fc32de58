/*
 * Stores downloaded-video records in one SQLite table, "videos", through Android's
 * SQLiteOpenHelper, which creates the table on first open via onCreate. Each public method opens
 * the database itself, so callers need no setup beyond building the helper. Records move in and
 * out as Video objects: addVideo and updateVideo copy every field into ContentValues, while
 * getVideos and getVideo read the columns back by position. Rows are matched on the videoid column
 * rather than the auto-assigned id key, so updates and deletes act on every row sharing a videoid,
 * and getVideo returns the first.
 */
package com.belberex.faceinhole.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.belberex.faceinhole.model.Video;
import com.zenrodor.MyLog;

import java.util.ArrayList;

public class VideoDbManager extends SQLiteOpenHelper implements BaseColumns {

	public static final String DATABASE_NAME = "videosdb1.db";
	public static final int DATABASE_VERSION = 1;

	/**
	 * The caller supplies the file name and schema version; DATABASE_NAME and DATABASE_VERSION are
	 * not applied here.
	 */
	public VideoDbManager(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order here fixes the cursor indexes 0 to 12 used by getVideos and getVideo, so
		// adding or reordering a column shifts every getInt and getString index. id INTEGER
		// PRIMARY KEY aliases the rowid, so SQLite fills it in when addVideo leaves it out, and
		// videoid carries no UNIQUE constraint.
		final String CREATE_TABLE = "CREATE TABLE " + "videos"
				+ " (id INTEGER PRIMARY KEY, videoid INT,"
				+ "title TEXT, thumbnail TEXT, bigthumbnail TEXT,"
				+ "preview TEXT, facecoords TEXT,orderdate LONG,"
				+ " free INT, zipfile TEXT, isbuy INT, isview INT, version INT"
				+ ");";
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Add video to db
	 * 
	 * @param vid
	 * @return true/false
	 */
	public boolean addVideo(Video vid) {
		boolean r = false;
		// getWritableDatabase creates the file and runs onCreate on first use; if the database is
		// not open nothing is inserted and false comes back.
		final SQLiteDatabase db = super.getWritableDatabase();
		if (db.isOpen()) {
			final ContentValues values = new ContentValues();
			values.put("videoid", vid.videoid);
			values.put("title", vid.title);
			values.put("thumbnail", vid.thumbnail);
			values.put("bigthumbnail", vid.bigthumbnail);
			values.put("preview", vid.preview);
			values.put("facecoords", vid.facecoords);
			values.put("orderdate", vid.order);
			values.put("free", vid.free);
			values.put("zipfile", vid.zipfile);
			values.put("isbuy", vid.isbuy);
			values.put("isview", vid.isview);
			values.put("version", vid.version);

			// insert returns the new row id, or -1 on failure, which is the only case that yields
			// false. The "id" argument only matters if values were empty. Because videoid is not
			// unique, adding the same video twice inserts a second row; videoExists can be checked
			// first.
			long x = db.insert("videos", "id", values);
			MyLog.d("FIH", "Database addVideo: " + vid.videoid);
			MyLog.d("FIH", "Return: " + x);
			if (x != -1) {
				r = true;
			}
		}
		return r;
	}

	/**
	 * Check if it exists in the database
	 * 
	 * @param item
	 * @return true/false
	 */
	public boolean videoExists(int item) {

		boolean r = false;
		final SQLiteDatabase db = super.getReadableDatabase();
		if (db.isOpen()) {
			final StringBuilder sb = new StringBuilder(100);
			sb.append("SELECT " + "id" + " FROM " + "videos" + "");
			sb.append(" WHERE videoid=" + item);
			// Only the row count is used, so any number of matching rows above zero gives true.
			final Cursor c = db.rawQuery(sb.toString(), null);
			int tot = c.getCount();
			MyLog.d("FIH", "Database ExistsVideo: " + item);
			MyLog.d("FIH", "Return: " + tot);
			c.close();
			if (tot > 0) {
				r = true;
			}
		}
		return r;

	}

	/**
	 * Update video in db
	 * 
	 * @param vid
	 * @return true/false
	 */
	public boolean updateVideo(Video vid) {
		boolean r = false;
		final SQLiteDatabase db = super.getWritableDatabase();
		if (db.isOpen()) {
			final ContentValues values = new ContentValues();
			values.put("videoid", vid.videoid);
			values.put("title", vid.title);
			values.put("thumbnail", vid.thumbnail);
			values.put("bigthumbnail", vid.bigthumbnail);
			values.put("preview", vid.preview);
			values.put("facecoords", vid.facecoords);
			values.put("orderdate", vid.order);
			values.put("free", vid.free);
			values.put("zipfile", vid.zipfile);
			values.put("isbuy", vid.isbuy);
			values.put("isview", vid.isview);
			values.put("version", vid.version);

			// update returns the number of rows changed, so every row with this videoid is
			// overwritten. Zero matches gives false, and a missing video is not inserted.
			long x = db.update("videos", values, " videoid='" + vid.videoid
					+ "'", null);
			MyLog.d("FIH", "Database updateVideo: " + vid.videoid);
			MyLog.d("FIH", "Return: " + x);
			if (x > 0) {
				r = true;
			}
		}
		return r;
	}

	/**
	 * Get list of videos from database
	 * 
	 * @return arraylist video
	 */
	public ArrayList<Video> getVideos() {
		final SQLiteDatabase db = super.getReadableDatabase();
		final ArrayList<Video> vids = new ArrayList<Video>();
		if (db.isOpen()) {
			final StringBuilder sb = new StringBuilder(100);
			sb.append("SELECT * FROM " + "videos" + "");
			// Bought videos come first, and within each group the newest orderdate comes first.
			// For example, rows (isbuy 1, orderdate 5), (0, 9) and (1, 7) come back as (1, 7), (1,
			// 5), (0, 9).
			sb.append(" ORDER BY isbuy DESC, orderdate DESC");
			final Cursor c = db.rawQuery(sb.toString(), null);
			int total = c.getCount();
			if (total > 0) {
				c.moveToFirst();
			}
			// The cursor moves once per row counted. An empty table, or a database that is not
			// open, returns an empty list.
			for (int i = 1; i <= total; i++) {
				final Video sfx = new Video();
				// SELECT * returns columns in CREATE TABLE order, so index 0 is id and index 12 is
				// version.
				sfx.id = c.getInt(0);
				sfx.videoid = c.getInt(1);
				sfx.title = c.getString(2);
				sfx.thumbnail = c.getString(3);
				sfx.bigthumbnail = c.getString(4);
				sfx.preview = c.getString(5);
				sfx.facecoords = c.getString(6);
				sfx.order = c.getLong(7);
				sfx.free = c.getInt(8);
				sfx.zipfile = c.getString(9);
				sfx.isbuy = c.getInt(10);
				sfx.isview = c.getInt(11);
				sfx.version = c.getInt(12);


				vids.add(sfx);

				c.moveToNext();
			}
			c.close();
		}
		return vids;
	}

	public Video getVideo(int videoid) {
		final SQLiteDatabase db = super.getReadableDatabase();
		// Stays null when no row matches or the database is not open. When several rows share this
		// videoid, only the first is read.
		Video sfx = null;
		if (db.isOpen()) {
			final StringBuilder sb = new StringBuilder(100);
			sb.append("SELECT * FROM " + "videos" + "");
			sb.append( " WHERE videoid=" + videoid);

			final Cursor c = db.rawQuery(sb.toString(), null);
			if (c.getCount() > 0) {
				c.moveToFirst();

				sfx = new Video();
				sfx.id = c.getInt(0);
				sfx.videoid = c.getInt(1);
				sfx.title = c.getString(2);
				sfx.thumbnail = c.getString(3);
				sfx.bigthumbnail = c.getString(4);
				sfx.preview = c.getString(5);
				sfx.facecoords = c.getString(6);
				sfx.order = c.getLong(7);
				sfx.free = c.getInt(8);
				sfx.zipfile = c.getString(9);
				sfx.isbuy = c.getInt(10);
				sfx.isview = c.getInt(11);
				sfx.version = c.getInt(12);

				MyLog.d("FIH", "Database getVideo: " + sfx.videoid);
				MyLog.d("FIH", "Database getVideo: " + sfx.videoid);
			}
			c.close();
		}
		return sfx;
	}

	/**
	 * Delete video from database
	 */
	public void deleteVideo(int videoid) {
		final SQLiteDatabase db = super.getWritableDatabase();
		final StringBuilder sb = new StringBuilder(100);
		sb.append("DELETE FROM " + "videos" + "");
		sb.append(" WHERE videoid=" + videoid);
		// Removes every row with this videoid. Unlike the other methods it does not check isOpen,
		// and execSQL returns no count, so deleting a missing video passes silently.
		db.execSQL(sb.toString());

	}

}
