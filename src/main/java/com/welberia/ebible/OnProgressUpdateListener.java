/*
 * Callback that receives a single integer progress value.
 */
package com.welberia.ebible;

public interface OnProgressUpdateListener {
	
    public void onProgress(int progress);
    
}
