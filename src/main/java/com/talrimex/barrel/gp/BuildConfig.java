package com.talrimex.barrel.gp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.talrimex.barrel.gp";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 3185;
    public static final String VERSION_NAME = "1.250.732";
}
