/*
 * Manages a user avatar as a chain of activity requests and fixed files in the app's external
 * files folder. startCamera or selectPhoto launches a capture or picker for a result. crop sends
 * the original file, or a given URI, to the first activity that handles the crop action and writes
 * its output into the cropped file. setFinalImage copies the cropped file, or a given URI's path,
 * over the final file. createPreviousImage backs up the final file, and currentImageIsNew compares
 * the two by MD5 to tell whether the avatar changed.
 */
package com.welberia.ebible;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.welberia.ebible.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class PhotoTool {

	  protected static final String TAG = "PhotoTool";
	  /**
	   * All four names resolve inside getExternalFilesDir(null), so each step overwrites the same
	   * files.
	   */
	  public static final String ORIGINAL_FILENAME = "original_avatar.jpg";
	  public static final String CROPPED_FILENAME = "cropped_avatar.jpg";
	  public static final String FINAL_FILENAME = "final_avatar.jpg";
	  public static final String PREVIOUS_FILENAME = "previous_avatar.jpg";
	  
	  /** The parent activity */
	  private App activity = null;
	  
	  /** Request codes for communicating with parent Activity */
	  private static final int SELECT_PHOTO_REQUEST_CODE = 100;
	  /**
	   * Sent with each launch so the returned results can be told apart by step.
	   */
	  private static final int CAMERA_REQUEST_CODE = 200;
	  private static final int CROP_PHOTO = 300;
	  
	  /** Crop parameters and settings */
	  int aspectX, aspectY, outputX, outputY;
	  boolean scale;
	  
	  /** Constructor */
	  public PhotoTool(App activity) {
		  
		  this.activity = activity;
		  aspectX = 1; // aspect ratio
		  aspectY = 1; 
		  outputX = 250; // output in pixels
		  outputY = 250;
		  scale = true; // set to scale the image
	  }
	  
	  /** Start camera */
	  public void startCamera() {
		  
		  Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		  cameraIntent.putExtra("return-data", true);
		  Uri imageFileLocation = createOriginalImageFile();
		  // A null result means storage is not mounted; createFile has already shown a toast, and
		  // the camera is not launched.
		  if (imageFileLocation == null) return;
		  cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileLocation);
		  cameraIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		  activity.startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);  
	  }
	  
	  /** Alternative to starting the camera*/
	  public void selectPhoto() {
		  
	        Intent i = new Intent(Intent.ACTION_GET_CONTENT, null);
	        i.setType("image/*");
			i.putExtra("return-data", true);
			activity.startActivityForResult(i, SELECT_PHOTO_REQUEST_CODE);
	  }
	  
	  /** Open the crop activity with the default image **/
	  public void crop(Uri imageUri) {

		  // With a null URI, the file written by startCamera is cropped.
		  if (imageUri == null) {
			  imageUri = getOriginalImageFileLocation();
		  }
		  
		  Utils.LOGD(TAG, "Crop image location: " + imageUri.toString());

		  final Intent intent = new Intent("com.android.camera.action.CROP");
		  intent.setType("image/*");

		  // Looks for activities that handle the crop action; when none exists, only a toast is
		  // shown.
		  List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
		  int size = list.size();

		  if (size > 0) {
			  intent.setData(imageUri);
			  intent.putExtra("outputX", outputX);
			  intent.putExtra("outputY", outputY);
			  intent.putExtra("aspectX", aspectX);
			  intent.putExtra("aspectY", aspectY);
			  intent.putExtra("scale", scale);
			  intent.putExtra("return-data", false);
			  Uri croppedImageUri = createCroppedImageFile();
			  if (croppedImageUri == null) return;
			  intent.putExtra(MediaStore.EXTRA_OUTPUT, croppedImageUri);
			  intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

			  // The copy is pinned to the first resolved activity, so it opens directly without a
			  // chooser.
			  final Intent i = new Intent(intent);
			  ResolveInfo res	= list.get(0);
			  i.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			  activity.startActivityForResult(i, CROP_PHOTO);

		  } else {

			  Toast.makeText(activity, "No image crop tool available", Toast.LENGTH_SHORT)
			  .show();
		  }
	  }
	  
	  /** Copy contents of specified image file to be the final image **/
	  public void setFinalImage(Uri imageUri) {
		  
		  File fromFile;
		  File finalFile;
		  
		  // With a null URI, the output of crop is used.
		  if (imageUri == null) {
			  fromFile = new File(this.getCroppedImageFileLocation().getPath());
		  } else {
			  fromFile = new File(imageUri.getPath());
		  }
		  
		  finalFile = new File(activity.getExternalFilesDir(null),FINAL_FILENAME);
		  
		  // Delete previous file
		  if (finalFile.exists()) finalFile.delete();
		  
		  FileChannel src;
		  FileChannel dst;
		  
		try {
			src = new FileInputStream(fromFile).getChannel();
			dst = new FileOutputStream(finalFile).getChannel();
	        dst.transferFrom(src, 0, src.size());
	        src.close();
	        dst.close();
		} catch (Exception e) {
			// On a missing source or an I/O error the failure is only logged, and the final file
			// may be left absent.
			App.logError(TAG, "failed to update final file for image", e);
		} 
	  }
	  
	  /** Create backup of final image **/
	  public static void createPreviousImage(App activity) {
		  
		  // Static, and uses the activity only for its external files folder. The backup is
		  // deleted first, so when no final file exists no backup remains afterward.
		  File finalFile = new File(activity.getExternalFilesDir(null),FINAL_FILENAME);
		  File backupFile = new File(activity.getExternalFilesDir(null),PREVIOUS_FILENAME);
		  
		  // Delete previous file
		  if (backupFile.exists()) backupFile.delete();
		  
		  if (finalFile.exists()) {
			  
			  FileChannel src;
			  FileChannel dst;
			  
			try {
				src = new FileInputStream(finalFile).getChannel();
				dst = new FileOutputStream(backupFile).getChannel();
		        dst.transferFrom(src, 0, src.size());
		        src.close();
		        dst.close();
			} catch (Exception e) {
				App.logError(TAG, "failed to back up current image file", e);
			} 
		  }
	  }
	  
	  /**
	   * Returns true when a final file exists without a backup, or when both exist and their
	   * hashes differ. Returns false when the final file is missing or both hashes match.
	   */
	  public boolean currentImageIsNew() {
		  
		  boolean isnew = false;
		  
		  File finalFile = new File(activity.getExternalFilesDir(null),FINAL_FILENAME);
		  File backupFile = new File(activity.getExternalFilesDir(null),PREVIOUS_FILENAME);
		  
		  if (!backupFile.exists() && finalFile.exists()) {
			  
			  Utils.LOGD(TAG, "no previous image");
			  
			  return true;
			  
		  } else if (backupFile.exists() && finalFile.exists()) {
			  
			  String backupHash = getFileHash(backupFile);
			  String finalHash = getFileHash(finalFile);
			  
			  Utils.LOGD(TAG, "previous image: " + backupHash);
			  Utils.LOGD(TAG, "current image: " + finalHash);
			  
			  if (!backupHash.equals(finalHash)) {
				  isnew = true;
			  }
		  }
		  
		  return isnew;
	  }
	  
	  /** For the given File, return its MD5 hash as a hex string **/
	  public String getFileHash(File f){
		   // Returns null if digesting fails. BigInteger(1, ...) treats the digest as positive,
		   // and toString(16) drops leading zeros; for example, a digest starting with 0x0a yields
		   // text starting with "a". Both compared strings are built the same way.
		   String result = null;
		   MessageDigest digest = null;
		   try {
		      digest = MessageDigest.getInstance("MD5");
		   } catch (NoSuchAlgorithmException e) {
		      App.logError(TAG, null, e);
		   }

		  try {
		      InputStream is = new BufferedInputStream(new FileInputStream(f));
		      final byte[] buffer = new byte[8192];
		      int read = 0;
		      // read returns -1 at end of stream, which ends the loop.
		      while ((read = is.read(buffer)) > 0) {
		        digest.update(buffer, 0, read);
		      }
		      is.close();

		      BigInteger bi = new BigInteger(1, digest.digest());
		      result = bi.toString(16);
		   } catch (Exception e) {
		      App.logError(TAG, null, e);
		   }
		   return result;
		}
	  
	  /** Return the original image file location */
	  public Uri getOriginalImageFileLocation() {

		  // These getters only build a URI from the fixed name and do not check that the file
		  // exists.
		  File original = new File(activity.getExternalFilesDir(null), ORIGINAL_FILENAME);
		  return Uri.fromFile(original);
	  }
	  

	  /** Return the cropped image file location */
	  public Uri getCroppedImageFileLocation() {

		  File cropped = new File(activity.getExternalFilesDir(null), CROPPED_FILENAME);
		  return Uri.fromFile(cropped);
	  }
	  
	  /** Return the final image file location */
	  public Uri getFinalImageFileLocation() {

		  File cropped = new File(activity.getExternalFilesDir(null), FINAL_FILENAME);
		  return Uri.fromFile(cropped);
	  }
	  
	  /** Return the final image file location */
	  public static Uri getFinalImageFileLocation(Context context) {

		  // A static variant for callers that hold only a Context.
		  File cropped = new File(context.getExternalFilesDir(null), FINAL_FILENAME);
		  return Uri.fromFile(cropped);
	  }
	  
	  /** Create file for storing original image, or return null if SD card is missing */
	  public Uri createOriginalImageFile() {

		  File file = createFile(ORIGINAL_FILENAME);
		  return file == null ? null : Uri.fromFile(file);
	  }
	  
	  /** Create file for storing cropped image, or return null if SD card is missing */
	  public Uri createCroppedImageFile() {

		  File file = createFile(CROPPED_FILENAME);
		  return file == null ? null : Uri.fromFile(file);
	  }
	  
	  /** Create an empty image file in the external files folder, or return null if SD card is missing */
	  private File createFile(String filename) {

		  File imageFile = null;
		  if (isSDCARDMounted()) {

			  // Any existing file is deleted and an empty one is created. After an IOException a
			  // toast is shown, but the File is still returned.
			  imageFile = new File(activity.getExternalFilesDir(null), filename);

			  try {
				  // delete it if it already exists
				  if (imageFile.exists()) imageFile.delete();
				  imageFile.createNewFile();
			  } catch (IOException e) {
				  Toast.makeText(activity, R.string.error_cannot_create_temp_file, Toast.LENGTH_LONG).show();
			  }

		  } else {
			  Toast.makeText(activity, R.string.error_no_sd_card_present, Toast.LENGTH_LONG).show();
		  }
		  return imageFile;
	  }

	  /** Is SD card mounted */
	  private boolean isSDCARDMounted() {

		  String status = Environment.getExternalStorageState();
		  // Only MEDIA_MOUNTED counts, so a read-only mount is treated as missing.
		  if (status.equals(Environment.MEDIA_MOUNTED)) return true;
		  return false;
	  }
}
