/*
 * Plain stand-in for the commercial document SDK (com.artifex.solib / com.artifex.sonui.editor),
 * which no registry serves: only the members this project calls, no document rendering.
 */
package com.artifex.sonui.editor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.artifex.solib.ConfigOptions;
import com.artifex.solib.SODKLib;

import java.io.File;

/**
 * Viewer activity: opens the file:// Uri of its intent at the page given by the START_PAGE extra
 * and shows the document's name and that page as text (nothing is rendered). The text can be
 * selected (copied out) only when SODKLib's ConfigOptions allow the external clipboard out.
 */
public class NUIActivity extends AppCompatActivity {
    public static final String START_PAGE = "START_PAGE";

    private TextView mDocumentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConfigOptions options = SODKLib.getConfigOptions();
        Intent intent = getIntent();
        Uri uri = intent.getData();
        int page = intent.getIntExtra(START_PAGE, 1);

        mDocumentView = new TextView(this);
        mDocumentView.setGravity(Gravity.CENTER);
        mDocumentView.setTextIsSelectable(options.isExtClipboardOutEnabled());
        if (uri != null && "file".equals(uri.getScheme()) && new File(uri.getPath()).isFile()) {
            mDocumentView.setText(uri.getLastPathSegment() + "\nPage " + page);
        } else {
            mDocumentView.setText("Cannot open the document: " + uri);
        }
        setContentView(mDocumentView);
    }
}
