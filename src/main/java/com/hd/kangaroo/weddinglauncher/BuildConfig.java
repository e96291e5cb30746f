package com.hd.kangaroo.weddinglauncher;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
