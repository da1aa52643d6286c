/*
 * Plain stand-in for the commercial document SDK (com.artifex.solib / com.artifex.sonui.editor),
 * which no registry serves: only the members this project calls, no document rendering.
 */
package com.artifex.sonui.editor;

import android.content.Context;

import java.util.Map;

/**
 * Callbacks through which the viewer reads and writes its persistent state.
 */
public interface SOPersistentStorage {
    Map<String, ?> getAllStringPreferences(Object storageObject);

    Object getStorageObject(Context context, String fileName);

    String getStringPreference(Object storageObject, String key, String defaultValue);

    void removePreference(Object storageObject, String key);

    void setStringPreference(Object storageObject, String key, String value);
}
