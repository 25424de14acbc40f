/*
 * Fetches a JSON array for a verse range, slot and translation by a POST with no body. As a type
 * 14 task, it hands the array to its TaskRunnable before the executor posts that runnable.
 */
package com.welberia.ebible.usertasks;

import com.welberia.ebible.httpclients.JsonClient;

import org.json.JSONArray;

public class CompareToolTask extends Task {

	TaskResults<JSONArray> result_ = null;
	TaskRunnable runnable_ = null;
	int startVerseId, endVerseId, slot;
	String translation;

	@Override
	public TaskResults<?> call() throws Exception {
		String url = URLMaker.getCompareToolURL(startVerseId, endVerseId, slot, translation);
		String resultString = JsonClient.SendHttpPost_String(url, null);
		if (resultString == null) {
			result_.setErrorCode(0);		
		} else {
			JSONArray result = new JSONArray(resultString);
			result_.setResult(result);
			// Giving the result to the runnable here means it already holds the array when it
			// runs. On failure it receives nothing, and the executor skips type 14 when the error
			// code is 0.
			runnable_.setTaskResult(result_);
		}

		return result_;
	}

	public CompareToolTask(int startVerseId, int endVerseId, int slot, String translation, TaskRunnable run) {
		result_ = new TaskResults<JSONArray>();
		this.result_.setTaskType(14);
		result_.setRunnable(run);
		result_.setErrorCode(1);
		runnable_ = run;
		this.startVerseId = startVerseId;
		this.endVerseId = endVerseId;
		this.translation = translation;
		this.slot = slot;
	}
}
