/*
 * Holds fixed build constants: the package identifier, build type, version code and name, a debug
 * switch off, and an empty flavor.
 */
package com.telnevia.talk;

public final class AppConfig {

    public static final String PACKAGE_NAME = "com.dashe.tallkk";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 61;

    public static final String VERSION_NAME = "4.6.2";

    public static final boolean DEBUG_MODE = false;
    public static final String FLAVOR = "";
}
