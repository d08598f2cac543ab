package com.syromex.vinews;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
