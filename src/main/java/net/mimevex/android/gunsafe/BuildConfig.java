package net.mimevex.android.gunsafe;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "net.mimevex.android.gunsafe";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 159;
    public static final String VERSION_NAME = "@string/app_version";
}
