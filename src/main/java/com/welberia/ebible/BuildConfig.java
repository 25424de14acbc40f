package com.welberia.ebible;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
