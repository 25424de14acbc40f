// Stand-in for Google Mobile Ads' AdSize: a banner's height in dp.
package com.google.android.gms.ads;

public final class AdSize {

    /** 320 x 50 dp. */
    public static final AdSize BANNER = new AdSize(50);
    /** 468 x 60 dp. */
    public static final AdSize FULL_BANNER = new AdSize(60);

    private final int mHeight;

    private AdSize(int height) {
        mHeight = height;
    }

    public int getHeight() {
        return mHeight;
    }
}
