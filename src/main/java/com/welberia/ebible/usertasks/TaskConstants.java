/*
 * Integer task-type codes stored in TaskResults through setTaskType to tell which job produced a
 * result; the two offline sync tasks use 20 and 21. The codes are unique, but 1 is unused and the
 * declaration order differs from numeric order, since 20 and 21 are declared before 15 through 19,
 * so check a new code against the whole list.
 */
package com.welberia.ebible.usertasks;

public class TaskConstants {
	
	/*************TASK TYPES**************/
	public static final int CREATE_HIGHLIGHT_TASK = 0;
	public static final int UPDATE_HIGHLIGHT_TASK = 2;
	public static final int REMOVE_HIGHLIGHT_TASK = 3;
	public static final int RESTORE_SESSION_TASK = 4;
	public static final int PLAN_SUBSCRIBE_TASK = 5;
	public static final int PLAN_MARK_READ_TASK = 6;
	public static final int FORGOT_PASSWORD_TASK = 7;
	public static final int RESEND_WELCOME_TASK = 8;
	public static final int ADD_BOOKMARK_TASK = 9;
	public static final int DELETE_BOOKMARK_TASK = 10;
	public static final int SYNC_BOOKMARKS_TASK = 11;
	public static final int UPDATE_USER_DATA_TASK = 12;
	public static final int CHECK_TRANSLATION_ZIPFILE_VERSION_TASK = 13;
	public static final int COMPARE_TOOL_TASK = 14;
	public static final int OFFLINE_SUBSCRIPTIONS_SYNCHRONIZATION = 20;
	public static final int OFFLINE_READINGS_SYNCHRONIZATION = 21;
	public static final int GENERATE_TRANSLATION_ZIPFILE_VERSION_TASK = 15;
	public static final int CHAPTER_QUESTIONS_TASK = 16;
	public static final int RESTORE_PURCHASES = 17;
	public static final int READING_PLAN_LIST_DOWNLOADING = 18;
	public static final int READING_PLAN_DETAIL_DOWNLOADING = 19;

}
