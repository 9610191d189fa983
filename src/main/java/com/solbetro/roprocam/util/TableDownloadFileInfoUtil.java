/*
 * Reads and writes records of downloaded camera files in a local SQLite database, using the table
 * downloadfileinfo and a second table onekeyfileinfo. Each row holds the camera-side name and
 * time, the size, the local name and a filetype, which this code always writes as "1". The query
 * methods either flatten rows into name+time keys or map them to SDCardFileEntity objects. All
 * methods share the one database handle opened in the constructor.
 */
package com.solbetro.roprocam.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solbetro.roprocam.vo.SDCardFileEntity;

import java.util.ArrayList;

public class TableDownloadFileInfoUtil {
	DatabaseHelper mDbHelper = null;
	SQLiteDatabase mDb = null;
	Context mContext = null;
	String TABLE_NAME = "downloadfileinfo";
	String ONEKEYTABLE_NAME = "onekeyfileinfo";

	/**
	 * Gets the database through DatabaseHelper.getInstance and keeps that handle for every later
	 * insert, delete and query.
	 */
	public TableDownloadFileInfoUtil(Context context) {
		mContext = context;
		mDbHelper = DatabaseHelper.getInstance(context);
		mDb = mDbHelper.getReadableDatabase();
	}

	/**
	 * Each row becomes sdcardname and sdcardtime joined with no separator, so "clip.mp4" and
	 * "12:00" give "clip.mp412:00". Other columns are only logged.
	 */
	public ArrayList<String> query() {
		ArrayList<String> al = new ArrayList<String>();
		Cursor cursor = mDb.query(TABLE_NAME, null, null, null, null, null,
				null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String sdcardname = cursor.getString(cursor
						.getColumnIndex("sdcardname"));
				String sdcardtime = cursor.getString(cursor
						.getColumnIndex("sdcardtime"));
				String size = cursor.getString(cursor.getColumnIndex("size"));
				String localname = cursor.getString(cursor
						.getColumnIndex("localname"));
				Log.v("info", "id:" + id + ",name:" + sdcardname + ",time: "
						+ sdcardtime + ",size:" + size + ",localname:"
						+ localname);
				al.add(sdcardname + sdcardtime);

			}
			cursor.close();
		}
		return al;
	}
	/**
	 * Builds the same kind of name+time keys as query, but from onekeyfileinfo.
	 */
	public ArrayList<String> queryOneKey() {
		ArrayList<String> al = new ArrayList<String>();
		Cursor cursor = mDb.query(ONEKEYTABLE_NAME, null, null, null, null, null,
				null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String sdcardname = cursor.getString(cursor
						.getColumnIndex("sdcardname"));
				String sdcardtime = cursor.getString(cursor
						.getColumnIndex("sdcardtime"));
				String size = cursor.getString(cursor.getColumnIndex("size"));
				String localname = cursor.getString(cursor
						.getColumnIndex("localname"));
				Log.v("info", "id:" + id + ",name:" + sdcardname + ",time: "
						+ sdcardtime + ",size:" + size + ",localname:"
						+ localname);
				al.add(sdcardname + sdcardtime);

			}
			cursor.close();
		}
		return al;
	}
	

	/**
	 * When several rows match, the local name of the last row visited wins; returns "" when none
	 * match.
	 */
	public String queryLocalName(String sdcardname, String sdcardtime) {
		String localname = "";
		Cursor cursor = mDb.query(TABLE_NAME, null, "sdcardname=? and sdcardtime=?",
				new String[] { sdcardname, sdcardtime }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex("sdcardname"));
				String time = cursor.getString(cursor.getColumnIndex("sdcardtime"));
				String size = cursor.getString(cursor.getColumnIndex("size"));
				localname = cursor.getString(cursor.getColumnIndex("localname"));
				Log.v("info", "id:" + id + ",name:" + name + ",time: "
						+ time + ",size:" + size + ",localname:"
						+ localname);

			}
			cursor.close();
		}
		return localname;
	}

	public void insert(String sdcardname, String sdcardtime, String size,
			String localname) {
		ContentValues values = new ContentValues();
		values.put("sdcardname", sdcardname);
		values.put("sdcardtime", sdcardtime);
		values.put("size", size);
		values.put("localname", localname);
		values.put("filetype", "1");
		mDb.insert(TABLE_NAME, null, values);
	}
	/**
	 * Writes the same values to both tables, so a one-key download also appears in the main list
	 * returned by query and queryDownloadFile.
	 */
	public void insertOnKeyDownloadFile(String sdcardname, String sdcardtime, String size,
			String localname) {
		ContentValues values = new ContentValues();
		values.put("sdcardname", sdcardname);
		values.put("sdcardtime", sdcardtime);
		values.put("size", size);
		values.put("localname", localname);
		values.put("filetype", "1");
		mDb.insert(TABLE_NAME, null, values);
		mDb.insert(ONEKEYTABLE_NAME, null, values);
	}
	

	/**
	 * The first argument becomes the column name in the WHERE clause and the second its value. For
	 * example delete("localname", "a.mp4") removes rows where localname is "a.mp4" and filetype is
	 * "1".
	 */
	public void delete(String localName, String sdcardTime) {
		mDb.delete(TABLE_NAME, localName + "=? AND filetype=?", new String[] {
				sdcardTime, "1" });
	}

	public ArrayList<SDCardFileEntity> queryDownloadFile() {
		ArrayList<SDCardFileEntity> al = new ArrayList<SDCardFileEntity>();
		Cursor cursor = mDb.query(TABLE_NAME, null, null, null, null, null,
				null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String sdcardname = cursor.getString(cursor
						.getColumnIndex("sdcardname"));
				String sdcardtime = cursor.getString(cursor
						.getColumnIndex("sdcardtime"));
				String size = cursor.getString(cursor.getColumnIndex("size"));
				String localname = cursor.getString(cursor
						.getColumnIndex("localname"));
				String filetype = cursor.getString(cursor
						.getColumnIndex("filetype"));
				Log.v("info", "id:" + id + ",name:" + sdcardname + ",time: "
						+ sdcardtime + ",size:" + size + ",localname:"
						+ localname);
				SDCardFileEntity file = new SDCardFileEntity();
				file.setName(sdcardname);
				file.setTime(sdcardtime);
				file.setSize(size);
				file.setLocalname(localname);
				file.setType(filetype);
				al.add(file);

			}
			cursor.close();
		}
		return al;
	}

	/**
	 * Same column-name and value use as delete, but without the filetype condition, so it matches
	 * rows of any filetype.
	 */
	public void deleteOne(String localName, String sdcardTime) {
		mDb.delete(TABLE_NAME, localName + "=? ", new String[] { sdcardTime });
	}
}
