/*
 * Prepares the viewer library and opens the viewer. One method registers a fresh ConfigOptions
 * with every editing, export, sharing, clipboard, insertion, printing, link and change-tracking
 * feature switched off. Another installs, once per process, persistent-storage callbacks backed by
 * app-private SharedPreferences. The third starts Activity_DocViewer for a file and waits for its
 * result. Activity_DocViewer calls the first two from its onCreate before the base activity is
 * built.
 */
package jp.co.zensavia.securebrowserpro.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.artifex.solib.ConfigOptions;
import com.artifex.solib.SODKLib;
import com.artifex.sonui.editor.SOPersistentStorage;
import com.artifex.sonui.editor.Utilities;

import java.io.File;
import java.util.Map;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.securebrowserpro.SSBConst;

public class DocViewer {
    /**
     * Static, so once set it stays true for the life of the process and later calls skip
     * registration.
     */
    public static boolean persistentStorageSet = false;
    public static void addIntentFeatures()
    {
        ConfigOptions cfgOpts = new ConfigOptions();
        SODKLib.setConfigOptions(cfgOpts);
        // Every flag below is false, so the viewer opens documents without editing, saving,
        // sharing, external clipboard, inserting, printing or launching links.
        boolean editing = false;
        boolean saving = false;
        boolean openin = false;
        boolean openinpdf = false;
        boolean share = false;
        boolean clipin = false;
        boolean clipout = false;
        boolean imageinsert = false;
        boolean photoinsert = false;
        boolean printing = false;
        boolean launchurl = false;
        boolean docauth = false;
        boolean trackchanges = false;
        cfgOpts.setEditingEnabled(editing);
        cfgOpts.setSaveAsEnabled(saving);
        cfgOpts.setSaveAsPdfEnabled(false);
        cfgOpts.setOpenInEnabled(openin);
        cfgOpts.setOpenPdfInEnabled(openinpdf);
        cfgOpts.setShareEnabled(share);
        cfgOpts.setExtClipboardInEnabled(clipin);
        cfgOpts.setExtClipboardOutEnabled(clipout);
        cfgOpts.setImageInsertEnabled(imageinsert);
        cfgOpts.setPhotoInsertEnabled(photoinsert);
        cfgOpts.setPrintingEnabled(printing);
        cfgOpts.setLaunchUrlEnabled(launchurl);
        cfgOpts.setDocAuthEntryEnabled(docauth);
        cfgOpts.setTrackChangesFeatureEnabled(trackchanges);
        cfgOpts.setUsePersistentFileState(false);
    }

    public static void setupApplicationSpecifics() {

        // Check for first run and do any setup
        if (!persistentStorageSet) {
            // Setup callbacks for reading and writing persistent file state
            SOPersistentStorage pstorage = new SOPersistentStorage() {
                public Map<String, ?> getAllStringPreferences(Object aStorageObj)
                {
                    SSBLog.d();
                    // aStorageObj is the object getStorageObject returned, so this cast holds as
                    // long as the library passes that same object back.
                    SharedPreferences prefs = (SharedPreferences)aStorageObj;
                    Map<String, ?> retVal = prefs.getAll();
                    return retVal;
                }
                public Object getStorageObject(Context aContext, String aFileName)
                {
                    // With no context, null is returned rather than throwing, and no preferences
                    // file is opened.
                    if (aContext == null)
                        return null;

                    SSBLog.d(aFileName);
                    // Each distinct aFileName gets its own preferences file, private to this app,
                    // and the same name returns the same store.
                    return aContext.getSharedPreferences(aFileName, Context.MODE_PRIVATE);
                }
                public String getStringPreference(Object aStorageObj, String aKey, String aDefValue)
                {
                    SharedPreferences prefs = (SharedPreferences)aStorageObj;
                    String retVal = prefs.getString(aKey, aDefValue);
                    SSBLog.d("Key '%s', DefaultValue '%s', Value '%s'", aKey, aDefValue, retVal);
                    return retVal;
                }
                public void removePreference(Object aStorageObj, String aKey)
                {
                    SSBLog.d("Key '%s'", aKey);
                    SharedPreferences prefs = (SharedPreferences)aStorageObj;
                    // apply() updates the in-memory store at once and writes to disk
                    // asynchronously, so a crash right after may lose the removal.
                    prefs.edit().remove(aKey).apply();
                }
                public void setStringPreference(Object aStorageObj, String aKey, String aValue)
                {
                    SSBLog.d("Key '%s', Value '%s'", aKey, aValue);
                    SharedPreferences prefs = (SharedPreferences)aStorageObj;
                    prefs.edit().putString(aKey, aValue).apply();
                }
            };

            Utilities.setPersistentStorage(pstorage);
            // The flag is set only after registration, so the flag is not set if
            // setPersistentStorage throws, and the next call tries again.
            persistentStorageSet = true;
        }
    }

    public static void show(Activity aActivity, File aFile) {
        // Only directories are rejected; a path that does not exist is not a directory, so it is
        // still passed to the viewer.
        if (aFile.isDirectory()) {
            Toast.makeText(aActivity, "Cannot show it file.", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(aFile));
            intent.setClass(aActivity, Activity_DocViewer.class);
            // The viewer is told to start on page 1.
            intent.putExtra("START_PAGE", 1);
            // The result comes back to aActivity under SSBConst.REQUEST_CONDT_DOC_VIEWER, carrying
            // the code Activity_DocViewer set on forced logout or on its own request 23.
            aActivity.startActivityForResult(intent, SSBConst.REQUEST_CONDT_DOC_VIEWER);
        }
    }
}
