/*
 * Coordinates reading-plan syncing through one process-wide engine. Background tasks and callers
 * post numbered messages to one static Handler, whose handleMessage starts the next step and
 * passes progress to the registered list and details listeners. A sync begins with message 107. It
 * marks the sync as running, then pushes pending offline subscriptions and after them pending
 * offline readings to the background thread pool. When neither has work left, message 108 ends the
 * sync, posts 100 to download the plan list and stops the background downloading service.
 * Synchronized flags and two counters record the running work, and the time of the last list
 * update decides, within a 12-hour window, whether an update is due.
 */
package com.welberia.ebible.plans;

import android.os.Handler;
import android.os.Message;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.database.PlansDatabase;
import com.welberia.ebible.usertasks.BackgroundMultiThreadPool;
import com.welberia.ebible.usertasks.ReadingPlanListDownloadingTask;
import com.welberia.ebible.usertasks.SyncOfflineReadings;
import com.welberia.ebible.usertasks.SyncOfflineSubscriptions;
import com.welberia.ebible.usertasks.TaskResults;
import com.welberia.ebible.usertasks.TaskRunnable;
import com.welberia.ebible.utils.FileData;

import java.util.Calendar;
import java.util.Date;

/**
 * Extends FileData, whose storage is named by FILE_NAME in the constructor and seeded by
 * initParameters with the sentinel date.
 */
public class PlanSyncEngine extends FileData {
  /**
   * Callbacks for the plan-list screen; the handler calls them on the thread that owns mHandler,
   * and skips each call while mPlanListListener is null.
   */
  public interface PlanListDownloadingListener {
    void onDownloadingStarted();

    void onDownloadingFinished(boolean fResult);

    void onSubscribeClicked(Plan plan, boolean fSubscribe, String error);

    void onMessage(String string);

    void onSyncStarted();

    void onSyncFinished();
  }
  //-----------------------------------------------------------

  public interface PlanDetailsDownloadingListener {
    /**
     * Callbacks for a single plan's details; the plan may be null in onDownloadingStarted and
     * onSubscribeClicked when the id in the message is not found in PlansDatabase.
     */
    void onDownloadingStarted(Plan plan);

    void onDownloadingFinished(Plan plan, boolean fResult);

    void onSubscribeClicked(Plan plan, boolean fSubscribe, String error);

    void onMessage(String string);
  }
  // -----------------------------------------------------

  private static class ReadingPlanDownloadRunnable extends TaskRunnable {
    @Override
    public void run() {
      // Runs when ReadingPlanListDownloadingTask completes and expects its result to be a Boolean,
      // turning it into message 101 so that list completion is handled on the handler's thread.
      TaskResults<?> result = getTaskResult();
      
      Boolean bResult = (Boolean) result.getResult();
      // the result is passed in arg1, where the handler reads it
      getHandler().obtainMessage(101, bResult ? 1 : 0, 0).
           sendToTarget();
    }
  }
  //----------------------------------------------------
  
  public static String ID_LAST_UPDATE = "LAST_UPDATE";
  public static String FILE_NAME = "RPOE";
  
  /**
   * Created lazily by getInstance; a Handler built without arguments binds to the Looper of the
   * thread making that first call, so all message handling below runs on that thread.
   */
  private static volatile Handler mHandler = null;

  private static volatile PlanSyncEngine instance = null;
  
  private Plan mPlan = null;
  /**
   * Counts general tasks; while it is above zero, checkReadingPlanUpdate returns false and
   * startUpdating does not start a list download.
   */
  public int mWorkingTaskCount = 0;
  /**
   * Counts offline sync tasks; while it is above zero, neither sync step submits a new task and
   * message 108 does not end the sync.
   */
  public int mActiveSyncTaskCount = 0;
  /**
   * Sentinel meaning the list was never updated; initParameters stores it, and
   * checkReadingPlanUpdate treats a stored value equal to it as due for an update.
   */
  private Date mDefaultDate = new Date(1980, 1, 1);

