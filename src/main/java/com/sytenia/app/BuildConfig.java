package com.sytenia.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.sytenia.app";
    public static final String BUILD_TYPE = "release";
    public static final String API_HOST = "api.mailbox.example";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.1.10";
}
