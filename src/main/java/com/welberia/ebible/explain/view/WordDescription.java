/*
 * Holds a row id, a word, and short and full meaning strings.
 */
package com.welberia.ebible.explain.view;

public class WordDescription {
	String rowid;
	String word;
	String shortMeaning;
	String fullMeaning;
}
