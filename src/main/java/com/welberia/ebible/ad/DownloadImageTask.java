/*
 * Fetches the interstitial image for one ServerImageType into a cache file and decodes it off the
 * UI thread. The bitmap, or an IOException when none was obtained, goes to the listener from
 * onPostExecute. The type given to the constructor picks the address and is handed back in both
 * callbacks.
 */
package com.welberia.ebible.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Downloads the interstitial image of one type and hands it to the listener on the UI thread.
 */
public class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {

	public interface InterstitialImageDownloadingListener {
		void onError(ServerImageURL.ServerImageType type, Exception e);

		void onFinished(ServerImageURL.ServerImageType type, Bitmap bitmap);
	}

	private ServerImageURL.ServerImageType mType;
	private InterstitialImageDownloadingListener mListener;

	public DownloadImageTask(ServerImageURL.ServerImageType type, InterstitialImageDownloadingListener listener) {
		mType = type;
		mListener = listener;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		File file = new File(CustomApplication.getAppContext().getCacheDir(), "interstitial.png");
		// An old image must not stand in for a failed download.
		file.delete();
		Bitmap bitmap = null;
		// The file is decoded only when the download reports success.
		if (Utils.downloadBitmap(ServerImageURL.getURL(mType), file.getPath()))
			bitmap = BitmapFactory.decodeFile(file.getPath());
		// The bitmap is in memory by now, so the file is no longer needed.
		file.delete();
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (mListener == null)
			return;
		// A null bitmap covers both a failed download and a file that would not decode.
		if (bitmap != null)
			mListener.onFinished(mType, bitmap);
		else
			mListener.onError(mType, new IOException("no interstitial image for " + mType));
	}
}
