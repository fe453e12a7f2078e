package com.bridano.sdkandroid.extensions;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bridano.sdkandroid.extensions";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "stage";
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "1.4.0";
}
