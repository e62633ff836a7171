/*
 * SQLite store for the app's integer settings, kept in one table "setting" keyed by name. onCreate
 * seeds each entry of NAMES with the value at the same index of DEFAULTS. Every read or write
 * opens the database and closes the helper again, so no connection stays open between calls.
 */
package com.peldebex.sviewcall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 설정 DB
 * One table of named integer settings: sensor (1 while the cover is closed), clock, view, delay
 * (seconds), msg and music.
 */
public class DBController extends SQLiteOpenHelper {

	static final String[] NAMES = {"sensor", "clock", "view", "delay", "msg", "music"};
	/**
	 * Must match NAMES in length and order; for example "clock" starts at 1 and "delay" at 0
	 * seconds.
	 */
	static final int[] DEFAULTS = {0, 1, 1, 0, 0, 0};

	public DBController(Context context) {
		super(context, "sview.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE setting (name TEXT PRIMARY KEY, value INTEGER NOT NULL)");
		for (int i = 0; i < NAMES.length; i++) {
			ContentValues values = new ContentValues();
			values.put("name", NAMES[i]);
			values.put("value", DEFAULTS[i]);
			db.insert("setting", null, values);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	int get(String name) {
		Cursor c = getReadableDatabase().rawQuery("SELECT value FROM setting WHERE name = ?", new String[] {name});
		// A name with no row reads as 0, the same as a switched-off flag.
		int value = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		close();
		return value;
	}

	public void update(String name, int value) {
		ContentValues values = new ContentValues();
		values.put("value", value);
		// Updating a name that has no row changes nothing and does not add one, so only the seeded
		// names can be stored.
		getWritableDatabase().update("setting", values, "name = ?", new String[] {name});
		close();
	}

	public int getprox() {
		return get("sensor");
	}

	public int getclock() {
		return get("clock");
	}

	public int getview() {
		return get("view");
	}

	public int getdelay() {
		return get("delay");
	}

	public void msg_not_use() {
		update("msg", 0);
	}

	public void music_not_use() {
		update("music", 0);
	}
}
