package com.peldetia.ffdog;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
