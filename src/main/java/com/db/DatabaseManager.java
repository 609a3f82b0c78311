/*
 * Stores cameras as rows of one SQLite table, which the nested helper creates the first time the
 * database file is opened. Each write method opens the writable database, runs one insert, update
 * or delete, and closes it again. The update methods share one helper that matches a single column
 * against one bound argument. Reads return a live cursor on the readable database, so the caller
 * closes the cursor and then the manager. The column names for the wizard's fields are set in one
 * builder, which stores the channel under camera_channel.
 */
package com.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The stored cameras: one devices table whose columns carry the names of the keys that the add
 * wizard puts in its result.
 */
public class DatabaseManager {
	public static final String TABLE_DEVICE = "device";
	private static final String DB_FILE = "seeing.db";
	/**
	 * Raising this number makes the helper call onUpgrade, whose body is empty, so the table would
	 * keep its current columns.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * One helper per manager; every database it opens stays in use until close() is called.
	 */
	private DatabaseHelper mDbHelper;

	public DatabaseManager(Context context) {
		mDbHelper = new DatabaseHelper(context);
	}

	/**
	 * The nickname comes before the UID here, but values() takes the UID first, so the call below
	 * swaps them back. The snapshot is written only by this method, because no update sets it.
	 */
	public long addDevice(String dev_nickname, String dev_uid, String dev_name, String dev_pwd, String view_acc, String view_pwd, int event_notification, int channel, String wifi_ssid, byte[] snapshot, int connect_method) {
		ContentValues values = values(dev_uid, dev_nickname, dev_name, dev_pwd, view_acc, view_pwd, event_notification, channel, wifi_ssid, connect_method);
		values.put("snapshot", snapshot);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// insertOrThrow raises an SQLException on a failed insert instead of returning -1. With
		// AUTOINCREMENT the returned _id starts at 1 and only grows.
		long id = db.insertOrThrow(TABLE_DEVICE, null, values);
		db.close();
		return id;
	}

	/**
	 * Rewrites every column except _id and snapshot in the row with this _id. An id that matches
	 * no row changes nothing and raises no error.
	 */
	public void updateDeviceInfoByDBID(long db_id, String dev_uid, String dev_nickname, String dev_name, String dev_pwd, String view_acc, String view_pwd, int event_notification, int channel, String wifi_ssid, int connect_method) {
		update(values(dev_uid, dev_nickname, dev_name, dev_pwd, view_acc, view_pwd, event_notification, channel, wifi_ssid, connect_method), "_id = ?", String.valueOf(db_id));
	}

	/**
	 * SQLite's default = on TEXT is case-sensitive, so "uid1" would not match a row stored as
	 * "UID1". Every row with the UID is renamed.
	 */
	public void updateDeviceNameByUID(String dev_uid, String dev_nickname) {
		ContentValues values = new ContentValues();
		values.put("dev_nickname", dev_nickname);
		update(values, "dev_uid = ?", dev_uid);
	}

	public void updateDeviceConnectMethodByUID(String dev_uid, int connect_method) {
		ContentValues values = new ContentValues();
		values.put("connect_method", connect_method);
		update(values, "dev_uid = ?", dev_uid);
	}

	/**
	 * Deletes every row that has this exact UID, because the schema does not stop the same UID
	 * from being stored twice.
	 */
	public void removeDeviceByUID(String dev_uid) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.delete(TABLE_DEVICE, "dev_uid = ?", new String[] {dev_uid});
		db.close();
	}

	/**
	 * All stored devices in the order they were added. The caller closes the cursor, then this
	 * manager.
	 */
	public Cursor getAllDevices() {
		// Sorting on _id gives insertion order, because AUTOINCREMENT ids only increase.
		return mDbHelper.getReadableDatabase().query(TABLE_DEVICE, null, null, null, null, null, "_id");
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * The where clause must contain exactly one ? for arg.
	 */
	private void update(ContentValues values, String where, String arg) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update(TABLE_DEVICE, values, where, new String[] {arg});
		db.close();
	}

	private static ContentValues values(String dev_uid, String dev_nickname, String dev_name, String dev_pwd, String view_acc, String view_pwd, int event_notification, int channel, String wifi_ssid, int connect_method) {
		ContentValues values = new ContentValues();
		values.put("dev_nickname", dev_nickname);
		values.put("dev_uid", dev_uid);
		values.put("dev_name", dev_name);
		values.put("dev_pwd", dev_pwd);
		values.put("view_acc", view_acc);
		values.put("view_pwd", view_pwd);
		values.put("event_notification", event_notification);
		values.put("camera_channel", channel);
		values.put("wifi_ssid", wifi_ssid);
		values.put("connect_method", connect_method);
		return values;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DB_FILE, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// No column is NOT NULL or UNIQUE, so null fields and repeated UIDs are both accepted.
			db.execSQL("CREATE TABLE " + TABLE_DEVICE + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "dev_nickname TEXT, dev_uid TEXT, dev_name TEXT, dev_pwd TEXT, "
					+ "view_acc TEXT, view_pwd TEXT, event_notification INTEGER, camera_channel INTEGER, "
					+ "wifi_ssid TEXT, snapshot BLOB, connect_method INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
