/*
 * Keeps reading plans and their day-by-day items in two SQLite tables, plan and planpreview, and
 * mirrors plan rows in an in-memory map keyed by plan id. getInstance lazily builds the single
 * instance and opens the database, and the first open fills the map from a full query. Reads such
 * as getReadingPlans and getCompletedPlans then use only the map, while writes go to the table
 * first and then the map. Plan-level state changes all end in updatePlan, which recomputes the
 * read count from planpreview before writing. releaseObject closes the database and drops the
 * instance, so the next getInstance rebuilds the helper and the cache.
 */
package com.welberia.ebible.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.plans.Plan;
import com.welberia.ebible.plans.PlanConstants;
import com.welberia.ebible.plans.PlanDetails;
import com.welberia.ebible.utils.PhoneStorage;
import com.welberia.ebible.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PlansDatabase {

	private final String TAG = getClass().getSimpleName();
	/**
	 * Static, so it outlives any one instance; openDataBase creates the helper, opens the database
	 * and loads the cache only while this is null, and closeDataBase sets it back to null.
	 */
	private static PlansDatabaseHelper mDBHelper = null;
	private SQLiteDatabase mDataBase = null;
	/**
	 * Writers lock on this map; as a LinkedHashMap it keeps load and insert order, which
	 * getReadingPlans and the state setters iterate in.
	 */
	private LinkedHashMap<Integer, Plan> plansKeyMap = null;// plan_id as key

	private PlansDatabase() {
		if (plansKeyMap == null) {
			plansKeyMap = new LinkedHashMap<Integer, Plan>();
		}
	}

	private static PlansDatabase instance = null;

	/**
	 * Not synchronized; every call also runs openDataBase, so after releaseObject the next call
	 * builds a fresh instance, helper and cache.
	 */
	public static PlansDatabase getInstance() {
		if (instance == null) {
			instance = new PlansDatabase();
		}
		instance.openDataBase();
		return instance;
	}

	private SQLiteDatabase openDataBase() {
		if (mDataBase != null && mDataBase.isOpen())
			return mDataBase;

		// The first open also loads the cache, so map-only reads see rows already stored in the
		// file.
		if (mDBHelper == null) {
			mDBHelper = new PlansDatabaseHelper(CustomApplication.getAppContext());
			mDataBase = mDBHelper.getWritableDatabase();
			mDataBase.setLockingEnabled(true);
			populateCacheFromDatabase();
		}
		return mDataBase;
	}

	private void closeDataBase() {
		if (mDBHelper == null && mDataBase == null && !mDataBase.isOpen())
			return;
		mDataBase.close();
		mDataBase = null;
		mDBHelper.close();
		mDBHelper = null;
	}

	public boolean isOpen() {
		if (mDataBase != null && mDBHelper != null) {
			return mDataBase.isOpen();
		}
		return false;
	}

	/**
	 * Replaces the whole cache with the current table contents in SELECT_ALL_SQL order; the clear
	 * drops entries that are no longer in the table.
	 */
	public void populateCacheFromDatabase() {
		if (!isOpen()) {
			openDataBase();
		}
		PlanCursor cursor = (PlanCursor) mDataBase.rawQueryWithFactory(new PlanCursor.Factory(),
				PlanCursor.SELECT_ALL_SQL, null, null);
		plansKeyMap.clear();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			Plan p = cursor.getPlan();
			plansKeyMap.put(p.plan_id, p);
		}
		cursor.close();
	}

	/**
	 * Only drops the tables; plansKeyMap keeps its entries and nothing is recreated here.
	 */
	public void cleanReadingPlanTables() {
		mDataBase.execSQL("DROP TABLE IF EXISTS plan;");
		mDataBase.execSQL("DROP TABLE IF EXISTS planpreview;");
	}

	/**
	 * Reads the table, not the cache, and returns null when no row has this id.
	 */
	public Plan getPlanById(int plan_id) {
		PlanCursor cursor = (PlanCursor) mDataBase.rawQueryWithFactory(new PlanCursor.Factory(),
				PlanCursor.SELECT_PLAN_SQL, new String[] { Integer.toString(plan_id) }, null);
		cursor.moveToFirst();
		Plan plan = null;
		if (cursor.getCount() > 0) {
			plan = cursor.getPlan();
			cursor.close();
		}
		cursor.close();
		return plan;
	}

	/**
	 * Skips plans already known by id (cache first, then table), so a duplicate insert neither
	 * writes a row nor replaces the cached object.
	 */
	public void insertPlan(Plan plan) {
		if (!exist(plan)) {
			ContentValues initialValues = getPlanContentValues(plan);
			mDataBase.insert("plan", null, initialValues);
			synchronized (plansKeyMap) {
				plansKeyMap.put(plan.plan_id, plan);
			}
			Utils.LOGD(TAG, "Plans Count:" + plansKeyMap.size());
		}
	}

	/**
	 * Only plans already in the cache are written and others are ignored, so a plan must be
	 * inserted first. read_items_count becomes the number of planpreview rows with sequence_id up
	 * to last_sequence_id, e.g. items numbered 1..10 with last_sequence_id 3 give 3, before the
	 * row and the map entry are replaced.
	 */
	public void updatePlan(Plan newPlan) {
		synchronized (plansKeyMap) {
			if (plansKeyMap.containsKey(newPlan.plan_id)) {
				newPlan.read_items_count = getPlanReadItemsCount(newPlan.plan_id, newPlan.last_sequence_id);
				ContentValues initialValues = getPlanContentValues(newPlan);
				mDataBase.update("plan", initialValues,
						PlanConstants.COL_PLAN_ID + " = ?", new String[] { Integer.toString(newPlan.plan_id) });
				plansKeyMap.put(newPlan.plan_id, newPlan);
			}
		}
	}

	/**
	 * Deletes only when the row exists in the table and the id is cached; the plan's planpreview
	 * rows stay until deletePlanDetails is called.
	 */
	public void deletPlanById(int plan_id) {
		synchronized (plansKeyMap) {
			Plan plan = getPlanById(plan_id);
			if (plan != null && plansKeyMap.containsKey(plan.plan_id)) {
				mDataBase.delete("plan", PlanConstants.COL_PLAN_ID + " = ?;",
						new String[] { Integer.toString(plan.plan_id) });
				plansKeyMap.remove(plan.plan_id);
			}
		}
	}
	
	/**
	 * Resets each stored plan to not completed, subscription_id -1 and last_sequence_id 0, then
	 * saves it through updatePlan, so read_items_count becomes the count of items with sequence_id
	 * at most 0 and plans missing from the cache are skipped.
	 */
	public void unsubscribeAllPlans(){
		PlanCursor cursor = (PlanCursor) mDataBase.rawQueryWithFactory(new PlanCursor.Factory(),
				PlanCursor.SELECT_ALL_SQL, null, null);
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			Plan p = cursor.getPlan();
			p.completed = 0;
			p.subscription_id = -1;
			p.last_sequence_id = 0;
			getInstance().updatePlan(p);
		}
		cursor.close();
	}

	/**
	 * Checks the cache first and falls back to a query, so a row that is in the table but not
	 * cached still counts as existing.
	 */
	public boolean exist(Plan plan) {
		boolean exists = true;
		synchronized (plansKeyMap) {
			if (plansKeyMap.containsKey(plan.plan_id)) {
				return exists;
			}
		}
		PlanCursor cursor = (PlanCursor) mDataBase.rawQueryWithFactory(new PlanCursor.Factory(),
				PlanCursor.SELECT_PLAN_SQL, new String[] { Integer.toString(plan.plan_id) }, null);
		if (cursor.getCount() > 0) {
			cursor.close();
		} else {
			cursor.close();
			exists = false;
		}
		return exists;
	}

	/**
	 * Counts rows in the table rather than entries in the cache; the result is 0 when the query
	 * yields no row.
	 */
	public int getPlansCount() {
		String quare = "SELECT count(*) FROM plan";
		Cursor cursor = mDataBase.rawQuery(quare, null);
		int count = 0;
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				count = 0;
			} else {
				// The first column in the result set is the first item in the
				// list
				String countString = cursor.getString(0);
				cursor.close();
				count = Integer.parseInt(countString);
			}
		}
		return count;
	}

	/**
	 * Returns cached plans with subscribed ones first, then the rest, each group in map order;
	 * e.g. map order A (unsubscribed), B (subscribed) yields B, A.
	 */
	public ArrayList<Plan> getReadingPlans() {
		ArrayList<Plan> plans = new ArrayList<Plan>();
		for (Plan p : plansKeyMap.values()) {
			if (p.isPlanSubscribed()) {
				plans.add(p);
			}
		}

		for (Plan p : plansKeyMap.values()) {
			if (!p.isPlanSubscribed()) {
				plans.add(p);
			}
		}

		return plans;
	}

	/**
	 * completed works as a flag here: any positive value counts as completed.
	 */
	public ArrayList<Plan> getCompletedPlans() {
		ArrayList<Plan> plans = new ArrayList<Plan>();
		for (Plan p : plansKeyMap.values()) {
			if (p.completed > 0) {
				plans.add(p);
			}
		}
		return plans;
	}

	public boolean hasCompletedPlans() {
		for (Plan p : plansKeyMap.values()) {
			if (p.completed > 0) {
				return true;
			}
		}
		return false;
	}

	private ContentValues getPlanContentValues(Plan plan) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(PlanConstants.COL_PLAN_ID, plan.plan_id);
		updateValues.put(PlanConstants.COL_TITLE, plan.title);
		updateValues.put(PlanConstants.COL_CATEGORY, plan.category);
		updateValues.put(PlanConstants.COL_DESCRIPTION, plan.description);
		updateValues.put(PlanConstants.COL_COMPLETED, plan.completed);
		updateValues.put(PlanConstants.COL_TOTAL_ITEMS, plan.total_items);
		updateValues.put(PlanConstants.COL_SUBSCRIPTION_ID, plan.subscription_id);
		updateValues.put(PlanConstants.COL_PREV_SUBSCRIPTION_ID, plan.prev_subscription_id);
		updateValues.put(PlanConstants.COL_LAST_SEQUENCE_ID, plan.last_sequence_id);
		updateValues.put(PlanConstants.COL_UPDATED_AT, plan.updated_at);
		updateValues.put(PlanConstants.COL_PENDING_STATE, plan.pending_status);
		updateValues.put(PlanConstants.COL_DETAIL_DOWNLOAD_STATE, plan.detail_download_state);
		return updateValues;
	}

	/************************** Plan details operations starts ********************************/

	public void insertPlanDetails(PlanDetails planItem) {
		// No duplicate check, unlike insertPlan, and the cache is not touched because it holds
		// only plans.
		ContentValues initialValues = getPlanDetailsContentValues(planItem);
		mDataBase.insert("planpreview", null, initialValues);
	}

	/**
	 * Returns a cursor already on its first row, or null when there are no rows; the caller owns a
	 * returned cursor and must close it.
	 */
	public PlanDetailsCursor getPlanDetails(int plan_id) {
		PlanDetailsCursor aPlanDetailsCursor = (PlanDetailsCursor) mDataBase.rawQueryWithFactory(
				new PlanDetailsCursor.Factory(), PlanDetailsCursor.SELECT_PLAN_DETAILS_SQL,
				new String[] { Integer.toString(plan_id) }, null);
		if (aPlanDetailsCursor == null) {
			return null;
		} else if (!aPlanDetailsCursor.moveToFirst()) {
			aPlanDetailsCursor.close();
			return null;
		}
		return aPlanDetailsCursor;
	}

	/**
	 * Writes only when the parent plan is cached, and matches the row by both plan_id and
	 * sequence_id.
	 */
	public void updatePlanDetail(PlanDetails newPlan) {
		synchronized (plansKeyMap) {
			if (plansKeyMap.containsKey(newPlan.plan_id)) {
				ContentValues initialValues = getPlanDetailsContentValues(newPlan);
				mDataBase.update("planpreview", initialValues, PlanConstants.COL_PLAN_ID
						+ " = ? AND sequence_id = ?", new String[] { Integer.toString(newPlan.plan_id),
						Integer.toString(newPlan.sequence_id) });
			}
		}
	}

	/**
	 * Same contract as getPlanDetails, with run_date passed as given into the query; null when
	 * nothing matches.
	 */
	public PlanDetailsCursor getDailyVersesPlanDetails(int plan_id, String run_date) {
		PlanDetailsCursor aPlanDetailsCursor = (PlanDetailsCursor) mDataBase.rawQueryWithFactory(
				new PlanDetailsCursor.Factory(), PlanDetailsCursor.SELECT_DAILY_VERSES_PLANDETAILS_SQL,
				new String[] { Integer.toString(plan_id), run_date }, null);
		if (aPlanDetailsCursor == null) {
			return null;
		} else if (!aPlanDetailsCursor.moveToFirst()) {
			aPlanDetailsCursor.close();
			return null;
		}
		return aPlanDetailsCursor;
	}

	/**
	 * Returns the sequence id from the first row of the query, or 0 when it returns no row.
	 */
	public int getPlanDetailsNextSeqId(int plan_id, int currentSeqId) {
		PlanDetailsCursor aPlanDetailsCursor = (PlanDetailsCursor) mDataBase.rawQueryWithFactory(
				new PlanDetailsCursor.Factory(), PlanDetailsCursor.SELECT_NEXT_SEQUENCE_ID_SQL,
				new String[] { Integer.toString(plan_id), Integer.toString(currentSeqId) }, null);
		int sequence_id = 0;
		if (aPlanDetailsCursor != null) {
			if (!aPlanDetailsCursor.moveToFirst()) {
				aPlanDetailsCursor.close();
				sequence_id = 0;
			} else {
				sequence_id = aPlanDetailsCursor.getSequenceId();
				aPlanDetailsCursor.close();
			}
		}
		return sequence_id;
	}

	public int getPlanDetailsCount(int plan_id) {
		String quare = "SELECT count(*) FROM planpreview WHERE plan_id = ?;";
		Cursor cursor = mDataBase.rawQuery(quare, new String[] { Integer.toString(plan_id) });
		int count = 0;
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				count = 0;
			} else {
				// The first column in the result set is the first item in the
				// list
				String countString = cursor.getString(0);
				cursor.close();
				count = Integer.parseInt(countString);
			}
		}
		return count;
	}

	/**
	 * Counts items with sequence_id at or below the given one; e.g. items 1..7 and sequence_id 4
	 * give 4. updatePlan stores this as read_items_count.
	 */
	public int getPlanReadItemsCount(int plan_id, int sequence_id) {
		String quare = "SELECT count(*) FROM planpreview"
				+ " WHERE plan_id = ? AND sequence_id <= ?;";
		Cursor cursor = mDataBase.rawQuery(quare,
				new String[] { Integer.toString(plan_id), Integer.toString(sequence_id) });
		int count = 0;
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				count = 0;
			} else {
				// The first column in the result set is the first item in the
				// list
				String countString = cursor.getString(0);
				cursor.close();
				count = Integer.parseInt(countString);
			}
		}
		return count;
	}

	public void deletePlanDetails(int plan_id) {
		mDataBase.delete("planpreview", "plan_id = ?;",
				new String[] { Integer.toString(plan_id) });
	}

	private ContentValues getPlanDetailsContentValues(PlanDetails preview) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(PlanConstants.COL_PLAN_ID, preview.plan_id);
		updateValues.put(PlanConstants.COL_TITLE, preview.title);
		updateValues.put(PlanConstants.COL_START_BOOK, preview.start_book);
		updateValues.put(PlanConstants.COL_START_CHAPTER, preview.start_chapter);
		updateValues.put(PlanConstants.COL_START_VERSE, preview.start_verse);
		updateValues.put(PlanConstants.COL_START_VERSE_ID, preview.start_verse_id);
		updateValues.put(PlanConstants.COL_END_BOOK, preview.end_book);
		updateValues.put(PlanConstants.COL_END_CHAPTER, preview.end_chapter);
		updateValues.put(PlanConstants.COL_END_VERSE, preview.end_verse);
		updateValues.put(PlanConstants.COL_END_VERSE_ID, preview.end_verse_id);
		updateValues.put(PlanConstants.COL_RUN_DATE, preview.run_date);
		updateValues.put(PlanConstants.COL_SEQUENCE_ID, preview.sequence_id);
		updateValues.put(PlanConstants.COL_PENDING_STATE, preview.pending_status);
		return updateValues;
	}

	/**
	 * Deletes only the file; an open connection, the singleton and its cache stay as they are
	 * until releaseObject.
	 */
	public static void removeDatabase() {
		String dbPath = getDbPath();
		File db_file = new File(dbPath);
		if (db_file != null && db_file.exists()) {
			db_file.delete();
		}
	}

	public static void releaseObject() {
		if (instance != null) {
			instance.closeDataBase();
			instance.plansKeyMap.clear();
			instance.plansKeyMap = null;
			instance = null;
		}
	}

	/**
	 * Internal files directory plus the helper's file name; the helper passes this absolute path
	 * as its database name, so the file is opened at this location.
	 */
	public static String getDbPath() {
		String internalStoragePath = PhoneStorage.getInternalFileDir() + "/";
		String sName = PlansDatabaseHelper.getFileName();
		File dbFile = new File(internalStoragePath, sName);
		return dbFile.getAbsolutePath();
	}

	public static boolean isDataBaseExist() {
		String dbPath = getDbPath();
		File dbFile = new File(dbPath);
		return dbFile.exists();
	}

	/**
	 * Reads the table rather than the cache, so plans that are not cached are included too.
	 */
	public ArrayList<Plan> getPendingPlans() {
		ArrayList<Plan> plans = new ArrayList<Plan>();

		PlanCursor cursor = (PlanCursor) mDataBase.rawQueryWithFactory(new PlanCursor.Factory(),
				PlanConstants.SELECT_PENDING_PLAN_SQL, null, null);

		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			Plan p = cursor.getPlan();
			plans.add(p);
		}
		cursor.close();
		return plans;
	}

	public ArrayList<PlanDetails> getPendingPlanDetails() {
		ArrayList<PlanDetails> details = new ArrayList<PlanDetails>();

		PlanDetailsCursor cursor = (PlanDetailsCursor) mDataBase.rawQueryWithFactory(
				new PlanDetailsCursor.Factory(), PlanConstants.SELECT_PENDING_PLAN_DETAILS_SQL, null, null);

		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			PlanDetails p = cursor.getPlanPreview();
			details.add(p);
		}
		cursor.close();
		return details;
	}

	/**
	 * Returns an empty list when the plan has no items; getPlanDetails has already closed its
	 * cursor in that case.
	 */
	public ArrayList<PlanDetails> getPlanDetailArray(int plan_id) {
		ArrayList<PlanDetails> details = new ArrayList<PlanDetails>();

		PlanDetailsCursor cursor = getPlanDetails(plan_id);
		if (cursor != null) {
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				PlanDetails p = cursor.getPlanPreview();
				details.add(p);
			}
			cursor.close();
		} else {
			return details;
		}

		return details;
	}

	/**
	 * Applies state 0 (cleanDownloaded), 1 (setDownloaded) or 2 (setDownloading) to the first
	 * maxCount cached plans in map order, or to all of them when maxCount is -1; any other state
	 * changes nothing but each plan is still saved. updatePlan only replaces values under existing
	 * keys, so iterating the key set stays valid.
	 */
	public void setPlanStatePlans(int state, int maxCount) {
		int count = 0;
		for (int key : plansKeyMap.keySet()) {
			if (maxCount != -1 && count >= maxCount) {
				break;
			}
			count++;
			Plan p = plansKeyMap.get(key);
			switch (state) {
			case 0:
				p.cleanDownloaded();
				break;

			case 1:
				p.setDownloaded();
				break;

			case 2:
				p.setDownloading();
				break;

			default:
				break;
			}
			updatePlan(p);
		}
	}

	/**
	 * Same limit rule as setPlanStatePlans, with state passed straight to setState; e.g. maxCount
	 * 2 with 5 plans updates the first two.
	 */
	public void setSynchronizationStatePlans(int state, int maxCount) {
		int count = 0;
		for (int key : plansKeyMap.keySet()) {
			if (maxCount != -1 && count >= maxCount) {
				break;
			}
			count++;
			Plan p = plansKeyMap.get(key);
			p.setState(state);
			updatePlan(p);
		}
	}

	/**
	 * Holds the map lock for the whole loop; updatePlan locks the same map again, which Java
	 * monitors allow on the same thread.
	 */
	public void cleanStateOfAllDownoadingPlan() {
		synchronized (plansKeyMap) {
			for (Plan plan : plansKeyMap.values()) {
				if (plan.isDetailsDownloadIng()) {
					plan.cleanDownloaded();
					updatePlan(plan);
				}
			}
		}
	}

	/**
	 * Marks up to maxItemCount items of each of up to maxPlanCount cached plans as pending, with
	 * -1 meaning no limit; e.g. limits 2 and 3 mark at most 6 items.
	 */
	public void setStateOfAllPlanDetails(int state, int maxPlanCount, int maxItemCount) {
		int planCount = 0;
		for (int plan_id : plansKeyMap.keySet()) {
			if (maxPlanCount != -1 && planCount >= maxPlanCount) {
				break;
			}
			planCount++;
			ArrayList<PlanDetails> arrDetails = getPlanDetailArray(plan_id);
			int itemCount = 0;
			for (PlanDetails detail : arrDetails) {
				if (maxItemCount != -1 && itemCount >= maxItemCount) {
					break;
				}
				itemCount++;
				detail.setPending();
				updatePlanDetail(detail);
			}
		}
	}

	/**
	 * Moves only the pending items of one plan to synced; the row update needs the plan to be
	 * cached.
	 */
	public void cleanPendingStateOfAllItemsOfReadingPlan(int plan_id) {
		ArrayList<PlanDetails> arrayPlanDetails = getPlanDetailArray(plan_id);
		for (PlanDetails detail : arrayPlanDetails) {
			if (detail.isPending()) {
				detail.setSynced();
				updatePlanDetail(detail);
			}
		}
	}

	/**
	 * Both checks query the tables directly, and the details query is skipped when a pending plan
	 * is found.
	 */
	public boolean isAnyPendingTask() {
		return isAnyPendingSubscription() || isAnyPendingReading();
	}

	public boolean isAnyPendingSubscription() {
		ArrayList<Plan> arrayPendingPlans = PlansDatabase.getInstance().getPendingPlans();
		return arrayPendingPlans.size() > 0;
	}

	public boolean isAnyPendingReading() {
		ArrayList<PlanDetails> arrayPendingPlanDetails = PlansDatabase.getInstance().getPendingPlanDetails();
		return arrayPendingPlanDetails.size() > 0;
	}
}
