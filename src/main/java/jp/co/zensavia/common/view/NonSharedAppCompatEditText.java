/*
 * Removes sharing from the text selection menu in two places: startActionMode strips the share
 * item and every item that carries an Intent once the menu exists, and onTextContextMenuItem
 * refuses the share id if it is still triggered.
 */
package jp.co.zensavia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * EditText whose text is not handed to other apps: the text selection menu offers no "Share" and
 * no other app's text actions. Copy and paste stay.
 */
public class NonSharedAppCompatEditText extends AppCompatEditText {

    public NonSharedAppCompatEditText(Context context) {
        super(context);
    }

    public NonSharedAppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonSharedAppCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        ActionMode mode = super.startActionMode(callback, type);
        // A null mode means no selection menu was started, so there is nothing to edit.
        if (mode != null) {
            removeSharingItems(mode.getMenu());
        }
        return mode;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.shareText) {
            // False reports the share action as not handled, and super never runs it.
            return false;
        }
        return super.onTextContextMenuItem(id);
    }

    private static void removeSharingItems(Menu menu) {
        // Ids are collected first and removed after the loop, since removing by index while
        // looping would shift the later items and skip one.
        List<Integer> removeIds = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Null items are skipped; items without an Intent, other than share, stay.
            if (item != null && (item.getItemId() == android.R.id.shareText || item.getIntent() != null)) {
                removeIds.add(item.getItemId());
            }
        }
        for (int removeId : removeIds) {
            menu.removeItem(removeId);
        }
    }
}
