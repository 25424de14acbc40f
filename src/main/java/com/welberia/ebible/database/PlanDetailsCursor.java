package com.welberia.ebible.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.welberia.ebible.plans.PlanConstants;
import com.welberia.ebible.plans.PlanDetails;

/** Cursor wrapper that knows our database for planpreview table columns */
public class PlanDetailsCursor extends SQLiteCursor {

	/** Factory implementation that creates new version of cursor */
	public static class Factory implements SQLiteDatabase.CursorFactory {

		@Override
		public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver masterQuery,
				String editTable, SQLiteQuery query) {

			// The constructor is private, so this factory is the only way to get a
			// PlanDetailsCursor; queries must pass it for the typed getters to be available.
			return new PlanDetailsCursor( db, masterQuery, editTable, query );
		}
	}

	/** SQL statement used to create the table */
	public static final String CREATE_SQL = "CREATE TABLE planpreview ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			PlanConstants.COL_PLAN_ID + " INTEGER, " + 
			PlanConstants.COL_TITLE + " TEXT, " + 
			PlanConstants.COL_START_BOOK + " TEXT, " + 
			PlanConstants.COL_START_CHAPTER + " INTEGER, " +
			PlanConstants.COL_START_VERSE + " INTEGER, " +
			PlanConstants.COL_START_VERSE_ID + " INTEGER, " +
			PlanConstants.COL_END_BOOK + " TEXT, " +
			PlanConstants.COL_END_CHAPTER + " INTEGER, " +
			PlanConstants.COL_END_VERSE + " INTEGER, " +
			PlanConstants.COL_END_VERSE_ID + " INTEGER, " + 
			PlanConstants.COL_RUN_DATE + " TEXT, " + 
			PlanConstants.COL_SEQUENCE_ID + " INTEGER, " + 
			PlanConstants.COL_PENDING_STATE + " INTEGER  )";

	/** Query string for selecting all plans from the table */
	public static final String SELECT_ALL_SQL = "SELECT * FROM planpreview ORDER BY " +
			PlanConstants.COL_PLAN_ID + ";";

	/** Query string for selecting plan details based on plan ID */
	public static final String SELECT_PLAN_DETAILS_SQL = "SELECT * FROM planpreview WHERE " +
			PlanConstants.COL_PLAN_ID + " = ? ORDER BY sequence_id;";

	/** Query string for selecting next sequence id for the passed plan from the table */
	public static final String SELECT_NEXT_SEQUENCE_ID_SQL = "SELECT * FROM planpreview WHERE " +
			PlanConstants.COL_PLAN_ID + " = ? AND " + PlanConstants.COL_SEQUENCE_ID + " > ? ORDER BY " +
			PlanConstants.COL_SEQUENCE_ID + " ASC LIMIT 1;";
	
	/** SQL statement to select daily verses plan details */
	public static final String SELECT_DAILY_VERSES_PLANDETAILS_SQL = "SELECT * FROM planpreview WHERE " +
			PlanConstants.COL_PLAN_ID + " = ? AND " + PlanConstants.COL_RUN_DATE + " = ?;";
	
	/** Query string for selecting plan details based on plan ID */
	public static final String SELECT_PLAN_DETAILS_BY_ID_SQL = "SELECT * FROM planpreview WHERE " +
			PlanConstants.COL_PLAN_ID + " = ?;";
	
	/** Query string for selecting pending plan details */
	public static final String SELECT_PENDING_PLAN_DETAILS_SQL = "SELECT * FROM planpreview WHERE " +
			PlanConstants.COL_PENDING_STATE + " = 0;";

	/** Private constructor */
	private PlanDetailsCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {

		super(db, driver, editTable, query);
	}

	/** Returns record id of the cursor's row */
	public long getId() {

		// getColumnIndexOrThrow throws if the column is absent from the result, so these getters
		// only work on queries that return the full row, as the SELECT * statements here do.
		return getLong(getColumnIndexOrThrow( PlanConstants.COL_ID ));
	}

	/** Returns plan ID of the cursor's row */
	public long getPlanId() {

		return getLong(getColumnIndexOrThrow( PlanConstants.COL_PLAN_ID ));
	}

	/** Returns plan title of the cursor's row */
	public String getTitle() {

		// A NULL text column comes back as null.
		return getString(getColumnIndexOrThrow( PlanConstants.COL_TITLE ));
	}

	/** Returns start book of the cursor's row */
	public String getStartBook() {

		return getString(getColumnIndexOrThrow( PlanConstants.COL_START_BOOK ));
	}

	/** Returns start chapter of the cursor's row */
	public int getStartChapter() {

		// A NULL integer column reads back as 0 here, so an unset chapter cannot be told apart
		// from chapter 0.
		return getInt(getColumnIndexOrThrow( PlanConstants.COL_START_CHAPTER ));
	}

	/** Returns start verse of the cursor's row */
	public int getStartVerse() {

		return getInt(getColumnIndexOrThrow( PlanConstants.COL_START_VERSE ));
	}

	/** Returns start verse id of the cursor's row */
	public int getStartVerseId() {

		return getInt(getColumnIndexOrThrow( PlanConstants.COL_START_VERSE_ID ));
	}

	/** Returns end book of the cursor's row */
	public String getEndBook() {

		return getString(getColumnIndexOrThrow( PlanConstants.COL_END_BOOK ));
	}

	/** Returns end chapter of the cursor's row */
	public int getEndChapter() {

		return getInt(getColumnIndexOrThrow( PlanConstants.COL_END_CHAPTER ));
	}

	/** Returns end verse of the cursor's row */
	public int getEndVerse() {

		return getInt(getColumnIndexOrThrow( PlanConstants.COL_END_VERSE ));
	}

	/** Returns end verse id of the cursor's row */
	public int getEndVerseId() {

		return getInt(getColumnIndexOrThrow( PlanConstants.COL_END_VERSE_ID ));
	}

	/** Returns run date of the cursor's row */
	public String getRunDate() {

		return getString(getColumnIndexOrThrow( PlanConstants.COL_RUN_DATE ));
	}

	/** Returns sequence id of the cursor's row */
	public int getSequenceId() {

		// Sequence id orders a plan's rows; the next-sequence query returns the single row with
		// the smallest sequence id above the one passed, or no row after the last.
		return getInt(getColumnIndexOrThrow( PlanConstants.COL_SEQUENCE_ID ));
	}
	
	/** Returns pending status of the plan details */
	public int getPendingStatus() {

		// SELECT_PENDING_PLAN_DETAILS_SQL treats a value of 0 as pending.
		return getInt(getColumnIndexOrThrow( PlanConstants.COL_PENDING_STATE ));
	}

	/** Returns plan preview object based on the current row state */
	public PlanDetails getPlanPreview() {

		// Reads every column of the current row, so the cursor must already sit on a row; before
		// moveToFirst or past the end, the getters throw instead of returning defaults.
		PlanDetails preview = new PlanDetails();

		// PlanDetails holds the plan id as an int, so the stored long is narrowed here and only
		// ids within int range come through unchanged.
		preview.plan_id = (int) getPlanId();
		preview.title = getTitle();
		preview.start_book = getStartBook();
		preview.start_chapter = getStartChapter();
		preview.start_verse = getStartVerse();
		preview.start_verse_id = getStartVerseId();
		preview.end_book = getEndBook();
		preview.end_chapter = getEndChapter();
		preview.end_verse = getEndVerse();
		preview.end_verse_id = getEndVerseId();
        preview.run_date = getRunDate();
        preview.sequence_id = getSequenceId();
        preview.pending_status = getPendingStatus();

		return preview;
	}
}
