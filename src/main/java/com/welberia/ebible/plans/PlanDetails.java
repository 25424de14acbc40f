/*
 * Holds one plan item: its start and end location, run date and pending/synced sync state.
 */
package com.welberia.ebible.plans;

public class PlanDetails {
	public int plan_id;
	public int sequence_id;
	public String run_date;
	public String title;
	public String start_book;
	public int start_chapter;
	public int start_verse;
	public int start_verse_id;
	public String end_book;
	public int end_chapter;
	public int end_verse;
	public int end_verse_id;
	
	public int pending_status = PlanConstants.SYNCHED;
	
	public String getLocationString() {
		String locationString;
		// E.g. Genesis 1:1 to 1:5 gives "Genesis 1:1 - 1:5"; end_book is never printed, and a
		// single verse gives "Genesis 1:1".
		if (start_verse != end_verse || start_chapter != end_chapter) {
			locationString = start_book + " " + start_chapter + ":" + start_verse
					+ " - " + end_chapter + ":" + end_verse;
		} else {
			locationString = start_book + " " + start_chapter + ":" + start_verse;
		}
		return locationString;
	}
	
	public boolean isPending() {
		return this.pending_status == PlanConstants.PENDING;
	}
	
	public void setSynced()
	{
		pending_status = PlanConstants.SYNCHED;
	}
	
	public void setPending()
	{
		pending_status = PlanConstants.PENDING;
	}
}
