/*
 * Creates and upgrades the SQLite file used by PlansDatabase, at the path from
 * PlansDatabase.getDbPath with schema version 10. A new file gets the plan and planpreview tables.
 * On an upgrade, both tables are dropped and rebuilt, which discards stored plans, and then the
 * sync engine is reset.
 */
package com.welberia.ebible.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welberia.ebible.plans.PlanSyncEngine;
import com.welberia.ebible.utils.Utils;

public class PlansDatabaseHelper extends SQLiteOpenHelper {
	private final String TAG = getClass().getSimpleName();

	private static final String DATABASE_NAME = "reading_plans_new";
	private static final int DATABASE_VERSION = 10;

	public PlansDatabaseHelper(Context context) {
		super(context, PlansDatabase.getDbPath(), null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Utils.LOGD(TAG, "create new db " + DATABASE_NAME);
		createTables(db);
	}

	private void createTables(SQLiteDatabase db) {
		// Each table is created only when sqlite_master lacks it, so a file that already has one
		// of them gets just the other.
		if (!isTableExists(db, "plan")) {
			db.execSQL(PlanCursor.CREATE_SQL);
		}
		if (!isTableExists(db, "planpreview")) {
			db.execSQL(PlanDetailsCursor.CREATE_SQL);
		}
	}

	/**
	 * Returns false for a null name, a null database or a closed database.
	 */
	boolean isTableExists(SQLiteDatabase db, String tableName) {
		boolean isExist = false;
		if (tableName == null || db == null || !db.isOpen()) {
			return false;
		}
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] {
				"table", tableName });
		if (cursor.moveToFirst()) {
			int count = cursor.getInt(0);
			cursor.close();
			if (count > 0) {
				isExist = true;
			}
		}
		return isExist;
	}

	public static String getFileName() {
		return DATABASE_NAME;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Utils.LOGD(TAG, "upgrading db from version " + oldVersion + " to " + newVersion);

		Utils.LOGD(TAG, "rebuilding plan");
		db.execSQL("DROP TABLE IF EXISTS plan;");

		Utils.LOGD(TAG, "rebuilding planpreview");
		db.execSQL("DROP TABLE IF EXISTS planpreview;");
		createTables(db);
		// Runs after the tables are rebuilt, so sync state starts over along with the emptied
		// tables.
		PlanSyncEngine.getInstance().reset();
	}

}
