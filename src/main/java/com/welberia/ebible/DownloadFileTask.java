/*
 * Downloads one file from the URL given to execute into a fixed temporary file in the app's
 * external files directory, with an optional progress dialog and an optional progress listener.
 * doInBackground streams the body to disk and publishes the bytes written together with the
 * reported total. onProgressUpdate forwards those values to the dialog and the listener.
 * onPostExecute hands the listener a file Uri on success, or shows an alert when external storage
 * was not mounted. Because the showDialog flag decides whether the dialog exists at all, each use
 * of the dialog is guarded by it.
 */
package com.welberia.ebible;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.welberia.ebible.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadFileTask extends AsyncTask<String, Integer, Boolean> {
	private Activity activity;
	private ProgressDialog progressDialog;
	private DataTransferListener listener;
	private OnFileDownloadProgress progressUpdateListener;
	private String fileLocation;
	private String message;
	/**
	 * When false, no dialog is built and progressDialog stays null, which is why every use of it
	 * checks this flag first.
	 */
	private boolean showDialog;
	private int error;
	
	public final int HTTP_TIMEOUT_MS = 10000;
	public final String HTTP_TIMEOUT = "http.connection-manager.timeout";
	public final String DOWNLOAD_FILENAME = "file_download.tmp";
	public final int ERROR_SD_CARD_NOT_AVAILABLE = 1;

	private final String TAG = getClass().getSimpleName();

	/**
	 * message is inserted into the dialog text, e.g. "chapter" shows "downloading chapter...".
	 * progressUpdateListener may be null, while listener is called on success.
	 */
	public DownloadFileTask (Activity activity, boolean showDialog, String message, DataTransferListener listener, OnFileDownloadProgress progressUpdateListener) {
		super();
		this.activity = activity;
		this.message = message;
		this.showDialog = showDialog;
		this.listener = listener;
		this.progressUpdateListener = progressUpdateListener;
		this.error = 0;
	}

	protected void onPreExecute() {
		super.onPreExecute();

		if (showDialog) {
			progressDialog = new ProgressDialog(activity); 
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("downloading " + message + "...");
			progressDialog.show();
		}
	}

	protected Boolean doInBackground(String... urls) {

		Utils.LOGD(TAG, "doing asychronous download of file");

		// make sure the SDCard exists and can be written
		if ( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
			error = ERROR_SD_CARD_NOT_AVAILABLE;
			return false;
		} else {
			boolean status = false;

			try {
				// Set true up front and cleared on a non-200 status or an IOException, so true
				// means the body was fully written.
				status = true;

				HttpClient client = new DefaultHttpClient();

				// set the http timeout limit for this request...
				HttpParams params = client.getParams();
				params.setLongParameter(HTTP_TIMEOUT, HTTP_TIMEOUT_MS);
				HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT_MS);
				HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT_MS);

				// make the request...
				HttpGet method = new HttpGet(urls[0]);
				HttpResponse response = client.execute(method);

				// if OK -> 200 proceed
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					// retrieve the file stream object
					InputStream inputStream = response.getEntity().getContent();		

					try {
					// create temporary file to hold the downloaded byte data
					File file = new File(activity.getExternalFilesDir(null), DOWNLOAD_FILENAME);
					FileOutputStream fileOutput = new FileOutputStream(file);
					try {

					fileLocation = activity.getExternalFilesDir(null) + "/" + DOWNLOAD_FILENAME;
					
					// Sent with every progress update as the second value, so the progress
					// listener gets the total as well as the bytes so far.
					Integer fileSize = (int) response.getEntity().getContentLength();

					if (showDialog)
						progressDialog.setMax(fileSize);

					int totalBuffer = 0;
					byte[] buffer = new byte[1024];
					int bufferLength = 0;

					// save downloaded bytes to file
					while((bufferLength = inputStream.read(buffer)) > 0 ) {
						fileOutput.write(buffer, 0, bufferLength);
						totalBuffer += bufferLength;
						// Each update carries two values: index 0 is the bytes written so far and
						// index 1 is the total. For example, after 2048 bytes of a 5000-byte file
						// the update is [2048, 5000].
						publishProgress(totalBuffer, fileSize);
					}

					} finally {
						// close file
						fileOutput.close();
					}
					} finally {
						inputStream.close();
					}

					Utils.LOGD(TAG, "saved file to " + fileLocation);
					
				} else {
					status = false;
				}
			}
			catch (IOException e) {
				App.logError(TAG, "unable to download file", e);
				status = false;
			}

			return status;
		}

	}

	protected void onProgressUpdate(Integer... progress) {
		if (showDialog)
			progressDialog.setProgress(progress[0]);
		if (progressUpdateListener != null)
			progressUpdateListener.onUpdateProgress(progress[1], progress[0]);
	}

	protected void onPostExecute(Boolean status) {

		if (showDialog) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (status) {
			Utils.LOGD(TAG, "file download process complete");
			// Rebuilt from the directory and file name instead of the fileLocation string field;
			// both point at the same fixed file.
			Uri fileLocation = Uri.fromFile(new File (activity.getExternalFilesDir(null), DOWNLOAD_FILENAME));
			listener.onTaskComplete(fileLocation);

		} else if (error == ERROR_SD_CARD_NOT_AVAILABLE) {
			Alert.showAlert("SD Card Required", "You need an SD card in order to save the downloaded file.", activity);
		}
	}

}
