/*
 * Receives the location behind a tapped cross reference line.
 */
package com.welberia.ebible.scripture.data;

import com.welberia.ebible.ScriptureLocation;

public interface CrossRefClickListener {
	public void onCrossRefClicked(ScriptureLocation location);
}
