/*
 * Plain stand-in for the commercial document SDK (com.artifex.solib / com.artifex.sonui.editor),
 * which no registry serves: only the members this project calls, no document rendering.
 */
package com.artifex.sonui.editor;

/**
 * Holds the application's persistent-storage callbacks.
 */
public class Utilities {
    private static SOPersistentStorage mPersistentStorage = null;

    public static void setPersistentStorage(SOPersistentStorage storage) {
        mPersistentStorage = storage;
    }
}
