/*
 * Central constants for plans: integer codes for the download and sync states stored on Plan and
 * PlanDetails, handler message codes, and the table and column names and SQL strings built from
 * them.
 */
package com.welberia.ebible.plans;

/**
 * This class contains {@link Plan}'s data model constants.
 */
public class PlanConstants {
	/**
	 * Download states held in Plan.detail_download_state.
	 */
	public static final int EMPTY = 0;
	public static final int DOWNLOADED = 1;
	public static final int DOWNLOADING = 2;

	/**
	 * Sync states; these share the values 0 and 1 with FALSE and TRUE below, so a bare number does
	 * not tell which set it belongs to.
	 */
	public static final int PENDING = 0;
	public static final int SYNCHED = 1;

	public static final int TRUE = 1;
	public static final int FALSE = 0;

	/**
	 * Which plan screen to show; SCREEN_NONE selects none of the three.
	 */
	public enum ScreenMode {
		SCREEN_NONE, 
		// Display as a details plan screen.
		SCREEN_TYPE_PLAN_DETAILS, 
		// Display as a completed plans screen.
		SCREEN_TYPE_COMPLETED_PLANS, 
		// Display as a plan screen.
		SCREEN_TYPE_PLANS
	}

	/**
	 * Message codes 100 to 112 are all distinct, so one handler can dispatch on any of them;
	 * NetworkStateReceiver sends MSG_PLAN_START_SYNCING to the sync engine's handler.
	 */
	public static final int MSG_PLAN_LIST_START_DOWNLOADING = 100;
	public static final int MSG_PLAN_LIST_STOP_DOWNLOADING = 101;

	public static final int MSG_PLAN_DETAIL_START_DOWNLOADING = 102;
	public static final int MSG_PLAN_DETAIL_STOP_DOWNLOADING = 103;
	
	public static final int MSG_PLAN_SUBSCRIBE = 104;
	public static final int MSG_PLAN_DETAIL_REFRESH = 105;

	public static final int MSG_PLAN_LIST_REFRESH = 106;
	
	// Messages for {@link PlanSyncEngine}.
	public static final int MSG_PLAN_START_SYNCING = 107;
	public static final int MSG_PLAN_STOP_SYNCING = 108;
	public static final int MSG_PLAN_START_REFRESH = 109;
	public static final int MSG_PLAN_SHOW_MESSAGE = 110;
	public static final int MSG_PLAN_SYNC_SUBSCRIPTION = 111;
	public static final int MSG_PLAN_SYNC_READING = 112;
	
	// --------------
	// Tables
	// --------------

	public static final String PLAN_TABLE_NAME = "plan";
	
	public static final String PLAN_DETAIL_TABLE_NAME = "planpreview";

	// --------------
	// Columns
	// --------------

	// Default column.
	public static String COL_ID = "id";

	public static String COL_PLAN_ID = "plan_id";

	public static String COL_TITLE = "title";
	
	public static String COL_CATEGORY = "category";

	public static String COL_DESCRIPTION = "description";

	public static String COL_COMPLETED = "completed";

	public static String COL_TOTAL_ITEMS = "total_items";

	public static String COL_SUBSCRIPTION_ID = "subscription_id";

	public static String COL_PREV_SUBSCRIPTION_ID = "prev_subscription_id";

	public static String COL_LAST_SEQUENCE_ID = "last_sequence_id";

	public static String COL_UPDATED_AT = "updated_at";

	/**
	 * Column for the PENDING/SYNCHED codes, queried by the two pending selects below.
	 */
	public static String COL_PENDING_STATE = "pending_state";

	public static String COL_SEQUENCE_ID = "sequence_id";
	
	public static String COL_RUN_DATE = "run_date";
	
	public static String COL_START_BOOK = "start_book";
	
	public static String COL_START_CHAPTER = "start_chapter";
	
	public static String COL_START_VERSE = "start_verse";
	
	public static String COL_START_VERSE_ID = "start_verse_id";
	
	public static String COL_END_BOOK = "end_book";

	public static String COL_END_CHAPTER = "end_chapter";

	public static String COL_END_VERSE = "end_verse";

	public static String COL_END_VERSE_ID = "end_verse_id";
	
	public static String COL_DETAIL_DOWNLOAD_STATE = "download_state";
	
	// -----------------
	// Statements
	// -----------------
	// Get all Pending subscription/un-subscription plans request from database
	// (create and update).
	public static final String SELECT_PENDING_PLAN_SQL = "SELECT * FROM "
			+ PLAN_TABLE_NAME + " WHERE " + COL_PENDING_STATE + " = "
			+ PENDING + ";";
	
	/**
	 * Expands to "SELECT * FROM planpreview WHERE pending_state = 0;", the plan-detail twin of the
	 * pending-plan query above.
	 */
	public static final String SELECT_PENDING_PLAN_DETAILS_SQL = "SELECT * FROM " + 
			PLAN_DETAIL_TABLE_NAME + " WHERE " + COL_PENDING_STATE + " = " + PENDING + ";";
	
	/**
	 * The single ? placeholder takes the plan id as a bound argument, e.g. "SELECT * FROM
	 * planpreview WHERE plan_id = ?;" with argument 5.
	 */
	public static final String SELECT_PLAN_DETAILS_SQL = "SELECT * FROM "
			+ PLAN_DETAIL_TABLE_NAME + " WHERE " + COL_PLAN_ID + " = ?;";
}
