/*
 * Static helpers that the app reaches through its application context: logging that is silent
 * unless LOG_ENABLED is set, broadcasts whose action strings and extra keys receivers must match
 * exactly, zip extraction with progress callbacks, an HTTP download to a file, recursive deletion
 * and a purchase notification. The zip and download code share the static BUFF_SIZE-style copy
 * loop: read into a buffer, write what was read, then close the output before the input. Most
 * methods call CustomApplication.getAppContext(), so they need the application to be created
 * first.
 */
package com.welberia.ebible.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.OnProgressUpdateListener;
import com.welberia.ebible.Product;
import com.welberia.ebible.PurchasePendingActivity;
import com.welberia.ebible.R;
import com.welberia.ebible.ScriptureLocation;
import com.welberia.ebible.database.ProductsDatabase;
import com.welberia.ebible.httpclients.CustomHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.unzip.UnzipUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpParams;

public class Utils {

	/**
	 * Shared switch for LOGD, LOGE and LOGI; while false, all three drop their messages.
	 */
	private static boolean LOG_ENABLED = false;
	/**
	 * Copy buffer of 1024 bytes used by both unzip methods; downloadBitmap uses its own 4096-byte
	 * buffer.
	 */
	private static int BUFF_SIZE = 1 * 1024;
	
	/**
	 * Intent actions for the broadcasts sent below; receivers must register for these exact
	 * strings.
	 */
	public static String BROADCAST_SHOW_AD_VIEW_AND_INTERSTITIAL = "BROADCAST_SHOW_AD_VIEW_AND_INTERSTITIAL";
	public static String BROADCAST_START_READING_PLAN = "START_READING_PLAN";
	public static String BROADCAST_SHOW_ALERT = "SHOW_ALERT";
	public static String BROADCAST_SHOW_SCRIPTURE = "SHOW_SCRIPTURE";
	public static String BROADCAST_PURCHASE_FINISHED = "PURCHASE_FINISHED";
	public static String BROADCAST_VOICE_RECOGNITION = "VOICE_RECOGNITION";
	public static String BROADCAST_SHOW_TOAST_MESSAGE = "BROADCAST_SHOW_TOAST_MESSAGE";

	public static int MSG_SHOW_CURRENT_INTERSTITIAL = 1000;

	/**
	 * Extra key under which sendToastMessage stores the toast text.
	 */
	public static String PARAM_MESSAGE = "PARAM_MESSAGE";

	public static void LOGD(String tag, String message) {
		if (LOG_ENABLED) {
			Log.d(tag, message);
		}
	}

	public static void LOGE(String tag, String message) {
		if (LOG_ENABLED) {
			Log.e(tag, message);
		}
	}

	public static void LOGI(String tag, String message) {
		if (LOG_ENABLED) {
			Log.i(tag, message);
		}
	}
	
