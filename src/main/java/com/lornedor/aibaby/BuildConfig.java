package com.lornedor.aibaby;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
