/*
 * Checks that SearchResultFormatter turns a JSON array of search hits into display rows and
 * appends a matching ScriptureLocation for each row to a list the caller passes in. The list can
 * already hold locations from earlier pages, so each new row must land at the same offset as its
 * location.
 */
package com.welberia.ebible;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search rows and their locations stay in step, so a clicked row opens its own verse. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultFormatterTest {

	@Test
	public void rowsAndLocationsInStep() throws Exception {
		// The Genesis item has no chapter and is expected to be dropped, and the <i> tags in the
		// first item's content are expected to be stripped from the row text.
		JSONArray items = new JSONArray("[{\"book\":\"John\",\"chapter\":3,\"verse\":16,\"content\":\"For God so <i>loved</i>\"},"
				+ "{\"book\":\"Genesis\",\"verse\":1,\"content\":\"no chapter\"},"
				+ "{\"book\":\"1 John\",\"chapter\":4,\"verse\":8,\"content\":\"God is love\"}]");
		ArrayList<ScriptureLocation> locations = new ArrayList<ScriptureLocation>();
		// One location from a previous page is already in the list, so the two new locations land
		// at indices 1 and 2, not 0 and 1.
		locations.add(new ScriptureLocation("ESV", "Romans", 8)); // an earlier page

		ArrayList<CharSequence> rows = new SearchResultFormatter("ESV", items).parse(locations);

		assertEquals(2, rows.size());
		assertEquals("John 3:16\nFor God so loved", rows.get(0).toString());
		assertEquals("1 John 4:8\nGod is love", rows.get(1).toString());
		assertEquals(3, locations.size());
		assertEquals("ESV John 3:16", locations.get(1).toString());
		assertEquals("ESV 1 John 4:8", locations.get(2).toString());
	}
}
