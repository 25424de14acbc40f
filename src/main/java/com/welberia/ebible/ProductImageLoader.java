package com.welberia.ebible;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welberia.ebible.utils.Utils;

/**
 * Loader thread
 */
public class ProductImageLoader extends Thread {
	
    /**
     * Background Looper thread that fetches product images and decodes them. Tasks queued before
     * run() sets run_ are dropped.
     */
    private static final String TAG = ProductImageLoader.class.getSimpleName();
    
    /** Handler used to post tasks to this thread */
    private Handler mOutHandler;

    /** Listener that will be trigger once an image is ready  */    
    ImageLoadListener mListener = null;

    /**
     * Run method invoked when getting ready to start the thread
     */
    public void run() {
        // Prepares this thread's Looper and Handler. Looper.loop() blocks until stopThread posts a
        // quit.
        try {
            // Prepare to handle messages
            Looper.prepare();
            synchronized (this) {
                if (stopRequested_) return;
                // Initialize  this thread's android.os.Handler to receive messages.
                mOutHandler = new Handler();
                // Set the run flag to true
                run_ = true;
            }
            // Main download thread's message processing loop.
            Looper.loop();
            
        } catch (Throwable t) {
            Log.e(TAG, "ImageLoader halted due to a error: ", t);
        }
    }

    /**
     * Set the image load  listener.
     * 
     * @param listener
     */
    public void setImageLoadListener(ImageLoadListener listener) {
    	mListener = listener;
    }
    
    /**
     * Stop the thread from running / processing any message
     */
    public synchronized void stopThread() {
        // Set the run flag to false.
        run_ = false;
        stopRequested_ = true;
        if (mOutHandler == null) return;

        // Stop the loop of this thread
        mOutHandler.post(new Runnable() {
            public void run() {
            	Utils.LOGD(TAG, "DownloadThread loop quitting by request");
                // Exit the Thread's message processing loop.
            	Looper.myLooper().quit();
            }
        });
    }
        
    public synchronized void queueImageLoad(Product prod) {
    	// Requests made while not running are silently ignored.
    	if (run_ == true) {
			// Dispatch a runnable to the handler which will be run on the destination
			// thread. 
			mOutHandler.post(new ImageLoaderRunnable(prod));
    	}
    }
        
    /** status of the current worker thread */
    private boolean run_ = false;

    /** set once stopThread has been called */
    private boolean stopRequested_ = false;
    
    /** Runnable which will be posted into the other thread using a mOutHandler */
    private class ImageLoaderRunnable implements Runnable {
        
    	Product prod = null; // product whose image is going to be loaded
    	
        /**
         * Constructor
         * 
         * @param prod product whose image is going to be loaded
         */
        public ImageLoaderRunnable(Product prod) {

            this.prod = prod;
        }

		@Override
		public void run() {
			
            //In case the thread has been already stopped dont process further  requests
            if (run_ == true) {
                boolean done = false;
            	// A cached file is reused. Otherwise it is downloaded to the cache path first.
            	if (prod.isImageExist()) { // no need to download anything
            		done = true;
            	} else { // we have to download an image
       		    	Utils.LOGD(TAG, "DownloadThread started to download image");
            		String url = getProductPhotoURL(prod);
            		done = Utils.downloadBitmap(url, prod.getProductImagePath());
            		if (done) Utils.LOGD(TAG, "DownloadThread image downloaded successfully");
            	}

            	if ( done ) {
	                BitmapFactory.Options lOptions = new BitmapFactory.Options();
                    // Shrinks each dimension while decoding. The decoder may round 3 down to a
                    // power of two, so a 600x600 file may become 300x300.
                    lOptions.inSampleSize = 3;
	                Bitmap lBitmap = BitmapFactory.decodeFile(prod.getProductImagePath(), lOptions);
	                
	                // decodeFile can return null, and that null is passed to the listener.
	                loadingComplete(prod, lBitmap);
            	}
            } else {
            	Utils.LOGD(TAG, "ImageLoader thread ignore scheduled task");
            }
		}
    }
    
    /** Callback invoked once an image has been loaded */
    public interface ImageLoadListener {
        
        /**
         * Method called when image is loaded
         * Be careful of not doing a long processing...
         * 
         * @param prod product whose image was loaded
         * @param image loaded image
         */
        void handleImageLoaded(Product prod,   Bitmap image);
    }

    
    /**
     * The image has been loaded
     * @param prod product whose image was loaded
     * @param aImage loaded image
     */
    private void loadingComplete(Product prod, Bitmap aImage) {
    	// The callback runs on the loader thread, not the UI thread.
    	if (mListener != null) mListener.handleImageLoaded(prod, aImage);    	
    }
    
	private String getProductPhotoURL(Product prod){

		String url = "https://" + App.getServer() + "/products/" + prod.mID + "/photo/";
		
		return url;
	}
}
