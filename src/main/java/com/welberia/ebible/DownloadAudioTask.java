/*
 * Downloads one audio file from the URL given to execute into a fixed file in the app's external
 * files directory, and shows a horizontal progress dialog while it runs. onPreExecute builds the
 * dialog on the UI thread. doInBackground streams the response body to disk and posts the running
 * byte count, which onProgressUpdate uses to move the bar. onPostExecute dismisses the dialog and
 * then either notifies the listener or shows an alert when external storage was not mounted, using
 * the error field to carry that outcome from the background step.
 */
package com.welberia.ebible;

import android.app.ProgressDialog;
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

public class DownloadAudioTask extends AsyncTask<String, Integer, Boolean> {
	private App activity;
	private ProgressDialog progressDialog;
	private DataTransferListener listener;
	private String fileLocation;
	/**
	 * Stays 0 unless doInBackground finds external storage unmounted; onPostExecute reads it to
	 * decide whether to show the alert.
	 */
	private int error;
	
	public final int HTTP_TIMEOUT_MS = 10000;
	public final String HTTP_TIMEOUT = "http.connection-manager.timeout";
	/**
	 * Every download writes to this same name, so each new download overwrites the previous file.
	 */
	public final String DOWNLOAD_FILENAME = "tmp_audio_download.mp3";
	public final int ERROR_SD_CARD_NOT_AVAILABLE = 1;

	private final String TAG = getClass().getSimpleName();

	public DownloadAudioTask (App activity, DataTransferListener listener) {
		super();
		this.activity = activity;
		this.listener = listener;
		this.error = 0;
	}

	protected void onPreExecute() {
		super.onPreExecute();

		// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
		progressDialog = new ProgressDialog(activity); 
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("retrieving audio...");
		progressDialog.show();
	}

	/**
	 * Only urls[0] is fetched. The result is true only when the server answers 200 and the whole
	 * body has been written. Any other status leaves status false without setting error, so
	 * onPostExecute shows no alert.
	 */
	protected Boolean doInBackground(String... urls) {

		Utils.LOGD(TAG, "doing asychronous download of file");

		// make sure the SDCard exists and can be written
		if ( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
			error = ERROR_SD_CARD_NOT_AVAILABLE;
			return false;
		} else {
			boolean status = false;

			try {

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

					// retrieve the audio stream object
					InputStream inputStream = response.getEntity().getContent();		

					// The nested finally blocks close the file stream first and then the input
					// stream, even when a read or write throws.
					try {
					// create temporary file to hold the audio byte data
					File file = new File(activity.getExternalFilesDir(null), DOWNLOAD_FILENAME);
					FileOutputStream fileOutput = new FileOutputStream(file);
					try {

					fileLocation = activity.getExternalFilesDir(null) + "/" + DOWNLOAD_FILENAME;
					
					// The reported content length, cast to int, becomes the bar maximum so that
					// the bytes written can be compared against it.
					Integer fileSize = (int) response.getEntity().getContentLength();

					progressDialog.setMax(fileSize);

					int totalBuffer = 0;
					byte[] buffer = new byte[1024];
					int bufferLength = 0;

					// save audio bytes to file
					while((bufferLength = inputStream.read(buffer)) > 0 ) {
						fileOutput.write(buffer, 0, bufferLength);
						// Running total, e.g. after three full 1024-byte reads it is 3072, and
						// onProgressUpdate sets that as the bar position.
						totalBuffer += bufferLength;
						publishProgress(totalBuffer);
					}

					} finally {
						// close file
						fileOutput.close();
					}
					} finally {
						inputStream.close();
					}

					Utils.LOGD(TAG, "saved audio file to " + fileLocation);
					status = true;
					
				}
			}
			catch (IOException e) {
				// Network and file failures land here and return false; error stays 0, so no alert
				// follows.
				App.logError(TAG, "unable to download file", e);
				status = false;
			}

			return status;
		}

	}

	protected void onProgressUpdate(Integer... progress) {
		progressDialog.setProgress(progress[0]);
	}

	protected void onPostExecute(Boolean status) {
		progressDialog.dismiss();
		progressDialog = null;

		if (status) {
			Utils.LOGD(TAG, "file download process complete");
			listener.onTaskComplete();

		} else if (error == ERROR_SD_CARD_NOT_AVAILABLE) {
			Alert.showAlert("SD Card Required", "You need an SD card in order to save the downloaded audio file.", activity);
		}
	}

}
