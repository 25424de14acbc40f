/*
 * Declares a title, text and default id for implementing types.
 */
package com.welberia.ebible;

public interface TypeInfo {

	public String getTitle();
	
	public String getText();

	public String getDefaultId();
	
}
