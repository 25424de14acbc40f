/*
 * A Runnable that asks BibleEngine to download the chapter named by a ScriptureLocation's
 * translation, book and chapter.
 */
package com.welberia.ebible;

public class DownloadScriptureForCache implements Runnable {

	protected final String TAG = getClass().getSimpleName();

	private ScriptureLocation location;

	public DownloadScriptureForCache(ScriptureLocation location) {
		this.location = location;
	}
	
	@Override
	public void run() {
		BibleEngine.downloadScripture(location.getTranslation(), location.getBook(), location.getChapter());
	}
}
