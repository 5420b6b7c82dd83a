package com.ralsatec.core;

/**
 * BuildInfo — build metadata (version, variant, build timestamp, etc.)
 * of the SDK core module.
 */
public final class BuildInfo {

    /**
     * Package name.
     */
    public static final String PACKAGE_NAME = "com.ralsatec.core";

    /**
     * Version name.
     */
    public static final String VERSION_NAME = "5.0.0.03";

    /**
     * Integer version code.
     */
    public static final int VERSION_CODE = 50003;

    /**
     * Build variant (release/debug).
     */
    public static final String BUILD_TYPE = "release";

    /**
     * Whether this is a debug build.
     */
    public static final boolean DEBUG_ENABLED = false;

    /**
     * Build timestamp (yyyyMMdd_HHmm format).
     */
    public static final String BUILD_TIME = "20250102_1907";
}
