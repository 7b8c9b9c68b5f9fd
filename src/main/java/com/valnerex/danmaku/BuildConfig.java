package com.valnerex.danmaku;

/**
 * Build-time constants for the Danmaku APK.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.valnerex.danmaku";
    public static final int    VERSION_CODE   = 1793240640;
    public static final String VERSION_NAME   = "20261029.102400";
    public static final String BUILD_TYPE     = "debug";
    public static final String BUILD_TIME     = "2026-10-29 10:25:01 CST";
    public static final String GIRAFFE_ENV    = "prd";
    public static final boolean DEBUG         = Boolean.parseBoolean("true");
}
