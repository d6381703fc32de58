/*
 * Stores scenario records in one SQLite table named scenarios, which SQLiteOpenHelper creates
 * through onCreate the first time the database is opened. Each method opens the database itself
 * and does nothing when it is not open. Writes map Scenario fields to columns by name, but reads
 * map them by column position 0 to 9, so the CREATE TABLE order and the cursor indexes must change
 * together. Rows are looked up by the text scenarioid, not by the integer id. Offline rows
 * (isOwn=0) can be listed by popularity or purged by age and use count, and own rows (isOwn=1) are
 * listed by id.
 */
package com.belberex.faceinhole.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.belberex.faceinhole.model.Scenario;
import com.zenrodor.MyLog;

import java.util.ArrayList;

/**
 * BaseColumns supplies the _ID name, but this table names its key column id.
 */
public class DbManager extends SQLiteOpenHelper implements BaseColumns {
	public static final String DATABASE_NAME = "photodb1.db";
	public static final int DATABASE_VERSION = 1;
	
	/**
	 * The name, factory and version are passed unchanged to SQLiteOpenHelper.
	 */
	public DbManager(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order sets the read indexes: id 0, scenarioid 1, nickname 2, format 3, numholes
		// 4, isOwn 5, countUse 6, timecreate 7, timeaccess 8, isSD 9. The schema does not stop two
		// rows from sharing a scenarioid.
		String sql = "CREATE TABLE scenarios (id INTEGER PRIMARY KEY, scenarioid TEXT,nickname TEXT,format TEXT,numholes INT, isOwn INT, countUse INT, timecreate LONG, timeaccess LONG, isSD int);"; 
		db.execSQL(sql);
	}

