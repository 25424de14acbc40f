/*
 * Holds a phrase's start and end offsets. Moving the start keeps the length and notifies the
 * subclass through phraseLimitsChanged.
 */
package com.welberia.ebible.scripture.data;

public abstract class AbstractPhrase {
	
	int start_ = 0;
	int end_ = 0;
	
	public void setStartOffset(int offset) {
		// The length is read before start_ changes, so start 3, end 8 moved to 10 gives end 15.
		int phraseLength = this.length();
		start_ = offset;
		end_ = start_ + phraseLength;
		
		this.phraseLimitsChanged();
	}
	
	public void setEndOffset(int offset) {
		end_ = offset;
	}
	
	public int getStartOffset() {
		return start_;
	}
	
	public int getEndOffset() {
		return end_;
	}
	
	public int length() {
		return end_ - start_;
	}
	
	public abstract void phraseLimitsChanged();
}
