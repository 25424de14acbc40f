/*
 * Background thread with its own Looper that loads images by id, using a file named after the
 * image in the app's files directory as a cache. After start(), run() creates the Handler and sets
 * run_; queueImageLoad posts a task only while running and only if that id is not already pending.
 * Each task uses the cached file or downloads it, decodes it, and reports the bitmap, or null on
 * failure, to the ImageLoadListener on this loader thread, then frees the id. stopThread clears
 * run_ and posts a quit to the loop; the flags and the id set are written under the object's lock.
 */
package com.welberia.ebible;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welberia.ebible.utils.Utils;

import java.io.File;
import java.util.HashSet;

public class ImageLoader extends Thread {
    private static final String TAG = ImageLoader.class.getSimpleName();
    private Handler handler;
    /**
     * True only from looper set-up in run() until stopThread; queued tasks and new requests both
     * check it.
     */
    private boolean run_ = false;
    /**
     * Lets a stopThread call made before run() reaches its set-up stop the loop from ever
     * starting.
     */
    private boolean stopRequested_ = false;

    public static interface ImageLoadListener {
        public void handleImageLoaded(int imageId, Bitmap bitmap);
    }
    ImageLoadListener mListener = null;

    /**
     * Ids with a task queued or running; an id leaves the set in loadingComplete, which allows the
     * same id to be requested again.
     */
    HashSet<Integer> imageIds = null;

    public ImageLoader() {
        imageIds = new HashSet<Integer>();
    }

    public void setImageLoadListener(ImageLoadListener listener) {
        mListener = listener;
    }

    public void run() {
        try {
            Looper.prepare();
            synchronized (this) {
                // If stopThread already ran, no Handler is created and run() returns, so the
                // thread ends without entering the loop.
                if (stopRequested_) return;
                handler = new Handler();
                run_ = true;
            }
            // Blocks here, running posted tasks one at a time, until the loop is quit.
            Looper.loop();
        } catch (Throwable t) {
            Log.e(TAG, "ImageLoader halted due to a error: ", t);
        }
    }

    public synchronized void stopThread() {
        run_ = false;
        stopRequested_ = true;
        // Before run() has created the Handler there is no loop to quit; stopRequested_ makes
        // run() exit instead.
        if (handler == null) return;
        handler.post(new Runnable() {
            public void run() {
                Utils.LOGD(TAG, "DownloadThread loop quitting by request");
                // Runs on the loader thread, so myLooper() is this thread's own loop.
                Looper.myLooper().quit();
            }
        });
    }

    private boolean isImageLoaded(String imageName) {
        File dir = CustomApplication.getAppContext().getFilesDir();
        File imgPath = new File(dir, imageName);
        return imgPath.exists();
    }

    /**
     * Builds the same cache path as isImageLoaded and also creates the files directory if needed,
     * so a download can write straight to the returned path.
     */
    public String getImagePath(String imageName) {
        File dir = CustomApplication.getAppContext().getFilesDir();
        File imgPath = new File(dir, imageName);
        dir.mkdirs();
        return imgPath.getAbsolutePath();
    }

    private class ImageLoaderRunnable implements Runnable {
        String imageUrl = null;
        String imageName = null;
        int imageId;

        public ImageLoaderRunnable(int imageId, String imageUrl, String imageName) {
            this.imageUrl = imageUrl;
            this.imageName = imageName;
            this.imageId = imageId;
        }

        public void run() {
            // A task that reaches the front of the queue after stopThread does no work and gives
            // no listener callback.
            if (run_) {
                boolean loadImage = false;
                if (ImageLoader.this.isImageLoaded(imageName)) {
                    loadImage = true;
                }
                else {
                    // The download writes to the cache path, so a later request for the same name
                    // is served from the file.
                    if (Utils.downloadBitmap(imageUrl, ImageLoader.this.getImagePath(imageName)))
                        loadImage = true;
                }

                if (loadImage) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 3;
                    // decodeFile returns null for a file it cannot decode, and that null is passed
                    // on to the listener.
                    Bitmap bitmap = BitmapFactory.decodeFile(ImageLoader.this.getImagePath(imageName));
                    ImageLoader.this.loadingComplete(imageId, bitmap);
                } else {
                    ImageLoader.this.loadingComplete(imageId, null);
                }
            } else {
                Utils.LOGD(TAG, "ImageLoader thread ignore scheduled task");
            }
        }
    }

    /**
     * A request made before the loop is ready, after stopThread, or for an id still pending is
     * dropped without any callback.
     */
    public synchronized void queueImageLoad(int imageId, String imageUrl, String imageName) {
        if (!imageIds.contains(imageId)) {
            if (run_) {
                imageIds.add(imageId);
                Runnable loader = new ImageLoaderRunnable(imageId, imageUrl, imageName);
                handler.post(loader);
            }
        }
    }

    /**
     * Holds the object's lock while the listener runs on the loader thread, so queueImageLoad on
     * another thread waits until the callback returns.
     */
    private synchronized void loadingComplete(int imageId, Bitmap image) {
        imageIds.remove(imageId);
        if (mListener != null) {
            mListener.handleImageLoaded(imageId, image);
        }
    }
}
