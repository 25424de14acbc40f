/*
 * Runs a daily reading-plan reminder: binding loads plan 1 from the plans database and schedules a
 * repeating timer task at the user's chosen hour and minute. Each timer tick posts to a handler,
 * so showNotification runs on the thread that built the service rather than on the timer thread.
 * showNotification looks up today's plan item and loads the matching chapter JSON from assets to
 * quote the starting verse. It then posts a notification that opens SplashActivity, with the
 * item's sequence id and today's date as extras. The scheduled task sits in a static field, so
 * rescheduling from any instance cancels the previous task.
 */
package com.welberia.ebible.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.BigTextStyle;
import android.support.v4.app.TaskStackBuilder;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.R;
import com.welberia.ebible.SplashActivity;
import com.welberia.ebible.User;
import com.welberia.ebible.database.PlanDetailsCursor;
import com.welberia.ebible.database.PlansDatabase;
import com.welberia.ebible.plans.Plan;
import com.welberia.ebible.plans.PlanDetails;
import com.welberia.ebible.scripture.data.Scripture;
import com.welberia.ebible.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service{
	/** Keys for the notification */
	public static String NOTIFICATION_ID = "NOTIFICATION_ID";
	public static String NOTIFICATION_DATE = "NOTIFICATION_DATE";
	
	/** The timer */
	private static TimerTask mTaskNotification = null;
	private Timer mTimer;
	private Plan mPlan = null;
	private int minute;
	private int hour;
	private boolean notification;
	private Handler mHandler;
	
	public NotificationService() {
		super();
		// The timer exists before any binding, so initializeTimerTask can schedule on it; the
		// handler binds to the looper of the thread that constructs the service.
		startTimer();
		mHandler = new Handler();
		minute = 0;
		hour = 0;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Without the database no plan is loaded and nothing is scheduled; null is returned, so
		// binders get no interface back and binding serves only to load the plan and start the
		// schedule.
		if(PlansDatabase.isDataBaseExist()) {
			mPlan = PlansDatabase.getInstance().getPlanById(1);
			initializeTimerTask();
		}
		return null;
	}

	private void startTimer() {
		mTimer = new Timer();
	}

	@SuppressLint("DefaultLocale")
	public void showNotification() {
        long when = System.currentTimeMillis();
        // Reached from the timer task, which is created only when mPlan is non-null; a null cursor
        // means no item for today and no notification.
        PlanDetailsCursor csr = PlansDatabase.getInstance().getDailyVersesPlanDetails(mPlan.plan_id, Utils.getRunNowString());
        if (csr != null) {
        	PlanDetails details = csr.getPlanPreview();
        	csr.close();
        	// The item's sequence id doubles as the notification id, so a later notification with
        	// the same id replaces the earlier one.
        	int messageID = details.sequence_id;
        	String hightlightVerse = null;
        	Context context = CustomApplication.getAppContext();
	        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        // Show the passage of the day.
	        String startBooks = details.start_book.replace(" ", "");
	        // Builds the asset folder name, e.g. start_book "1 John" becomes "1john".
	        startBooks = startBooks.toLowerCase();
	        int chapters = details.start_chapter;
	        int verses = details.start_verse;
	            
	        JSONObject scripture = loadScriptureJson(startBooks, chapters);
	        if (scripture != null) {
	        	Scripture mScripture = new Scripture(startBooks, chapters, scripture);
	        	hightlightVerse = mScripture.getVerseContentString(verses);
	        }
		   	// PendingIntent for calling activity
	        // The stack builder object will contain an artificial back stack for the started Activity.
	        // This ensures that navigating backward from the Activity leads out of your app to the Home screen.
	        Intent notificationIntent = new Intent(context, SplashActivity.class);
	        notificationIntent.setAction("com.welberia.intent.action.ShowNotification");
	        notificationIntent.addCategory("android.intent.category.DEFAULT");
	        String sRunNowString = Utils.getRunNowString();
	        Bundle bundle = new Bundle();
	        bundle.putInt(NOTIFICATION_ID, messageID);
	        bundle.putString(NOTIFICATION_DATE, sRunNowString);
	        notificationIntent.putExtras(bundle);
	        
	        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
	        stackBuilder.addParentStack(SplashActivity.class);
	        stackBuilder.addNextIntent(notificationIntent);
	        
	        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
	        // extras with this item's id and date.
	        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        // Build the notification
	        String notificationTitle = "Your reading plan is ready: " + details.title + " " +
	        		details.start_book + " "+ details.start_chapter +":"+ details.start_verse +" ";
	        BigTextStyle bigTextStyle = new BigTextStyle();
	        if (hightlightVerse != null) {
	        	// Keeps the appended verse to at most 100 characters: a 150-character verse
	        	// becomes its first 96 characters plus " ..." (4), giving 100, while one of
	        	// exactly 100 stays whole.
	        	if(hightlightVerse.length() > 100) {
	        		hightlightVerse = hightlightVerse.substring(0, 96);
	        		hightlightVerse += " ...";
	        	}
	        	notificationTitle += hightlightVerse;
	        }
	        bigTextStyle.bigText(notificationTitle);
	        bigTextStyle.setBigContentTitle("eBible");
	        Notification notification = new NotificationCompat.Builder(this)
	            .setAutoCancel(true)
	            .setContentIntent(pendingIntent)
	            .setSmallIcon(R.drawable.ic_app_32x32)
	            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
	            .setWhen(when)
	            .setStyle(bigTextStyle)
	            .build();
	        
	        // Sending out the notification
	        mNotificationManager.notify(messageID, notification);
		}
	}
	/**
	 * Initialize the timer task
	 */
	@SuppressLint("NewApi")
	public void initializeTimerTask() {
		// Reads the user's on/off switch and time on each call, so calling this again after the
		// settings change reschedules at the new time.
		User mUser = CustomApplication.getUser_2();
		notification = mUser.notification;
		hour = mUser.notification_hour;
		minute = mUser.notification_minute;
		if(this.mTaskNotification != null) {
			this.mTaskNotification.cancel();
			this.mTaskNotification = null;
		}
		// Schedules only for a subscribed, unfinished plan whose category is daily verse or
		// devotional; otherwise the old task stays cancelled and no reminder fires.
		if(notification && mPlan != null && mPlan.isPlanSubscribed() && mPlan.isDailyVerse()) {
			this.mTaskNotification = new TimerTask() {
				public void run() {
					NotificationService.this.mHandler.post(new Runnable() {
						public void run() {
							showNotification();
						}
					});
				}
			};
			// The next time of day the user chose, at second 0: today if it is still ahead, else
			// tomorrow.
			Date mDate = new Date(System.currentTimeMillis() / 60000 * 60000);
			mDate.setHours(hour);
			mDate.setMinutes(minute);
			// E.g. at 21:30:45 with 08:15 chosen, today's 08:15:00 is not after now, so the first
			// run is tomorrow at 08:15:00; a chosen time equal to now also moves to tomorrow.
			if (!mDate.after(new Date())) {
				mDate.setDate(mDate.getDate() + 1);
			}
			// Repeat every 24 hours; the period of one day converts to 86,400,000 ms.
			this.mTimer.schedule(mTaskNotification, mDate, TimeUnit.MILLISECONDS.convert(1,TimeUnit.DAYS));
		}
	}
	 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	/**
	 * Loads the KJV chapter JSON of the given book from the assets.
	 */
	private JSONObject loadScriptureJson(String startBooks, int chapters) {
		// Traced from showNotification, book "1john" and chapter 3 give the asset path
		// "kjv/1john/3.json".
		String folder = "kjv/";
        folder += startBooks;
        folder += "/" + chapters + ".json";
        JSONObject scripture = null;
        // Any I/O or JSON failure is printed and null is returned, so showNotification posts the
        // reference without verse text.
        try {
        	InputStream inputStream = CustomApplication.getAppContext().getResources().getAssets().open(folder);
        	// Convert the input stream to a byte array.
        	byte[] jsonData = new byte[inputStream.available()];
        	new DataInputStream(inputStream).readFully(jsonData);
        	ByteArrayOutputStream output = new ByteArrayOutputStream();
        	output.write(jsonData);
        	// Convert the byte array to JSON object.
        	scripture = new JSONObject(output.toString());
        	// Close data streams.
        	inputStream.close();
        	output.close();
        } catch (IOException e) {
        	e.printStackTrace();
        } catch (JSONException e) {
        	e.printStackTrace();
        }
        return scripture;
	}
}
