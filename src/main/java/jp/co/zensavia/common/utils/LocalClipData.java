/*
 * Holds at most one clipboard text, taken either as a plain string or from ClipData.
 */
package jp.co.zensavia.common.utils;

import android.content.ClipData;

public class LocalClipData {

    /**
     * Null means no usable text; getClipData and getClipText both return this field.
     */
    public String clipText;

    public LocalClipData() {
        this.clipText = null;
    }

    public LocalClipData(String clipText) {
        this.clipText = clipText;
    }

    public String getClipData() {
        return clipText;
    }

    public void setClipText(String clipText) {
        this.clipText = clipText;
    }

    public void setClipText(ClipData clipData) {
        this.clipText = null;
        // The field is cleared first, so a clip with zero or several items, or one item without
        // text, leaves it null.
        if (clipData.getItemCount() != 1) {
            return;
        }
        ClipData.Item clip = clipData.getItemAt(0);
        CharSequence text = clip.getText();
        if (text == null) {
            return;
        }
        this.clipText = text.toString();
    }

    /**
     * Returns the same value as getClipData.
     */
    public String getClipText() {
        return  this.clipText;
    }
}
