package com.dorvoto;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "in.obtato.pop";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "obtato_pop";
    public static final int VERSION_CODE = 326;
    public static final String VERSION_NAME = "2.3.0";
}
