/*
 * Plain stand-in for the commercial document SDK (com.artifex.solib / com.artifex.sonui.editor),
 * which no registry serves: only the members this project calls, no document rendering.
 */
package com.artifex.solib;

/**
 * Holds the ConfigOptions the viewer reads when it opens a document. The instance is kept, so
 * setters called on it after setConfigOptions still apply.
 */
public class SODKLib {
    private static ConfigOptions mConfigOptions = new ConfigOptions();

    public static void setConfigOptions(ConfigOptions options) {
        mConfigOptions = options;
    }

    public static ConfigOptions getConfigOptions() {
        return mConfigOptions;
    }
}
