package com.lorrolor.keianna;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
