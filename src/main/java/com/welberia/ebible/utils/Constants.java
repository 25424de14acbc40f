/*
 * Holds app-wide compile-time switches, both off, plus two groups of int codes: background kinds
 * numbered 0 to 3 and result codes where 0 means success.
 */
package com.welberia.ebible.utils;

public class Constants {
	public static final boolean DEBUG = false;	

	public final static boolean ENABLE_SPEECH_RECOGNITION_LISTENER = false;
	
	public static final int PICTURE_CAMERA_BACKGROUND = 0;
	public static final int PICTURE_ALBUM_BACKGROUND = 1;
	public static final int CHAPTERS_CELL_BACKGROUND = 2;
	public static final int VERSES_CELL_BACKGROUND = 3;	
	
	public static final int ERROR_SUCCESS = 0;
	public static final int ERROR_FAILED = 1;
	public static final int ERROR_NO_ACTIVE_CONNECTION = 2;
	
}
