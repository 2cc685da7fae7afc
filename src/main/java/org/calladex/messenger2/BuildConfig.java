package org.calladex.messenger2;

public final class BuildConfig {
    public static final String APPLICATION_ID = "org.calladex.messenger2";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "5.14.17";
    public static final int VERSION_CODE = 1823;
}
