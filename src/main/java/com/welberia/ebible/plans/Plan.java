/*
 * Holds one reading plan's row data and tracks two states: the detail download state, whose
 * accessors synchronize on the instance, and the pending/synced sync state, which is set and read
 * without locking. Category strings decide the plan type, the subscription id and read counts
 * decide subscription and completion, and equality depends only on plan_id.
 */
package com.welberia.ebible.plans;

import com.welberia.ebible.App;

public class Plan {
	public int plan_id;
	public int subscription_id;
	public int prev_subscription_id;
	public String title;
	public String category;
	public String description;
	public String updated_at;
	public int completed;
	public int total_items;
	/**
	 * Total of items which are already read.
	 */
	public int read_items_count;
	/**
	 * Sequence id of the last read plan item.
	 */
	public int last_sequence_id;

	/**
	 * 0 => pending
	 * 1 => synced
	 */
	public int pending_status = PlanConstants.SYNCHED;
	
	/**
	 * 0 => empty
	 * 1 => downloaded
	 * 2 => downloading
	 */
	public int detail_download_state = PlanConstants.EMPTY;
	
	/**
	 * Plan type as scripture.
	 */
	final static String PLAN_TYPE_SCRIPTURE = "SCRIPTURE";
	
	/**
	 * Plan type as verse.
	 */
	final static String PLAN_TYPE_VERSE = "VERSE";
	
	/** 
	 * Plan type as the daily verse.
	 */
	final static String PLAN_TYPE_DAILY_VERSE = "DAILY VERSE";
	
	/**
	 * Plan type as the devotional.
	 */
	final static String PLAN_TYPE_DEVOTIONAL = "DEVOTIONAL";
	
	final static int PLAN_TYPE_SCRIPTURE_INT = 0;
	
	final static int PLAN_TYPE_VERSE_INT = 1;
	
	final static int PLAN_TYPE_DAILY_VERSE_INT = 2;
	
	public String getImageUrl() {
		String planId = plan_id +"";
		String imageUri = "https://";
		imageUri += App.getServer();
		imageUri += "/plans/";
		imageUri += planId;
		imageUri += "/photo/medium";
		
		return imageUri;
	}
	
	public synchronized void setDownloaded() {
		detail_download_state = PlanConstants.DOWNLOADED;
	}
	
	public synchronized void setDownloading() {
		detail_download_state = PlanConstants.DOWNLOADING;
	}
	
	public synchronized void cleanDownloaded() {
		detail_download_state = PlanConstants.EMPTY;
	}
	
	public synchronized boolean isDetailsDownloaded() {
		return (detail_download_state == PlanConstants.DOWNLOADED);
	}
	
	public final synchronized int detailsDownloadingState() {
		return detail_download_state;
	}
	
	public synchronized boolean isDetailsDownloadIng() {
		return (detail_download_state == PlanConstants.DOWNLOADING);
	}
	
	public void setSynced() {
		setState(PlanConstants.SYNCHED);
	}
	
	public void setPending() {
		setState(PlanConstants.PENDING);
	}
	
	public void setState(int newState) {
		pending_status = newState;
	}

	public boolean isPending() {
		return pending_status == PlanConstants.PENDING;
	}
	
	public boolean isSynced() {
		return pending_status == PlanConstants.SYNCHED;
	}
	
	public boolean isPlanSubscribed() {
		// A subscription id of -1 means not subscribed; a plan with every item read also counts as
		// not subscribed, e.g. 10 of 10.
		return (subscription_id != -1 && total_items != read_items_count);
	}
	
	public boolean isPlanCompletedOffline() {
		return (total_items == read_items_count);
	}
	
	public int getPlanType()
	{
		// Returns -1 when the category matches none of the three checks; devotional plans map to
		// the daily verse type 2.
		int planType = -1;
		if (isScripturePlan()) {
			planType = PLAN_TYPE_SCRIPTURE_INT;
		} else if (isVersePlan()) {
			planType = PLAN_TYPE_VERSE_INT;
		} else if (isDailyVerse()) {
			planType = PLAN_TYPE_DAILY_VERSE_INT;
		}
		return planType;
	}
	
	public boolean isScripturePlan()
	{
		// category must be non-null; the comparison ignores case, so "scripture" matches.
		return category.equalsIgnoreCase(PLAN_TYPE_SCRIPTURE);
	}
	
	public boolean isVersePlan() {
		return category.equalsIgnoreCase(PLAN_TYPE_VERSE);
	}
	
	public boolean isDailyVerse()
	{
		return category.equalsIgnoreCase(PLAN_TYPE_DAILY_VERSE) || category.equalsIgnoreCase(PLAN_TYPE_DEVOTIONAL);
	}
	
	public String getReadingPercentageString() {
		// E.g. 3 of 7: 300 / 7 = 42.86, cast down to 42, giving "3 of 7 (42%)"; the division is
		// floating point, so a total of zero raises no exception.
		int percentage = (int) (Math.floor(read_items_count*100f)/ total_items);
		String readingPercentage = read_items_count +" of "+ this.total_items + " (" + percentage + "%)";
		return readingPercentage;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = true;
		if (this == o) {
			return result;
		} 
		// Any two plans with the same plan_id are equal, whatever their other fields.
		if (o instanceof Plan == false) {
			result = false;
		} else {
			Plan mPlan = (Plan) o;
			if (this.plan_id != mPlan.plan_id) {
				result = false;
			}
		}
		return result;
	}
}
