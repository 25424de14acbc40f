/*
 * Callback that receives a download's current size and total size.
 */
package com.welberia.ebible;

public interface OnFileDownloadProgress {
	
	 public void onUpdateProgress(int currentSize, int totalSize);

}
