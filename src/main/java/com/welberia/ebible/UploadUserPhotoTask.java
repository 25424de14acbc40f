/*
 * Uploads a user's photo file to the app server as a multipart HTTPS PUT on a background thread,
 * optionally behind a non-cancelable progress dialog. execute takes the user id and the file path.
 * doInBackground returns true only when the response body parses as JSON and the status is 2xx.
 * onPostExecute dismisses the dialog and calls the listener's onTaskComplete only on success.
 */
package com.welberia.ebible;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.welberia.ebible.httpclients.CustomHttpClient;
import com.welberia.ebible.httpclients.JsonClient;
import com.welberia.ebible.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadUserPhotoTask extends AsyncTask<String, Integer, Boolean> {

	private final String TAG = this.getClass().getSimpleName();

	private App activity;
	private boolean showDialog;
	private DataTransferListener listener;
	private ProgressDialog progressDialog;
	private JSONObject jsonResult;

	/**
	 * This key sets how long the client waits for a connection from its connection manager; it is
	 * applied to the client's params before the request.
	 */
	public static final String HTTP_TIMEOUT = "http.connection-manager.timeout";

	/**
	 * The time in milliseconds to wait for a connection from the connection 
	 * manager.
	 */
	public static final int HTTP_TIMEOUT_MS = 10000;

	/**
	 * When showDialog is true, activity must be non-null because it serves as the dialog's
	 * context.
	 */
	public UploadUserPhotoTask(App activity, boolean showDialog,
			DataTransferListener listener) {
		this.activity = activity;
		this.showDialog = showDialog;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (showDialog) {
			progressDialog = new ProgressDialog(activity);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        progressDialog.setCancelable(false);
	        progressDialog.setMessage("uploading photo...");
	        progressDialog.show();
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {

		Utils.LOGD(TAG, "doing asychronous upload of file");

		// params[0] is the user id, params[1] the path of the photo
		String url = "https://" + App.getServer() + "/users/" + params[0]
				+ ".json";

		File file = new File(params[1]);

		try {
			HttpClient httpclient = CustomHttpClient.getInstance();

			HttpParams params_client = httpclient.getParams();
			params_client.setLongParameter(HTTP_TIMEOUT, HTTP_TIMEOUT_MS); // 10 seconds

			MultipartEntity mpEntity = new MultipartEntity();
	        ContentBody cbFile = new FileBody(file, "image/jpeg");

	        // The server receives the file under the form field user[photo], labelled image/jpeg.
	        mpEntity.addPart("user[photo]", cbFile);

			HttpPut httpPut = new HttpPut(url);
			httpPut.setEntity(mpEntity);
			HttpResponse response = httpclient.execute(httpPut);

			HttpEntity entity = response.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();

				org.apache.http.Header contentEncoding = response
						.getFirstHeader("Content-Encoding");
				// The response is decompressed only when Content-Encoding is gzip, compared
				// case-insensitively.
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					instream = new GZIPInputStream(instream);
				}

				String resultString = JsonClient.convertStreamToString(instream);
				instream.close();

				try {
					jsonResult = new JSONObject(resultString);
					Utils.LOGD(TAG, "JSON : " + jsonResult.toString());
					// The result is true when the response body parses as JSON and the HTTP
					// status is a success code.
					int status = response.getStatusLine().getStatusCode();
					return status >= 200 && status < 300;
				} catch (JSONException e) {
					// A body that is not JSON is logged and falls through to return false.
					App.logError(TAG, null, e);
				}
			}

		} catch (IOException e) {
			App.logError(TAG, "unable to download file", e);
		}

		// Reached when there is no response entity, when the body fails to parse, or when an
		// IOException occurs.
		return false;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (showDialog) {
			progressDialog.setProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (showDialog) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// On failure the listener is not called, so callers learn only of success.
		if (result) {
			Utils.LOGD(TAG, "file upload process complete");
			if (listener != null) {
				listener.onTaskComplete();
			}
		}
	}

}
