/*
 * Names the main menu entries, each with a fixed int used as a row view id; fromInt scans the
 * constants linearly and returns null for an unknown int such as 7.
 */
package com.welberia.ebible.utils;

public enum MainPopupMenuItem 
{
	Null(0),
	LogInOut(1),	
	Settings(2),
	Profile(3),	
	RestorePurchasedItems(4),	
	Feedback(5),
	Notes(6);
	
	private int _value;
	
	MainPopupMenuItem() {
		_value = 0;
	}
	
	MainPopupMenuItem(int value) {
		_value = value;
	}
	
	public int getValue() {
		return _value;
	}

	public static MainPopupMenuItem fromInt(int iValue)
    {
        for (MainPopupMenuItem eValue : MainPopupMenuItem.values())
        {
            if (eValue.getValue() == iValue)
                return eValue;
        }
        return null;
    }	
}
