/*
 * Checks the rules the plan jobs rely on. Plan details are parsed from a JSON stream into the
 * plans database, and any item missing a field is dropped. After each updatePlan, the read count,
 * the next sequence, the subscription state and the completion state are derived from
 * last_sequence_id.
 */
package com.welberia.ebible.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welberia.ebible.database.PlansDatabase;
import com.welberia.ebible.explain.parsers.JsonParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the plan jobs rest on: reading a plan's details, and the read count kept from last_sequence_id. */
@RunWith(RobolectricTestRunner.class)
public class PlanRulesTest {

	/**
	 * The plan id shared by the items and the plan record.
	 */
	static final int PLAN = 7;

	/**
	 * Releasing the database object before each test means the next getInstance starts over, so
	 * rows from another test do not show up.
	 */
	@Before
	public void freshDatabase() {
		PlansDatabase.releaseObject();
	}

	/**
	 * Builds one detail item covering a single verse of Psalm 23. The verse id is 19023000 plus
	 * the sequence, so sequence 2 gives 19023002. The run_date key is left out entirely when null.
	 */
	static String item(int sequence, String title, String runDate) {
		return "{\"plan_id\":" + PLAN + ",\"title\":\"" + title + "\",\"start_book\":\"Psalms\",\"start_chapter\":23,\"start_verse\":"
				+ sequence + ",\"start_verse_id\":" + (19023000 + sequence) + ",\"end_book\":\"Psalms\",\"end_chapter\":23,\"end_verse\":"
				+ sequence + ",\"end_verse_id\":" + (19023000 + sequence) + (runDate == null ? "" : ",\"run_date\":\"" + runDate + "\"")
				+ ",\"sequence_id\":" + sequence + "}";
	}

	static void details(String json) {
		JsonParser.parsePlanDetailsJsonStream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void planDetailsAreReadItemByItemAndIncompleteItemsDropped() {
		// Removing end_book makes the third item incomplete, so the parser is expected to skip it.
		String incomplete = item(3, "Psalm 23:3", null).replace("\"end_book\":\"Psalms\",", "");
		details("{\"details\":[" + item(1, "The Lord is my shepherd, I shall not want", "2026-01-05T00:00:00Z") + ","
				+ item(2, "Psalm 23:2", null) + "," + incomplete + "]}");
		ArrayList<PlanDetails> read = PlansDatabase.getInstance().getPlanDetailArray(PLAN);
		// Only the two complete items are stored.
		assertEquals(2, read.size());
		assertEquals("The Lord is my shepherd, I shall not want", read.get(0).title);
		assertEquals("2026-01-05T00:00:00Z", read.get(0).run_date);
		// a shorter item after a longer one is read whole, with nothing of the one before
		PlanDetails second = read.get(1);
		assertEquals("Psalm 23:2", second.title);
		assertEquals(19023002, second.end_verse_id);
		assertEquals(2, second.sequence_id);
		assertNull(second.run_date);
		// The location string is built from the start book, chapter and verse; the end is the same
		// verse, so no range is shown.
		assertEquals("Psalms 23:2", second.getLocationString());
	}

	@Test
	public void readCountsFollowTheLastSequenceRead() {
		PlansDatabase db = PlansDatabase.getInstance();
		Plan plan = new Plan();
		plan.plan_id = PLAN;
		plan.title = "Shepherd";
		plan.category = "VERSE";
		plan.updated_at = "2026-01-05T00:00:00Z";
		plan.total_items = 4;
		plan.subscription_id = 12;
		// The plan row must exist before its details, since the counts below are read back through
		// it.
		db.insertPlan(plan);
		details("{\"details\":[" + item(1, "a", null) + "," + item(2, "b", null) + "," + item(3, "c", null) + "," + item(4, "d", null) + "]}");

		plan.last_sequence_id = 2;
		db.updatePlan(plan);
		// With last_sequence_id 2, the stored read count is 2.
		assertEquals(2, db.getPlanById(PLAN).read_items_count);
		// 2 read of 4 total gives 50%.
		assertEquals("2 of 4 (50%)", plan.getReadingPercentageString());
		// The next unread sequence after 2 is 3.
		assertEquals(3, db.getPlanDetailsNextSeqId(PLAN, plan.last_sequence_id));
		assertTrue(plan.isPlanSubscribed());

		plan.last_sequence_id = 4;
		db.updatePlan(plan);
		// The new count, 4, is asserted on the object passed to updatePlan, not on a fresh read.
		assertEquals(4, plan.read_items_count);
		// Past the last item the next sequence is 0, meaning none is left.
		assertEquals(0, db.getPlanDetailsNextSeqId(PLAN, plan.last_sequence_id));
		assertFalse(plan.isPlanSubscribed()); // all read: the plan is done
		assertTrue(plan.isPlanCompletedOffline());
	}
}
