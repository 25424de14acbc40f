/*
 * Bound, in-process service that wraps a CustomAudioControl and reports playback progress. Clients
 * get the instance through LocalBinder and call resetAudioPlayer with an audio location before
 * start, pause, seekTo, rewind or forward; all of these synchronize on the service. Start commands
 * with an "ACTION" int extra let outside code pause playback and later resume it, and
 * phoneCallaState records whether the current pause came from that path. A background thread polls
 * the controller about every 300 ms and passes a 0–100 percentage to the registered listener until
 * playback reaches its end or the thread is stopped.
 */
package com.welberia.ebible;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.welberia.ebible.utils.Utils;

public class AudioPlayerService extends Service {
    
    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        AudioPlayerService getService() {
            // Return this instance so clients can call public methods
            return AudioPlayerService.this;
        }
    }
    protected final String TAG = getClass().getSimpleName();
    /**
     * phoneCallaState values: 0 means an ACTION_PAUSE command paused playback, and -1 means no
     * such pause is pending.
     */
    private static final int STATE_PAUSED_BECAUSE_OF_PHONECALL = 0;
    private static final int STATE_EMPTY = -1;
    /**
     * Values of the "ACTION" extra read in onStartCommand; a missing extra defaults to
     * ACTION_NONE.
     */
    public static final int ACTION_NONE = -1;
    public static final int ACTION_START = 0;
    public static final int ACTION_PAUSE = 1;
    private int phoneCallaState = STATE_EMPTY;
    
    private ProgressUpdateThread thread;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int action = intent.getIntExtra("ACTION", ACTION_NONE);
            switch (action) {
                case ACTION_NONE:
                    break;
    
                case ACTION_START:
                    // Resumes only a pause made by this command path, so playback the user paused
                    // is left alone.
                    if (phoneCallaState == STATE_PAUSED_BECAUSE_OF_PHONECALL) {
                        phoneCallaState = STATE_EMPTY;
                        start();
                    }
                    break;
    
                case ACTION_PAUSE:
                    // The flag is set only when something was actually playing, so a later
                    // ACTION_START does not start a player that was already idle.
                    if (isPlaying()) {
                        phoneCallaState = STATE_PAUSED_BECAUSE_OF_PHONECALL;
                        pause();
                    }
                    break;
                    
            }
        }
    
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Set by resetAudioPlayer; the playback methods, seekTo and the progress thread dereference it
     * directly, so they need a prior reset.
     */
    private CustomAudioControl controller;

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    /**
     * Read by the progress thread on each poll without locking.
     */
    onProgressUpdateListener mListener = null;

    public interface onProgressUpdateListener {
        public abstract void onUpdateProgress(int progress);
    }

    public void setOnPlayerStateObserver(CustomAudioControl.onPlayerStateObserver listener) {
        // Forwards to the current controller, so call it after resetAudioPlayer; a later reset
        // builds a new controller and does not carry this observer over.
        controller.setOnPlayerStateObserver(listener);
    }

    public void setOnProgressUpdateListener(onProgressUpdateListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        stopUpdatingProgress();
        super.onDestroy();
    }
    
    public synchronized void resetAudioPlayer(String audioLocation) {
        // Each call builds a fresh controller for the given location.
        controller = new CustomAudioControl(audioLocation);
    }

    public synchronized void start() {
        controller.start();
    }

    public synchronized void pause() {
        controller.pause();
    }
    
    public synchronized void rewind() {
        controller.rewind();
    }
    
    public synchronized void forward() {
        controller.forward();
    }

    /**
     * position is a percentage of the duration, and the target is capped at the buffered
     * percentage. With a 200000 ms duration and 50% buffered, position 30 seeks to 60000, while
     * position 80 is capped at 100000.
     */
    public synchronized void seekTo(int position) {
        int curentBuffer = controller.getBufferPercentage();
        // A buffer percentage of 0 or below means nothing is buffered, so no seek takes place.
        if (curentBuffer != 0) {
            if (curentBuffer > 0) {
                float positionFloat = (float)position / 100;
                float bufferingPositionFlost = (float)curentBuffer / 100;
                
                // Never seek past the buffered part
                if (controller.getDuration() * bufferingPositionFlost > controller.getDuration() * positionFloat)
                    controller.seekTo((int)(controller.getDuration() * positionFloat));
                else
                    controller.seekTo((int)(controller.getDuration() * bufferingPositionFlost));
                
            }
        }
    }

    public synchronized boolean isPlaying() {
        // The null check lets onStartCommand query the state before any controller exists.
        return (controller != null)? controller.isPlaying() : false;
    }

    public synchronized void release() {
        if (controller != null)
            controller.release();
    }
    
    public void stopUpdatingProgress() {
        if (thread != null && thread.isAlive()) {
            Utils.LOGD(TAG, "stopping progress update" + thread);
            // The flag ends the loop and the interrupt cuts short the 300 ms sleep; the interrupt
            // alone would be caught and the loop would go on.
            thread.update = false;
            thread.interrupt();
        }
    }
    
    public void startUpdatingProgress() {
        // At most one progress thread runs; a finished thread is replaced by a new one.
        if (thread == null || !thread.isAlive()) {
            thread = new ProgressUpdateThread();
            Utils.LOGD(TAG, "starting progress update" + thread);
            thread.start();
        }
    }

    class ProgressUpdateThread extends Thread {
        public boolean update = true;
        public void run() {

            while (update) {
                try {
                    if (mListener != null && update) {
                        // Example: position 45000 of a 180000 duration gives 0.25, which is
                        // reported as 25.
                        float f = (float)controller.getCurrentPosition() / controller.getDuration();
                        mListener.onUpdateProgress((int)(f * 100));
                        // Reaching the end stops polling, so startUpdatingProgress must be called
                        // again for later playback.
                        if (f >= 1) {
                            Utils.LOGD(TAG, "stopping progress update");
                            update = false;
                        }
                    }
                    sleep(300);
                } catch (InterruptedException e) {
                    // After an interrupt, the loop checks update again; stopUpdatingProgress has
                    // already cleared it.
                    App.logError(TAG, null, e);
                }

                
            }

        }

    }
}