  /**
   * Equals 43,200,000 ms, kept as a double to match the double difference computed in
   * checkReadingPlanUpdate.
   */
  private final double mMinUpdatePeriodInMs = 12 * 60 * 60 * 1000d; // 12 hours
  
  /**
   * One-shot flag set by runNextUpdateWithoutChecking; the next checkReadingPlanUpdate call made
   * with no active task consumes and clears it.
   */
  private boolean mUpdateRoughly = false;
  
  /**
   * True from an accepted message 107 until a 108 that finds no active sync task.
   */
  private boolean mSynch = false;
  /**
   * Cleared by message 101; startUpdating will not download while it is set.
   */
  private boolean mDownloadList = false;
  private PlanConstants.ScreenMode screenMode = PlanConstants.ScreenMode.SCREEN_NONE;

  public PlanListDownloadingListener mPlanListListener = null;
  public PlanDetailsDownloadingListener mPlanDetailsLlistListener = null;
  
  //----------------------------------------------------------

  private PlanSyncEngine() {
    super(FILE_NAME);
  }

  //----------------------------------------------------------

  public static PlanSyncEngine getInstance() {
    // Double-checked locking on the volatile fields means only one engine and one handler get
    // created, even when several threads make the first call.
    if (instance == null) {
      synchronized (PlanSyncEngine.class) {
        if (instance == null) {
          instance = new PlanSyncEngine();
        }
      }
    }

    if (mHandler == null) {
      synchronized (PlanSyncEngine.class) {
      if (mHandler == null) {
      mHandler = new Handler(){
           @Override
           public void handleMessage(Message msg) {
             boolean fRes;
             Plan plan;
                          
             switch(msg.what) {
               // startUpdating may queue 101 at once when its conditions fail, so the listener can
               // see onDownloadingStarted followed by onDownloadingFinished(false).
               case 100: // update the plan list
                 PlanSyncEngine.startUpdating();
                 
                 if (getInstance().mPlanListListener != null) {
                   getInstance().mPlanListListener.onDownloadingStarted();
                 }
                 
                 break;
                 
               case 101: // plan list downloading finished
                 // Clears the list-download flag whether or not the download succeeded; a 101
                 // posted without arguments has arg1 0 and reports false.
                 getInstance().stopListDownloading();
                 
                 if (getInstance().mPlanListListener != null) {
                   getInstance().mPlanListListener.onDownloadingFinished(msg.arg1 == 1 ? true : false);
                 }
                 
                 break;
                 
               case 102: // plan details downloading started
                 // arg1 carries the plan id; the started text is sent only when the plan is found,
                 // but onDownloadingStarted is called even with a null plan.
                 plan = PlansDatabase.getInstance().getPlanById(msg.arg1);
                 if (getInstance().mPlanDetailsLlistListener != null && plan != null) {
                   getInstance().mPlanDetailsLlistListener.onMessage("Started --- Downloading details for plan " + plan.title);
                 }
                 if (getInstance().mPlanDetailsLlistListener != null) {
                   getInstance().mPlanDetailsLlistListener.onDownloadingStarted(plan);
                 }
                 
                 break;
               
               case 103: // plan details downloading finished
                 // arg1 is the plan id and arg2 the outcome, 1 for success; if the id is unknown,
                 // nothing is stored and no listener is told.
                 plan = PlansDatabase.getInstance().getPlanById(msg.arg1);
                                  
                 fRes = (msg.arg2 == 1 ? true : false);
                 
                 // if the plan is not downloaded and we already got its information, we set the proper flag
                 if (plan != null) {
                   if (fRes) {
                     plan.setDownloaded();
                   } else {
                     plan.cleanDownloaded();
                   }
                   // keep the result to the database
                   PlansDatabase.getInstance().updatePlan(plan);
                 }
                                  
                 if (getInstance().mPlanDetailsLlistListener != null && plan != null) {
                   getInstance().mPlanDetailsLlistListener.onDownloadingFinished(plan, msg.arg2 == 1 ? true : false);
                 }
                 if (getInstance().mPlanDetailsLlistListener != null && plan != null) {
                   getInstance().mPlanDetailsLlistListener.onMessage("Finished --- Downloading details for plan " + plan.title);
                 }
                 
                 break;
                 
               case 104: // subscribing finished
                 // arg1 is the plan id, arg2 is 1 on success and obj holds an error string; both
                 // listeners get the same values, and the plan may be null.
                 plan = PlansDatabase.getInstance().getPlanById(msg.arg1);
                 String strError = (String)msg.obj;
                                                 
                 fRes = (msg.arg2 == 1 ? true : false);
                 
                 if (getInstance().mPlanListListener != null) {
                   getInstance().mPlanListListener.onSubscribeClicked(plan, fRes, strError);
                 } 
                 if (getInstance().mPlanDetailsLlistListener != null) {
                   getInstance().mPlanDetailsLlistListener.onSubscribeClicked(plan, msg.arg2 == 1 ? true : false, (String)msg.obj);
                 } 
                 
                 // if a part of the tasks running then we shouldn't start another one again 
                 if (getInstance().isSyncRunning()) {
                   // When no sync task is left active, the sync moves on to pending offline
                   // readings, and syncronizeOfflineReadings in turn posts 108 if none are
                   // pending.
                   if (!getInstance().isAnyActiveSyncTask()) {
                     getInstance().syncronizeOfflineReadings();
                   }
                 }
                 
                 break;

               case 107: // sync started
                 // A second 107 during a running sync only reports a message, so the two sync
                 // steps are not started twice.
                 if (getInstance().isSyncRunning()) {
                   if (getInstance().mPlanListListener != null) {
                     getInstance().mPlanListListener.onMessage("The plan list synchronization already in process");
                   }
                   
                   break;
                 }
                 
                 if (getInstance().mPlanListListener != null) {
                   getInstance().mPlanListListener.onMessage("The plan list synchronization started");
                 }
               
                 // The flag is set before the first step so that messages 104 and 108, which check
                 // isSyncRunning, treat later messages as part of this sync.
                 getInstance().startSync();
               
                 getInstance().syncronizeOfflineSubscriptions();
                 if (getInstance().mPlanListListener != null) {
                   getInstance().mPlanListListener.onSyncStarted();
                 }
                                  
                 break;
               
               case 108: // sync finished
                 // Both checks must pass, so an extra 108 while a sync task is still active, or
                 // after the sync has already stopped, is ignored.
                 if (!getInstance().isAnyActiveSyncTask() && getInstance().isSyncRunning()) {
                   // we come to this point when the tasks have been already finished
                   
                   getInstance().stopSync();
                   
                   if (getInstance().mPlanListListener != null) {
                     getInstance().mPlanListListener.onMessage("The plan list synchronization finished");
                   }

                   // sync of the tasks is finished we can request for the list of subscribed plans
                   PlanSyncEngine.getHandler().obtainMessage(100).sendToTarget();
                   
                   if (getInstance().mPlanListListener != null) {
                     getInstance().mPlanListListener.onSyncFinished();
                   }
                   
                   // we have done our task the process may be stopped
                   CustomApplication.stopBackgroundDownloadingService();
                 }
                 break;
               
               case 110: // message to show
                 // obj must hold a String here, and the text goes only to the list listener.
                 strError = (String)msg.obj;
                 if (getInstance().mPlanListListener != null) {
                   getInstance().mPlanListListener.onMessage(strError);
                 }
                 
                 break;

               case 112: // pending items exist
                 if (getInstance().isSyncRunning()) {
                   if (!getInstance().isAnyActiveSyncTask()) {
                   }
                 }

                 break;

               default:
                 break;
             }
             
             super.handleMessage(msg);
           }
          };
      }
      }
    }
    
    return instance;
  }

