/*
 * Holds the launcher permission names the app uses as string constants. They are nested under
 * permission, in the same shape as the platform's Manifest class, so code refers to them as
 * Manifest.permission.NAME.
 */
package com.hd.kangaroo.thememarket;

/**
 * 所有用到的Permission列表
 */
public final class Manifest {
    public static final class permission {
        public static final String INSTALL_SHORTCUT = "com.android.launcher.permission.INSTALL_SHORTCUT";
        public static final String PRELOAD_WORKSPACE = "com.android.launcher.permission.PRELOAD_WORKSPACE";
        public static final String READ_SETTINGS = "com.android.launcher.permission.READ_SETTINGS";
        public static final String UNINSTALL_SHORTCUT = "com.android.launcher.permission.UNINSTALL_SHORTCUT";
        public static final String WRITE_SETTINGS = "com.android.launcher.permission.WRITE_SETTINGS";
    }
}
