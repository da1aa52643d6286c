package jp.co.zensavia.securebrowserpro.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A downloaded document opens in the viewer read-only, as DocViewer.show starts it. */
@RunWith(RobolectricTestRunner.class)
public class DocViewerTest {

    @Test
    public void showOpensTheDocumentInTheReadOnlySecureViewer() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        File doc = new File(caller.getFilesDir(), "report.pdf");
        FileOutputStream out = new FileOutputStream(doc);
        out.write("%PDF-1.4".getBytes("US-ASCII"));
        out.close();

        DocViewer.show(caller, doc);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(29, started.requestCode);
        Intent intent = started.intent;
        assertEquals(Activity_DocViewer.class.getName(), intent.getComponent().getClassName());

        Activity_DocViewer viewer = Robolectric.buildActivity(Activity_DocViewer.class, intent).setup().get();
        assertFalse(viewer.isFinishing());
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        TextView page = (TextView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("report.pdf\nPage 1", page.getText().toString());
        // copying out, editing, sharing and printing are switched off by DocViewer's config options
        assertFalse(page.isTextSelectable());
        com.artifex.solib.ConfigOptions options = com.artifex.solib.SODKLib.getConfigOptions();
        assertFalse(options.isEditingEnabled() || options.isShareEnabled() || options.isPrintingEnabled());
    }
}
