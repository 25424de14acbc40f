/*
 * Defines the plan table's schema and queries, and reads plan rows into Plan objects through
 * column names from PlanConstants. The nested Factory makes rawQueryWithFactory return PlanCursor
 * instances, so callers can cast and call getPlan on the current row. getPlan copies each column
 * into the Plan. For subscribed plans it also runs a second lookup through the PlansDatabase
 * singleton to count read items, so building each row's Plan may cost an extra query.
 */
package com.welberia.ebible.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.welberia.ebible.plans.Plan;
import com.welberia.ebible.plans.PlanConstants;

public class PlanCursor extends SQLiteCursor {
    /**
     * id is the local autoincrement key, separate from the plan id column that the queries select
     * and sort by.
     */
    public static final String CREATE_SQL = "CREATE TABLE plan ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            PlanConstants.COL_PLAN_ID + " INTEGER, " +
            PlanConstants.COL_TITLE + " TEXT, " +
            PlanConstants.COL_CATEGORY + " TEXT, " +
            PlanConstants.COL_DESCRIPTION + " TEXT, " +
            PlanConstants.COL_COMPLETED + " INTEGER, " +
            PlanConstants.COL_TOTAL_ITEMS + " INTEGER, " +
            PlanConstants.COL_SUBSCRIPTION_ID + " INTEGER, " +
            PlanConstants.COL_PREV_SUBSCRIPTION_ID + " INTEGER, " +
            PlanConstants.COL_LAST_SEQUENCE_ID + " INTEGER, " +
            PlanConstants.COL_UPDATED_AT + " TEXT, " +
            PlanConstants.COL_PENDING_STATE + " INTEGER, " +
            PlanConstants.COL_DETAIL_DOWNLOAD_STATE + " INTEGER " +
            " )";

    /**
     * Every plan, in ascending plan id order.
     */
    public static final String SELECT_ALL_SQL = "SELECT * FROM " +
            "plan ORDER BY " + PlanConstants.COL_PLAN_ID + ";";

    public static final String SELECT_PLAN_SQL = "SELECT * FROM " +
            "plan WHERE " +
            PlanConstants.COL_PLAN_ID + " = ?;";
    /**
     * Counts plans whose completed column is non-zero. The result has a single count column, so
     * the named getters below don't apply to it.
     */
    public static final String SELECT_COMPLETED_PLANS_COUNT_SQL = "SELECT count(*) FROM " +
            "plan WHERE " +
            PlanConstants.COL_COMPLETED + " != 0;";

    /**
     * Selects plans whose pending state column equals 0.
     */
    public static final String SELECT_PENDING_PLANS_SQL = "SELECT * FROM " +
            "plan WHERE " +
            PlanConstants.COL_PENDING_STATE + " = 0;";

    /**
     * Private so instances come only from Factory.newCursor.
     */
    private PlanCursor (SQLiteDatabase db, SQLiteCursorDriver driver,
                           String editTable, SQLiteQuery query) {
        super(db, driver, editTable, query);
    }

    public long getId () {
        // Like every getter here, this throws IllegalArgumentException if the query did not select
        // the column.
        return getLong(getColumnIndexOrThrow(PlanConstants.COL_ID));
    }

    public int getPlanId () {
        return getInt(getColumnIndexOrThrow(PlanConstants.COL_PLAN_ID));
    }

    public String getTitle () {
        return getString(getColumnIndexOrThrow(PlanConstants.COL_TITLE));
    }

    public String getCategory () {
        return getString(getColumnIndexOrThrow(PlanConstants.COL_CATEGORY));
    }

    public String getDescription () {
        return getString(getColumnIndexOrThrow(PlanConstants.COL_DESCRIPTION));
    }

    public int getTotalItemsCount () {
        return getInt(getColumnIndexOrThrow(PlanConstants.COL_TOTAL_ITEMS));
    }

    public int getCompletedCount () {
        return getInt(getColumnIndexOrThrow(PlanConstants.COL_COMPLETED));
    }

    public int getSubscriptionId () {
        return getInt(getColumnIndexOrThrow(PlanConstants.COL_SUBSCRIPTION_ID));
    }

    public int getPrevSubscriptionId () {
        return getInt(getColumnIndexOrThrow(PlanConstants.COL_PREV_SUBSCRIPTION_ID));
    }

    /**
     * Reads the last sequence id column, which getPlan stores as last_sequence_id.
     */
    public int getLatestRead () {
        return getInt(getColumnIndexOrThrow(PlanConstants.COL_LAST_SEQUENCE_ID));
    }

    public String getUpdatedAt () {
        return getString(getColumnIndexOrThrow(PlanConstants.COL_UPDATED_AT));
    }

    public int getPendingStatus () {
        return getInt(getColumnIndexOrThrow(PlanConstants.COL_PENDING_STATE));
    }

    public int getDetailsDownloadStatus () {
        return getInt(getColumnIndexOrThrow(PlanConstants.COL_DETAIL_DOWNLOAD_STATE));
    }

    /**
     * Fills every Plan field from the current row except the local id.
     */
    public Plan getPlan () {
        Plan plan = new Plan();

        plan.plan_id = getPlanId();
        plan.title = getTitle();
        plan.category = getCategory();
        plan.description = getDescription();
        plan.total_items = getTotalItemsCount();
        plan.completed = getCompletedCount();
        plan.subscription_id = getSubscriptionId();
        plan.prev_subscription_id = getPrevSubscriptionId();
        plan.last_sequence_id = getLatestRead();
        plan.updated_at = getUpdatedAt();
        plan.pending_status = getPendingStatus();
        plan.detail_download_state = getDetailsDownloadStatus();

        // read_items_count is set only for subscribed plans; otherwise it keeps whatever default
        // Plan gives it. The count comes from PlansDatabase, given the plan id and last sequence
        // id.
        if (plan.isPlanSubscribed()) {
            // get the number of read items...
            plan.read_items_count =
                    PlansDatabase.getInstance().getPlanReadItemsCount(plan.plan_id, plan.last_sequence_id);
        }

        return plan;
    }

    /**
     * Passing this factory to rawQueryWithFactory makes the returned Cursor a PlanCursor, so
     * callers can cast it and call getPlan.
     */
    public static class Factory implements SQLiteDatabase.CursorFactory {

        @Override
        public Cursor newCursor (SQLiteDatabase db, SQLiteCursorDriver driver,
                                 String editTable, SQLiteQuery query) {
            return new PlanCursor(db, driver, editTable, query);
        }
    }
}
