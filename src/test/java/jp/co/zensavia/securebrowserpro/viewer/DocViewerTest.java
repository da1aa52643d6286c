/*
 * Checks that DocViewer.show starts Activity_DocViewer for a result with request code 29, using a
 * small file that begins with a PDF header. It then builds the viewer from that same intent and
 * checks that it stays open and that its window carries FLAG_SECURE.
 */
package jp.co.zensavia.securebrowserpro.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A downloaded document opens in the secure viewer, as DocViewer.show starts it. */
@RunWith(RobolectricTestRunner.class)
public class DocViewerTest {

    @Test
    public void showOpensTheDocumentInTheSecureViewer() throws Exception {
        // A plain activity stands as the caller, so that the intent it started can be read back
        // from its shadow.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        File doc = new File(caller.getFilesDir(), "report.pdf");
        FileOutputStream out = new FileOutputStream(doc);
        out.write("%PDF-1.4".getBytes("US-ASCII"));
        out.close();

        DocViewer.show(caller, doc);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // The request code the caller will get back in onActivityResult.
        assertEquals(29, started.requestCode);
        Intent intent = started.intent;
        assertEquals(Activity_DocViewer.class.getName(), intent.getComponent().getClassName());

        // The viewer built from the intent show() made must not finish on its own, so the document
        // was accepted.
        Activity_DocViewer viewer = Robolectric.buildActivity(Activity_DocViewer.class, intent).setup().get();
        assertFalse(viewer.isFinishing());
        // FLAG_SECURE keeps the window's content out of screenshots and out of nonsecure displays.
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }
}