  // -----------------------------------

  @Override
  protected void initParameters() {
    set(ID_LAST_UPDATE, mDefaultDate);
  }
  
  // -----------------------------------------------
  
  public void setDateOfTheLastUpdateNow() {
    set(ID_LAST_UPDATE, new Date(Calendar.getInstance().getTimeInMillis()));
    // Saving right after setting makes the new timestamp the one checkReadingPlanUpdate reads,
    // which restarts the 12-hour window.
    savePreferences();
  }

  /**
   * Makes the next due check return true once, without looking at the stored date.
   */
  public synchronized void runNextUpdateWithoutChecking() {
    this.mUpdateRoughly = true;
  }
  
  public synchronized boolean isSyncRunning() {
    return mSynch;    
  }
  
  public synchronized void startSync() {
    mSynch = true;
  }
  
  public synchronized void stopSync() {
    mSynch = false;
  }
  
  public synchronized boolean isListDownloadRunning() {
    return mDownloadList;    
  }
  
  public synchronized void startListDownloading() {
    mDownloadList = true;
  }
  
  public synchronized void stopListDownloading() {
    mDownloadList = false;
  }
  
  /**
   * Returns false while any general task is active, whatever the flag or date. Otherwise it
   * returns true if forced, if never updated, or if more than 12 hours have passed. Example: a
   * last update 13 hours ago gives 46,800,000 ms, which is above 43,200,000, so true; 11 hours
   * gives 39,600,000, so false.
   */
  public boolean checkReadingPlanUpdate() {
     boolean fUpdate = false;
    // wait until all tasks are finished and then run the update
     if (!isAnyActiveTask()) {

      if (this.mUpdateRoughly) {
        this.mUpdateRoughly = false;

        fUpdate = true;
      } else {
        Date dateLastUpdate = getDate(ID_LAST_UPDATE);
        // A missing value is treated like the sentinel, so an empty store also triggers an update.
        if (dateLastUpdate == null) {
          dateLastUpdate =  mDefaultDate;
        }

        // if default then we didnt update yet the data so let's update
        if (dateLastUpdate.equals(mDefaultDate)) {
          fUpdate = true;
        } else {
          fUpdate = false;

          Calendar dl = Calendar.getInstance();
          dl.setTime(dateLastUpdate);

          Calendar now = Calendar.getInstance();
          // if more than the minimum update period has passed then run the update
          double diffInMs = (double)now.getTimeInMillis() - (double)dl.getTimeInMillis();
          if (diffInMs > this.mMinUpdatePeriodInMs) {
           fUpdate = true;
          }
        }
      }
    }

    return fUpdate;
  }
  
