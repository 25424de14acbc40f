// Stand-in for Google Mobile Ads' PublisherAdView. No ad network is reached: the view is a
// plain grey box with the word "Ad", and loadAd reports it loaded to the AdListener, so the
// app's own banner logic runs.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends TextView {

    private AdListener mAdListener = null;
    private boolean mDestroyed = false;

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
    }

    /** The box takes the height of the first size. */
    public void setAdSizes(AdSize... adSizes) {
        if (adSizes.length > 0) {
            setMinHeight(Math.round(adSizes[0].getHeight() * getResources().getDisplayMetrics().density));
        }
    }

    /** Reports the placeholder loaded on the main thread, to the listener set by then. */
    public void loadAd(PublisherAdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        mDestroyed = true;
    }
}
