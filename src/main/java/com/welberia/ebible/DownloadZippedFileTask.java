/*
 * Downloads a zip archive from a URL on a background thread, saves it as a temporary .zip in its
 * destination directory, extracts it there and deletes the temporary file, with a horizontal
 * progress dialog shown the whole time. The steps follow AsyncTask order: onPreExecute builds and
 * shows the dialog, and doInBackground downloads and extracts. Before each publishProgress call it
 * sets the shared progressType field, which onProgressUpdate reads to choose the dialog message.
 * onPostExecute dismisses the dialog and passes the result and errorMessage to the listener. The
 * Utils delete and unzip helpers report progress back through onProgress.
 */
package com.welberia.ebible;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.android.vending.billing.util.Consts;
import com.welberia.ebible.database.ExplainDataBase;
import com.welberia.ebible.database.ProductsDatabase;
import com.welberia.ebible.utils.PhoneStorage;
import com.welberia.ebible.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadZippedFileTask extends AsyncTask<String, Integer, Boolean> implements OnProgressUpdateListener {
	/** A progress dialog to show to the user while downloading and extracting **/
	ProgressDialog progressDialog;

	OnDownloadFinishedListener mListener = null;
	App mActivity;
	/**
	 * Written on the background thread and read in onPostExecute; stays null when every step
	 * succeeds.
	 */
	String errorMessage = null;
	
    String downloadFileUrl = null;
    String destFileName = null;
    int sourceType = -1;
    int actionType = -1;
    /**
     * Current phase, set in doInBackground before each publishProgress call; -1 until the download
     * starts, which matches no branch in onProgressUpdate.
     */
    int progressType = -1;
    
	public static final int ACTION_DOWNLOAD_TRANSLATION = 0;
	public static final int ACTION_UPDATE_TRANSLATION = 1;
    public static final int ACTION_DOWNLOAD_EXPLAIN_DATABASE = 2;
    
    public static final int SOURCE_TYPE_EXPLAIN_DATABASE = 0;
    public static final int SOURCE_TYPE_TRANSLATION= 1;
    /**
     * Phase codes stored in progressType.
     */
    private static int DOWNLOADING_PROGRESS = 0;
    private static int EXTRACTING_PROGRESS = 1;
    private static int DELETING_PROGRESS = 2;
    
	public DownloadZippedFileTask(App activity, String downloadFileUrl, String destFileName, int sourceType, int actionType, OnDownloadFinishedListener listener)  {
		this.downloadFileUrl = downloadFileUrl;
		this.destFileName = destFileName;
		this.sourceType = sourceType;
		this.actionType = actionType;
		this.mActivity = activity;
		this.mListener = listener;
	}

	 @Override
     protected void onPreExecute()  {
			super.onPreExecute();
			// Initialize progress dialog
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            switch(sourceType)
            {
            case SOURCE_TYPE_EXPLAIN_DATABASE:
                progressDialog.setMessage("Downloading study resources...");
               break;
            case SOURCE_TYPE_TRANSLATION:
            	if(actionType == ACTION_DOWNLOAD_TRANSLATION)
            		progressDialog.setMessage("Downloading...");
            	else if(actionType == ACTION_UPDATE_TRANSLATION)
            		progressDialog.setMessage("Downloading new version...");
            break;
            }
            progressDialog.show();
	 }

    @Override
    protected Boolean doInBackground(String... arg){
            boolean downloadStatus = true;
            String fileDestDir = null;
            String tmpFilePath = null;
            try {
                    URL url = new URL(downloadFileUrl);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // getting file length
                    int lenghtOfFile = connection.getContentLength();
                    // Requires free space of twice the reported length, e.g. a 10,000,000-byte
                    // archive needs 20,000,000 bytes free.
                    if(PhoneStorage.isSpaceAvailable(lenghtOfFile *2))
                    {
	                    // The directory is chosen by source type and size; the temp file and
	                    // extracted content both go under it.
	                    fileDestDir = getFileDestinationDir(sourceType, destFileName, lenghtOfFile);
	                    tmpFilePath = getTempFilePath(sourceType, fileDestDir, destFileName);
	                    
            			// input stream to read file - with 8k buffer
						InputStream input = new BufferedInputStream(connection.getInputStream());
	                    OutputStream output = null;
	                    try {
	                    // Output stream to write file
	                    output = new FileOutputStream(tmpFilePath);
	            		// Copies in 1024-byte chunks, publishing a percentage after each chunk.
	            		byte data[] = new byte[1024];
	                    long total = 0;
	                    int count;
	                    progressType = DOWNLOADING_PROGRESS;
	                    
	                    while ((count = input.read(data)) != -1) {
	                            total += count;
	                            // publishing the progress....
	                            // After this onProgressUpdate will be called
	                            publishProgress((int) ((total * 100) / lenghtOfFile));
	                            // writing data to file
	                            output.write(data, 0, count);
	                    }

						// flushing output
						output.flush();
	                    } finally {
	                    // closing streams
	                    try {
	                    	// output is null if the FileOutputStream constructor threw; the nested
	                    	// finally still closes input if output.close throws.
	                    	if(output != null)
	                    		output.close();
	                    } finally {
	                    	input.close();
	                    }
	                    }
	                    
						// Extracting zip file
						if(sourceType == SOURCE_TYPE_TRANSLATION )
						{
		                    // delete existing folder in case of updating translation
							progressType = DELETING_PROGRESS;
						    // Resets the bar to 0 under the "Deleting" message; deleteFolder then
						    // reports through onProgress.
						    publishProgress(0);
		                    // Removes the existing folder named after destFileName, so an updated
		                    // translation does not mix with old files.
		                    Utils.deleteFolder(new File(fileDestDir+"/"+destFileName), this); 
						}
						progressType = EXTRACTING_PROGRESS;
					    publishProgress(0);
					    
	                    if(sourceType == SOURCE_TYPE_TRANSLATION )
	                    {
	                    	// A translation archive is extracted whole; the explain archive goes
	                    	// through unzipeSingleFile with the name "explain".
	                    	downloadStatus = Utils.unzipeFile(tmpFilePath, fileDestDir, this);
	                    } 
	                    else if(sourceType == SOURCE_TYPE_EXPLAIN_DATABASE)
	                    { 
	                    	downloadStatus = Utils.unzipeSingleFile(tmpFilePath, fileDestDir,"explain", this);
	                    }
	                    (new File(tmpFilePath)).delete();
						if(downloadStatus == false)
							errorMessage = Utils.getString(R.string.error_zipfile_extracting_failed);
                        // The product record is touched only after extraction succeeds.
                        if(downloadStatus)
                        	downloadFinishedTask(sourceType, destFileName);
                    }
                    else
                    {
                    	 if(sourceType == SOURCE_TYPE_TRANSLATION )
 	                		errorMessage = Utils.getString(R.string.error_insufficient_disk_space_for_translation);
		                 else if(sourceType == SOURCE_TYPE_EXPLAIN_DATABASE)
		                	errorMessage = Utils.getString(R.string.error_insufficient_disk_space_for_explain);
		                 downloadStatus = false;
		                                   
                    }
		} catch (Exception e) {
				// Any exception from connecting, copying or extracting reports the
				// connection-timed-out message whatever the cause, and removes the partial temp
				// file once its path is known.
				downloadStatus = false;
		        e.printStackTrace();     
                errorMessage = Utils.getString(R.string.error_connection_timed_out);
                // delete incomplete file
                if(tmpFilePath != null)
					(new File(tmpFilePath)).delete();
		}
        return downloadStatus;
    }
    
    /**
     * Runs on the background thread; for a translation it marks the ProductsDatabase entry whose
     * ID is destFileName as purchased and offline, while the explain database needs no record.
     */
    private void downloadFinishedTask(int fileType, String destFileName)
    {
	     switch (fileType) {
	        case SOURCE_TYPE_EXPLAIN_DATABASE:
	        	break;
	        case SOURCE_TYPE_TRANSLATION:
	             	String translationID = destFileName;
             		Product prod = ProductsDatabase.getInstance().getTranslation(translationID);
             		prod.mPurchaseState = Consts.PurchaseState.PURCHASED;
             		prod.mIsOfflineTranslation = true;
             		ProductsDatabase.getInstance().updateProduct(prod);
             		break;
	         } 
    }
    
    /**
     * Both source types give "<dir>/<name>.zip"; e.g. dir "/data/x" and name "abc" give
     * "/data/x/abc.zip".
     */
    private String getTempFilePath(int fileType, String fileDestDir, String destFileName)
    {
    	    String tempFilePath = null;
    	    switch (fileType) {
	        case SOURCE_TYPE_EXPLAIN_DATABASE:
	        	tempFilePath = fileDestDir+"/"+destFileName+".zip";
	        	break;
	        case SOURCE_TYPE_TRANSLATION:
         		tempFilePath = fileDestDir+"/"+destFileName+".zip";
         		break;
	         } 
            return tempFilePath;
    }
    
 /**
  * The explain database prefers external storage and falls back to internal, giving null when
  * neither has fileLenght free; translations use the PhoneStorage choice.
  */
 private String getFileDestinationDir(int sourceType, String fileName, long fileLenght)
 {
	 String fileDir = null;
	 switch (sourceType) {
     case SOURCE_TYPE_EXPLAIN_DATABASE:
    	 // in case external memory is available
    	 if(PhoneStorage.isSpaceAvailableOnExternalStorage(fileLenght))
            fileDir = ExplainDataBase.getDBDirOnExternalStorage();
    	 else if(PhoneStorage.isSpaceAvailableOnInternalStorage(fileLenght))
    		// in case we have enuf space on internal memory
    	    fileDir = ExplainDataBase.getDBDirOnInternalStorage();
     	break;
    case SOURCE_TYPE_TRANSLATION:
    	 fileDir = PhoneStorage.getDirectoryToStoreTranslation(fileName, fileLenght);
     	break;
     } 
	return fileDir;
 } 
	/**
	 * Updating progress bar
	 * */
	 @Override
	 protected void onProgressUpdate(Integer... progress) {
		// The message follows the phase, so the same bar shows download, delete and extract
		// progress in turn.
		if(progressType == DOWNLOADING_PROGRESS)
		{
      	   switch(sourceType)
	        {
    	   		case SOURCE_TYPE_EXPLAIN_DATABASE:
                progressDialog.setMessage("Downloading study resources...");
	        	break;
    	   		case SOURCE_TYPE_TRANSLATION:
    	            if(actionType == ACTION_DOWNLOAD_TRANSLATION)
    	        		progressDialog.setMessage("Downloading...");
    	        	else if(actionType == ACTION_UPDATE_TRANSLATION)
    	        		progressDialog.setMessage("Downloading new version...");
    	        	break;
	        }
		}
		else if(progressType == EXTRACTING_PROGRESS)
			progressDialog.setMessage("Extracting...");
		else if(progressType == DELETING_PROGRESS)
			progressDialog.setMessage("Deleting local version...");
	       // Applied in every phase; values run 0–100.
	       progressDialog.setProgress(progress[0]);
	 }

	 /**
	 * After file is fully downloaded
	 * dismiss the progress dialog and call on downloadfinished interface
	 * **/
	 @Override
	 protected void onPostExecute(Boolean result)
	 {
		 	// The dialog is dismissed before the listener runs, so the listener may show its own
		 	// UI.
		 	progressDialog.dismiss();
		 	progressDialog = null;
			if(mListener != null)
				mListener.onDownLoadFinshed(result, errorMessage);
			Utils.sendShowAdViewAndInterstitialAfterBlocking();
			super.onPostExecute(result);
	 }
	 
	 /**
     * A callback listener. Use this to receive notification of
     * when the task to download file from server and extract it has finished.
     */
    public interface OnDownloadFinishedListener {
            /**
             * status is true on success, and error is then null.
             */
            void onDownLoadFinshed(boolean status, String error);
    }


	@Override
	public void onProgress(int progress) 
	{
		// publishProgress is protected, so this bridge lets the Utils helpers feed the dialog;
		// their values reach onProgressUpdate under the current progressType.
		publishProgress(progress);
	}

}