  public PlanConstants.ScreenMode getScreenMode() {
    return screenMode;
  }

  public void setScreenMode(PlanConstants.ScreenMode screenMode) {
    this.screenMode = screenMode;
  }

  // ----------------------------------------------
  
  public Plan getPlan() {
    return mPlan;
  }
  
  public synchronized void setPlan(Plan plan) {
     mPlan = plan;
  }
  
  /**
   * Replaces both listeners together; passing null for either stops the handler from calling that
   * side.
   */
  public synchronized void registerOwnerCallback(PlanListDownloadingListener planListListener, PlanDetailsDownloadingListener planDetailsLlistListener) {
    mPlanListListener = planListListener;
    mPlanDetailsLlistListener = planDetailsLlistListener;
   }

  public synchronized void removeListeners() {
    registerOwnerCallback(null, null);
  }
  
  // -------------------------------------------
  
  public synchronized void increaseTaskCount() {
    // Callers pair each increase with one decrease; isAnyActiveTask only tests whether the count
    // is above zero.
    ++mWorkingTaskCount;
  }
  
  public synchronized void decreaseTaskCount() {
    --mWorkingTaskCount;
  }
  
  public synchronized int getTaskCount() {
    return mWorkingTaskCount;
  }
  
  public synchronized boolean isAnyActiveTask() {
    return mWorkingTaskCount > 0;
  }
  
