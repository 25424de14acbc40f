/*
 * Holds the code, word, meaning, language and pronunciation strings for one entry.
 */
package com.welberia.ebible.explain.view;

public class StrongMeaning {
	public String code;
	public String word;
	public String meaning;
	public String language;
	public String pronunciation;
}
