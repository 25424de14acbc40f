/*
 * Asks the server for a translation's version and, as a type 13 task, reports
 * NEW_VERSION_AVAILABLE when either number differs from the local one.
 */
package com.welberia.ebible.usertasks;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.Translation;
import com.welberia.ebible.httpclients.JsonClient;

import org.json.JSONObject;

public class CheckTranslationZIPFileVersionTask extends Task {

	public static final int EMPTY = 0;
	public static final int NEW_VERSION_AVAILABLE = 1;
	
	TaskResults<Integer> result_ = new TaskResults<Integer>();
	String mTranslationCode = null;
		
	@Override
	public TaskResults<?> call() throws Exception {

		String url = URLMaker.getTranslationVersionURL(mTranslationCode);
		
		String result = JsonClient.SendHttpGet(url);
		
		// The translation is looked up before the response is parsed, and one must exist for the
		// code, since getVersion is called on it.
		Translation tr = CustomApplication.getBible().getTranslationByCode(mTranslationCode);
		// The result is EMPTY unless a response arrives and a local version exists that differs
		// from the server's.
		result_.setResult(EMPTY);
		if (result == null) {
			result_.setErrorCode(0);
		}else 
		{
			JSONObject root = new JSONObject(result);
			JSONObject data  = root.getJSONObject("bible_version");
			Translation.TranslationVersion version = tr.getVersion();
			// A translation with no local version never reports an update.
			if (version != null)
			{
				int major_version = data.getInt("major_version");
				int minor_version = data.getInt("minor_version");
				// Any difference counts, older or newer: local 2.1 against server 2.3 or 1.9 gives
				// NEW_VERSION_AVAILABLE, while 2.1 against 2.1 stays EMPTY.
				if (major_version != version.majorVersion || minor_version != version.minorVersion)
					result_.setResult(NEW_VERSION_AVAILABLE);
			}
		}
		return result_;
	}

	public CheckTranslationZIPFileVersionTask(String translationCode, Runnable run) {
		this.result_.setTaskType(13);
		result_.setRunnable(run);
		result_.setErrorCode(1);
		mTranslationCode = translationCode;
	}

}
