package jp.co.zensavia.quickaction.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * One row of a QuickAction popup. The id becomes the row view's id; titles and icons given as
 * resource ids are resolved through the context at once.
 */
public class ActionItem {
    public final Context context;
    public final int id;
    public String title = null;
    public String url = null;
    public Drawable icon = null;
    public int rightIconId = 0;
    public Object tag = null;
    public View.OnClickListener listener = null;
    public View.OnLongClickListener longClickListener = null;
    public boolean enabled = true;
    public boolean iconStateError = false;

    public ActionItem(Context context, int id) {
        this.context = context;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTitle(int titleResId) {
        this.title = context.getString(titleResId);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A non-empty URL makes QuickAction show the item as a history row.
     */
    public String getUrl() {
        return url;
    }

    public void setIcon(int iconResId) {
        this.icon = ContextCompat.getDrawable(context, iconResId);
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * Drawable shown at the right end of the title (0 for none).
     */
    public void setRightDrawableResID(int resId) {
        this.rightIconId = resId;
    }

    public int getRightIconId() {
        return rightIconId;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    public View.OnLongClickListener getLongClickListener() {
        return longClickListener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setIconStateError(boolean error) {
        this.iconStateError = error;
    }

    public boolean isIconStateError() {
        return iconStateError;
    }
}