	public static void sendPurchaseFinishedBroadcast(Context context) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PURCHASE_FINISHED);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Sends a bare broadcast with the caller's action and no extras.
	 */
	public static void sendTransparentActivityBroadcast(Context context, String sAction) {
		Intent intent = new Intent();
		intent.setAction(sAction);
		context.sendBroadcast(intent);
	}
	
	/**
	 * The receiver reads the location from the "VERSE_LOCATION" extra, so ScriptureLocation must
	 * be storable in an Intent extra.
	 */
	public static void sendShowScriptureBroadcast(ScriptureLocation location) {
		
		Intent intent = new Intent();
		Context context = CustomApplication.getAppContext();
		
		intent.putExtra("VERSE_LOCATION", location);
		intent.setAction(Utils.BROADCAST_SHOW_SCRIPTURE);
		
		context.sendBroadcast(intent);
	}
	
	/**
	 * Same alert broadcast as sendAlertBroadcast, but title and message come from string
	 * resources.
	 */
	public static void sendConnectionError() {
		
		Context context = CustomApplication.getAppContext();
		
    	Intent intent = new Intent();
		intent.setAction(Utils.BROADCAST_SHOW_ALERT);
		intent.putExtra("TITLE", context.getString(R.string.connection_error_title));
		intent.putExtra("MESSAGE", context.getString(R.string.connection_error_message));
		context.sendBroadcast(intent);
		
	}
	
	/**
	 * Receivers of BROADCAST_SHOW_ALERT read the "TITLE" and "MESSAGE" extras.
	 */
	public static void sendAlertBroadcast(String title, String message) {
		
		Intent intent = new Intent();
		Context context = CustomApplication.getAppContext();
		
		intent.setAction(Utils.BROADCAST_SHOW_ALERT);
		intent.putExtra("TITLE", title);
		intent.putExtra("MESSAGE", message);
		
		context.sendBroadcast(intent);
	}
	
	public static void sendStartReadingPlanBroadcast(Context context) {
		Intent intent = new Intent();
		intent.setAction(Utils.BROADCAST_START_READING_PLAN);
		context.sendBroadcast(intent);
	}
	
	public static void sendShowAdViewAndInterstitialAfterBlocking() {
		Intent intent = new Intent();
		intent.setAction(Utils.BROADCAST_SHOW_AD_VIEW_AND_INTERSTITIAL);
		CustomApplication.getAppContext().sendBroadcast(intent);
		
	}
	public static void sendStartVoiceRecognition() {
		Intent intent = new Intent();
		intent.setAction(Utils.BROADCAST_VOICE_RECOGNITION);
		CustomApplication.getAppContext().sendBroadcast(intent);
		
	}
	
	public static void sendToastMessage(String message) {
		Intent intent = new Intent();
		intent.setAction(Utils.BROADCAST_SHOW_TOAST_MESSAGE);
		intent.putExtra(Utils.PARAM_MESSAGE, message);
		CustomApplication.getAppContext().sendBroadcast(intent);
		
	}
	// every file entry of the archive is written to destFilePath/fileName
	public static boolean unzipeSingleFile(String sourceFilePath, String destFilePath, String fileName, OnProgressUpdateListener progressListener) {
		// Returns true only when the archive is valid and every entry was copied; an invalid
		// archive or any exception gives false.
		boolean result = false;
		
		try {
			ZipFile zipFile = new ZipFile(sourceFilePath);
	        if (zipFile.isValidZipFile()) {				
				if (zipFile.isEncrypted()) {
					// The password is set only for encrypted archives, before any entry stream is
					// opened.
					zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
				}
				List<?> fileHeaderList = zipFile.getFileHeaders();
				
				int headersSize = fileHeaderList.size();
				for (int i = 0; i < headersSize; i++) {
					FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
					if (fileHeader != null) {
						String outFilePath = destFilePath + "/" + fileName;
						File outFile = new File(outFilePath);
						if (!fileHeader.isDirectory()) {
							File parentDir = outFile.getParentFile();
							if (!parentDir.exists()) {
								parentDir.mkdirs();
							}
		
							InputStream is = zipFile.getInputStream(fileHeader);
							// Progress is the share of this entry's bytes written so far; with
							// 2048 uncompressed bytes and 1024-byte reads it reports 50, then 100.
							long unCompressedSize = fileHeader.getUncompressedSize();
							try {
								FileOutputStream os = new FileOutputStream(outFile);
								try {
									byte[] buff = new byte[BUFF_SIZE];
									long readBytes = 0;
									int readLen = 0;
									while ((readLen = is.read(buff)) != -1) {
										os.write(buff, 0,  readLen);
										readBytes += readLen;
										if (progressListener != null) {
											progressListener.onProgress((int) (readBytes * 100 / unCompressedSize));
										}
									}
								} finally {
									os.close();
								}
							} finally {
								is.close();
							}
							
							// Copies the entry's stored file attributes onto the written file
							// after both streams are closed.
							UnzipUtil.applyFileAttributes(fileHeader, outFile);
						} else {
							outFile.mkdirs();
						}
					}
				}
        	}  else {
        		return result;
        	}
			
			
			result = true;
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Extracts every entry under destFilePath keeping its stored relative path, and returns false
	 * on an invalid archive, an entry that would land outside destFilePath, or any exception.
	 */
	public static boolean unzipeFile(String sourceFilePath, String destFilePath, OnProgressUpdateListener progressListener) {
		try {
			ZipFile zipFile = new ZipFile(sourceFilePath);
	        if (zipFile.isValidZipFile()) {				
				if (zipFile.isEncrypted()) {
					zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
				}
				List<?> fileHeaderList = zipFile.getFileHeaders();
				
				int headersSize = fileHeaderList.size();
				for (int i = 0; i < headersSize; i++) {
					FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
					if (fileHeader != null) {
						String outFilePath = destFilePath + "/" + fileHeader.getFileName();
						File outFile = new File(outFilePath);
						// Entries are checked one by one, so files written before a rejected entry
						// stay on disk.
						if (!isInsideFolder(new File(destFilePath + "/"), outFile)) {
							return false;
						}
						if (!fileHeader.isDirectory()) {
							File parentDir = outFile.getParentFile();
							if (!parentDir.exists()) {
								parentDir.mkdirs();
							}
		
							InputStream is = zipFile.getInputStream(fileHeader);
							try {
								FileOutputStream os = new FileOutputStream(outFile);
								try {
									byte[] buff = new byte[BUFF_SIZE];
									int readLen = 0;
									while ((readLen = is.read(buff)) != -1) {
										os.write(buff, 0,  readLen);
									}
								} finally {
									os.close();
								}
							} finally {
								is.close();
							}
							
							UnzipUtil.applyFileAttributes(fileHeader, outFile);
							if (progressListener != null) {
								// Progress counts finished entries, not bytes: with 4 entries,
								// finishing the second reports 2 * 100 / 4 = 50; directory entries
								// report nothing.
								progressListener.onProgress((i + 1)* 100 / headersSize);
							}
						} else {
							outFile.mkdirs();
						}
					}
				}
        	}  else {
        		return false;
        	} 
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The trailing separator keeps sibling folders out: base "/data/x" gives prefix
		// "/data/x/", which matches "/data/x/a.txt" but not "/data/xy/a.txt".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
	
	/**
	 * Saves the body of a GET response to destPath and returns true only for status 200 with no
	 * exception.
	 */
	public static boolean downloadBitmap(String imageUrl, String destPath) {
		
		try {
			CustomHttpClient mHttpClient = CustomHttpClient.getInstance();
			HttpParams params = mHttpClient.getParams(); 
			// Apache HttpClient parameter: milliseconds to wait for a pooled connection.
			params.setLongParameter("http.connection-manager.timeout", 10000);
			HttpGet method = new HttpGet(imageUrl);
			
			HttpResponse mResponse = mHttpClient.execute(method);
			final HttpEntity mEntity = mResponse.getEntity();
			
			if (mResponse.getStatusLine().getStatusCode() == 200) {
				InputStream in = mEntity.getContent();
				try {
					File f = new File(destPath);
					FileOutputStream fos = new FileOutputStream(f);
					try {
						byte[] buff = new byte[4096];
						while (true) {
							int byteCount = in.read(buff);
		                    // Ends on -1 at end of stream and also on a zero-length read.
		                    if (byteCount <= 0) {
		                        break;
		                    }
							fos.write(buff, 0, byteCount);
						}
					} finally {
						fos.close();
					}
				} finally {
					in.close();
				}
				
				// Consuming the entity on both branches releases the underlying connection.
				mEntity.consumeContent();
			} else {
				mEntity.consumeContent();
				return false;
			}
			
		} catch (Exception e) {			
			// Any failure, including one partway through writing, returns false; bytes already
			// written stay in destPath.
			return false;
		}
		
		return true;
	} 
	
	public static String getString(int messageId) {
		return CustomApplication.getAppContext().getString(messageId);
	}
	
	/**
	 * Returns a new Date holding the current time.
	 */
	public static Date getCurrentLastDate() {
		Date dt = new Date();
		return dt;
	}
	
	public static void deleteNonPurchasedTranslations() {
		
		// delete the files of all non-KJV translations that are not purchased
		ArrayList<Product> arrProducts = ProductsDatabase.getInstance().getAllTranslations();
		for (Product prod : arrProducts) {
			if (!prod.isKJV() && !prod.isPurchased()) {
				// A null path means there is nothing on storage to delete for that product.
				String path = PhoneStorage.getTranslationPath(prod.mName);
				if (path != null) {
					File file = new File(path);
					Utils.deleteFolder(file, null);
				}				
			}
		}	
	}
	
	/**
	 * Deletes depth-first, so each folder is empty when its own delete runs; progress is reported
	 * only for the top-level children.
	 */
	public static void deleteFolder(File fileOrDirectory, OnProgressUpdateListener progressListener) {
		// For a plain file this is null, but it is only iterated when the argument is a directory.
		File[] allFiles = fileOrDirectory.listFiles();
		int deleted = 0;
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : allFiles) {
	        	deleteFolder(child, null);
	        	deleted++;
	        	if (progressListener != null) {
	        		// With 4 children the listener receives 25, 50, 75 and 100.
	        		progressListener.onProgress((int) (deleted / (float) allFiles.length * 100));
	        	}
	        }
	    }
	       
	    // The boolean result is ignored, so a failed delete is silent.
	    fileOrDirectory.delete();
	}
	
	public static void clearAllNotifications() {
		((NotificationManager) CustomApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
	
	/**
	 * Shows a notification with a custom layout that opens PurchasePendingActivity when tapped.
	 */
	public static void purchasePendingNotification() {
		Context context = CustomApplication.getAppContext();
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		int icon = R.drawable.purchase_pending;
		CharSequence tickerText = "Purchasing";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);		
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.purchase_pending_notification);
		notification.contentView = contentView;
		
		Intent notificationIntent = new Intent(context, PurchasePendingActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		
		notification.contentIntent = contentIntent;
		// Ongoing means the user cannot dismiss it; it stays until cancelled, for example by
		// clearAllNotifications.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_SOUND;		
		
		// Id 0 means a later notify with id 0 replaces this notification.
		mNotificationManager.notify(0, notification);
	}
	
	/**
	 * Returns today's local midnight in the pattern below; the 'Z' is a literal character, not a
	 * converted time zone.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getRunNowString() {
		final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		DateFormat df = new SimpleDateFormat(DATEFORMAT);
		Date d = new Date();
		// These setters work in the device's local time zone; milliseconds are left as they are
		// but the pattern does not print them.
		d.setHours(0);
		d.setMinutes(0);
		d.setSeconds(0);
		return df.format(d);
	}
	
	public static void openURL(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The application context is not an Activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		CustomApplication.getAppContext().startActivity(browserIntent);
	}
	
	/**
	 * Sends one string extra under a caller-chosen key with a caller-chosen action.
	 */
	public static void sendBroadcastToApp(String sAction, String sName, String sValue) {
		Context context = CustomApplication.getAppContext();
		Intent intent = new Intent();
		intent.setAction(sAction);
		intent.putExtra(sName, sValue);
		context.sendBroadcast(intent);
	}
}