  /**
   * The two sync steps and messages 104 and 108 read this count to decide whether to start or
   * finish sync work.
   */
  public synchronized void increaseSyncTaskCount() {
    ++mActiveSyncTaskCount;
  }
  
  public synchronized void decreaseSyncTaskCount() {
    --mActiveSyncTaskCount;
  }
  
  public synchronized boolean isAnyActiveSyncTask() {
    return mActiveSyncTaskCount > 0;
  }
  
  /**
   * Null until getInstance has run once, so any caller that posts to it needs the engine created
   * first.
   */
  public static Handler getHandler() {
    return mHandler;
  }
  
  public synchronized void stopServiceIfBackgroundTasksAreFinished() {
  }

  public void syncronizeOfflineSubscriptions() {
    // Starts the subscriptions step only when PlansDatabase reports pending subscriptions and no
    // sync task is active; otherwise it goes straight to the readings step, so a sync with nothing
    // pending ends with a queued 108.
    if (PlansDatabase.getInstance().isAnyPendingSubscription() && !PlanSyncEngine.getInstance().isAnyActiveSyncTask()) {
      SyncOfflineSubscriptions dataTask = new SyncOfflineSubscriptions(new SyncSubscriptionsFinishedTask(), 1000);
      BackgroundMultiThreadPool threadPool = CustomApplication.getBackgroundMultiThreadPool();
      threadPool.submitTask( dataTask);
    } else {
      syncronizeOfflineReadings();
    }
  }
  
  public void syncronizeOfflineReadings() {
    // Uses the same gate for readings; when nothing is pending or a sync task is still active, 108
    // is posted, which ends the sync only if no sync task is active when it is handled.
    if (PlansDatabase.getInstance().isAnyPendingReading() && !PlanSyncEngine.getInstance().isAnyActiveSyncTask()) {
      SyncOfflineReadings dataTask = new SyncOfflineReadings(new SyncReadingsFinishedTask(), 1000);
      BackgroundMultiThreadPool threadPool = CustomApplication.getBackgroundMultiThreadPool();
      threadPool.submitTask( dataTask);
    } else {
      PlanSyncEngine.getHandler().obtainMessage(108).sendToTarget();
    }

  }
  
  // -----------------------------------------

  // Callback that will run when the offline subscriptions sync task is finished.
  private class SyncSubscriptionsFinishedTask implements Runnable {
    @Override
    public void run() {
    }
  }

  // Callback that will run when the offline readings sync task is finished.
  private class SyncReadingsFinishedTask implements Runnable {
    @Override
    public void run() {
    }
  }


  
  // -----------------------------------------------
  
   // -----------------------------------------------

  private static void startUpdating() {
    // run update if the NETWORK is available only
    if (CustomApplication.isNetworkAvailable() && !PlanSyncEngine.getInstance().isAnyActiveTask() && !getInstance().isAnyActiveSyncTask()  && !PlanSyncEngine.getInstance().isSyncRunning() &&
        CustomApplication.getUser_2().isLoggedIn() && !PlanSyncEngine.getInstance().isListDownloadRunning() && !PlansDatabase.getInstance().isAnyPendingTask()) {
      // Reached only when all conditions hold: network available, no general or sync task, no sync
      // running, a logged-in user, no list download flagged and nothing pending in PlansDatabase;
      // the task's runnable then posts 101.
      ReadingPlanListDownloadingTask dataTask = new ReadingPlanListDownloadingTask(  new ReadingPlanDownloadRunnable());

      BackgroundMultiThreadPool threadPool = CustomApplication.getBackgroundMultiThreadPool();
      threadPool.submitTask(  dataTask);
    } else {
      // When any condition fails, 101 is posted with arg1 0, so the list listener still gets
      // onDownloadingFinished(false) and the download flag is cleared.
      getHandler().obtainMessage(101).sendToTarget();
    }
  }
}
