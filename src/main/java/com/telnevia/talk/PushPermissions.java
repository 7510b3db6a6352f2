package com.telnevia.talk;

public final class PushPermissions {

    /**
     * Permission name used by the Getui push service for this package.
     */
    public static final class GetuiPermission {

        /**
         * This is the fixed prefix followed by PACKAGE_NAME, so changing the package name changes
         * this permission string.
         */
        public static final String PERMISSION_GETUI = "getui.permission.GetuiService." + AppConfig.PACKAGE_NAME;
    }
}