	/**
	 * With an empty body, a higher version number leaves the existing table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Inserts every Scenario field except id, which SQLite assigns as the INTEGER PRIMARY KEY.
	 * Returns true only when insert gives a row id other than -1; a closed database gives false.
	 */
	public boolean addScenario(Scenario sen) {
		SQLiteDatabase db = super.getWritableDatabase();
		boolean ret = false;
		if (db.isOpen()==true) {
			ContentValues values = new ContentValues();
			values.put("scenarioid", sen.scenarioId); 
			values.put("nickname", sen.nickname);
			values.put("format", sen.format);
			values.put("numholes", sen.numHoles);
			values.put("isOwn", sen.isOwn);
			values.put("countUse", sen.countUse);
			values.put("timecreate", sen.timeCreate);
			values.put("timeaccess", sen.timeAccess);
			values.put("isSD", sen.isSD);
			// The nullColumnHack "id" matters only for an empty ContentValues, and nine columns
			// are always put here.
			long result = db.insert("scenarios", "id", values);
			MyLog.d("FIH","Database addScenario: "+sen.scenarioId);
			MyLog.d("FIH","Return: "+result);
			if (result != -1) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Returns true for one or more rows with this scenarioid, and false for none or when the
	 * database is closed.
	 */
	public boolean scenarioExists(String scenarioId) {
		SQLiteDatabase db = super.getReadableDatabase();
		boolean ret = false;
		if (db.isOpen()==true) {
			StringBuilder sql = new StringBuilder(100);
			sql.append("SELECT id FROM scenarios").append(" WHERE scenarioid=?");  
			// String.valueOf turns a null id into the text "null", so a null argument searches for
			// that word instead of throwing.
			Cursor cursor = db.rawQuery(sql.toString(), new String[] { String.valueOf(scenarioId) });
			int tot = cursor.getCount();
			MyLog.d("FIH","Database ExistsScenario: "+scenarioId);
			MyLog.d("FIH","Return: "+tot);
			cursor.close();
			if (tot > 0) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Rewrites all data columns of every row whose scenarioid matches. Returns true only when at
	 * least one row changed, so a missing row gives false.
	 */
	public boolean updateScenario(Scenario sen) {
		SQLiteDatabase db = super.getWritableDatabase();
		boolean ret = false;
		if (db.isOpen()==true) {
			ContentValues values = new ContentValues();
			values.put("scenarioid", sen.scenarioId); 
			values.put("nickname", sen.nickname);
			values.put("format", sen.format);
			values.put("numholes", sen.numHoles);
			values.put("isOwn", sen.isOwn);
			values.put("countUse", sen.countUse);
			values.put("timecreate", sen.timeCreate);
			values.put("timeaccess", sen.timeAccess);
			values.put("isSD", sen.isSD);
			long result = db.update("scenarios", values, " scenarioid=?", new String[] { String.valueOf(sen.scenarioId) });
			MyLog.d("FIH","Database updateScenario: "+sen.scenarioId);
			MyLog.d("FIH","Return: "+result);
			if (result > 0) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Returns the first matching row as a Scenario. Returns null when nothing matches or the
	 * database is closed.
	 */
	public Scenario getScenario(String scenarioId) {
		Scenario sen = null;
		SQLiteDatabase db = super.getReadableDatabase();
		if (db.isOpen()==true) {
			StringBuilder sql = new StringBuilder(100);
			sql.append("SELECT * FROM scenarios").append(" WHERE scenarioid=?"); 
			
			Cursor cursor = db.rawQuery(sql.toString(), new String[] { String.valueOf(scenarioId) });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				sen = new Scenario();
				// SELECT * returns columns in declared order, so these indexes follow the CREATE
				// TABLE statement.
				sen.id = cursor.getInt(0);
				sen.scenarioId = cursor.getString(1);
				sen.nickname = cursor.getString(2);
				sen.format = cursor.getString(3);
				sen.numHoles = cursor.getInt(4);
				sen.isOwn = cursor.getInt(5);
				sen.countUse = cursor.getInt(6);
				sen.timeCreate = cursor.getLong(7);
				sen.timeAccess = cursor.getLong(8);
				sen.isSD = cursor.getInt(9);
				
				MyLog.d("FIH","Database getScenario: "+sen.scenarioId);
			}
			cursor.close();
		}
		
		return sen;
	}
	
	/**
	 * Lists offline rows most-used first, and among equal counts newest-created first. For
	 * example, counts 5, 2, 2 with create times 10 and 30 on the two 2s come out as 5, then the 2
	 * created at 30, then the 2 created at 10. The result is empty, never null, when nothing
	 * matches.
	 */
	public ArrayList<Scenario> getOfflineScenarios() {
		SQLiteDatabase db = super.getReadableDatabase();
		ArrayList<Scenario> sens = new ArrayList<Scenario>();
		if (db.isOpen()==true) {
			StringBuilder sql = new StringBuilder(100);
			sql.append("SELECT * FROM scenarios").append(" WHERE isOwn=0 ORDER BY countUse DESC, timecreate DESC"); 
			
			Cursor cursor = db.rawQuery(sql.toString(), null);
			int total = cursor.getCount();
			if (total > 0) {
				// moveToFirst runs only when rows exist, and the loop reads exactly total rows, so
				// it never reads past the end.
				cursor.moveToFirst();
			}
			for (int i=1;i<=total;i++) {
				Scenario sen = new Scenario();
				sen.id = cursor.getInt(0);
				sen.scenarioId = cursor.getString(1);
				sen.nickname = cursor.getString(2);
				sen.format = cursor.getString(3);
				sen.numHoles = cursor.getInt(4);
				sen.isOwn = cursor.getInt(5);
				sen.countUse = cursor.getInt(6);
				sen.timeCreate = cursor.getLong(7);
				sen.timeAccess = cursor.getLong(8);
				sen.isSD = cursor.getInt(9);
				sens.add(sen);
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		return sens;
	}
	
	/**
	 * Lists own scenarios, highest id first.
	 */
	public ArrayList<Scenario> getMyScenarios() {
		SQLiteDatabase db = super.getReadableDatabase();
		ArrayList<Scenario> sens = new ArrayList<Scenario>();
		if (db.isOpen()==true) {
			StringBuilder sql = new StringBuilder(100);
			sql.append("SELECT * FROM scenarios").append(" WHERE isOwn=1 ORDER BY id DESC"); 
			
			Cursor cursor = db.rawQuery(sql.toString(), null);
			int total = cursor.getCount();
			if (total > 0) {
				cursor.moveToFirst();
			}
			for (int i=1;i<=total;i++) {
				Scenario sen = new Scenario();
				sen.id = cursor.getInt(0);
				sen.scenarioId = cursor.getString(1);
				sen.nickname = cursor.getString(2);
				sen.format = cursor.getString(3);
				sen.numHoles = cursor.getInt(4);
				sen.isOwn = cursor.getInt(5);
				sen.countUse = cursor.getInt(6);
				sen.timeCreate = cursor.getLong(7);
				sen.timeAccess = cursor.getLong(8);
				sen.isSD = cursor.getInt(9);
				sens.add(sen);
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		return sens;
	}
	
	/**
	 * Selects offline rows with timeaccess at or before dateExpire and countUse at most uses; both
	 * bounds are inclusive. For example, dateExpire 1000 and uses 0 take a row with timeaccess 900
	 * and count 0, but not one with count 1. This is the same WHERE clause as deleteUnusedPhotos.
	 */
	public ArrayList<Scenario> getUnusedScenarios(long dateExpire, int uses) {
		SQLiteDatabase db = super.getReadableDatabase();
		ArrayList<Scenario> sens = new ArrayList<Scenario>();
		if (db.isOpen()==true) {
			StringBuilder sql = new StringBuilder(100);
			sql.append("SELECT * FROM scenarios").append(" WHERE isOwn=0 AND timeaccess<=").append(dateExpire).append(" AND countUse<=").append(uses); 
			
			Cursor cursor = db.rawQuery(sql.toString(), null);
			int total = cursor.getCount();
			if (total > 0) {
				cursor.moveToFirst();
			}
			for (int i=1;i<=total;i++) {
				Scenario sen = new Scenario();
				sen.id = cursor.getInt(0);
				sen.scenarioId = cursor.getString(1);
				sen.nickname = cursor.getString(2);
				sen.format = cursor.getString(3);
				sen.numHoles = cursor.getInt(4);
				sen.isOwn = cursor.getInt(5);
				sen.countUse = cursor.getInt(6);
				sen.timeCreate = cursor.getLong(7);
				sen.timeAccess = cursor.getLong(8);
				sen.isSD = cursor.getInt(9);
				sens.add(sen);
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		return sens;
	}
	
	/**
	 * Removes every row with this scenarioid and reports nothing.
	 */
	public void deleteScenario(String scenarioId) {
		SQLiteDatabase db = super.getWritableDatabase();
		if (db.isOpen()==true) {
			StringBuilder sql = new StringBuilder(100);
			sql.append("DELETE FROM scenarios").append(" WHERE scenarioid=?"); 
			db.execSQL(sql.toString(), new Object[] { String.valueOf(scenarioId) });
		}
	}
	
	/**
	 * Deletes exactly the rows that getUnusedScenarios returns for the same arguments; rows with
	 * isOwn=1 are never matched.
	 */
	public void deleteUnusedPhotos(long dateExpire, int uses) {
		SQLiteDatabase db = super.getWritableDatabase();
		if (db.isOpen()==true) {
			StringBuilder sql = new StringBuilder(100);
			sql.append("DELETE FROM scenarios").append(" WHERE isOwn=0 AND timeaccess<=").append(dateExpire).append(" AND countUse<=").append(uses); 
			db.execSQL(sql.toString());
		}
	}
}
