/*
 * Plain holder for one cross-reference row, filled by callers and read field by field by
 * CrossRefListAdapter.
 */
package com.welberia.ebible.explain.view;

import com.welberia.ebible.ScriptureLocation;

public class CrossRefListItem {
	ScriptureLocation refLocation;
	String refLocationString;
	String verseString;
	boolean isFirstReference = false;
	String refLatter;
}
