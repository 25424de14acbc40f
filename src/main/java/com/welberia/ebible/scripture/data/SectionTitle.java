/*
 * Holds a section heading with one layer of enclosing tags removed and the text uppercased, and
 * spans from 0 to the cleaned length until the owning section moves it.
 */
package com.welberia.ebible.scripture.data;

public class SectionTitle extends AbstractPhrase {

	String sectionTitle_ = null;

	public SectionTitle(String sectionTitle) {
		this.sectionTitle_ = sectionTitle;
		parse();

		start_ = 0;
		end_ = sectionTitle_.length();
	}

	public String getSectionTitile() {
		return sectionTitle_;
	}

	@Override
	public void phraseLimitsChanged() {

	}

	private void parse() {
		// strip enclosing tags and uppercase
		sectionTitle_ = sectionTitle_.replaceAll("<.*?>(.*?)</.*?>", "$1").toUpperCase();
	}

}
