/*
 * Builds a menu row from an icon, a title and a progress spinner created in code, and fills the
 * title and icon from styled XML attributes. The enabled and error flags are passed down to both
 * children. The error flag also adds the custom error state to this layout's own drawable state.
 * While progress is shown, the spinner takes the icon's place. The enabled, error and progress
 * flags survive recreation through SavedState, which writes and reads them in a fixed field order.
 */
package jp.co.zensavia.common.view.browser;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import jp.co.zensavia.common.view.ErrorStateAppCompatImageView;
import jp.co.zensavia.common.view.ErrorStateAppCompatTextView;
import jp.co.zensavia.securebrowserpro.R;

public class SsbMenuItemView extends RelativeLayout {

    /**
     * Extra drawable state merged into this view's state while error is true, so drawables can
     * style themselves through state_error.
     */
    public static final int ERROR_STATE_DRAWABLE_STATE[] = { R.attr.state_error };

    public ErrorStateAppCompatTextView titleView;
    public ErrorStateAppCompatImageView iconView;
    public ProgressBar progressBar;
    /**
     * Mirrors the flag last given to setError and is read by onCreateDrawableState; change it
     * through setError so the drawable state is refreshed.
     */
    public boolean error = false;

    public SsbMenuItemView(Context context) {
        super(context);
        initViews(context, null);
    }

    public SsbMenuItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public SsbMenuItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    public boolean isError() {
        return error;
    }

    /**
     * True exactly when the spinner is VISIBLE; hiding it leaves it INVISIBLE, never GONE.
     */
    public boolean isShownProgressBar() {
        return progressBar.getVisibility() == VISIBLE;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one more slot than callers need so mergeDrawableStates has room for
        // state_error; the slot is reserved even when no error is set.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (error) {
            mergeDrawableStates(drawableState, ERROR_STATE_DRAWABLE_STATE);
        }
        return drawableState;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // The cast expects the object built by onSaveInstanceState. The parent's state is restored
        // first, then the three flags are replayed through the public setters so the children and
        // the drawable state match again.
        final SavedState s = (SavedState) state;
        super.onRestoreInstanceState(s.getSuperState());

        setEnabled(s.getEnabled());
        setError(s.getError());
        showProgress(s.getShowingProgress());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState state = new SavedState(superState);
        state.setEnabled(isEnabled());
        state.setError(error);
        state.setShowingProgress(progressBar.getVisibility() == View.VISIBLE);
        return state;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the flag to the title and icon so their own enabled styling follows this row.
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        iconView.setEnabled(enabled);
    }

    public void setError(boolean error) {
        this.error = error;
        titleView.setError(error);
        iconView.setError(error);
        // Recomputes the drawable state, which calls onCreateDrawableState and so adds or drops
        // state_error.
        refreshDrawableState();
    }

    public void showProgress(boolean doShow) {
        // Returns early when the spinner is already in the requested state, so repeated calls
        // leave both children's visibility alone.
        if (doShow && progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        if (!doShow && progressBar.getVisibility() == View.INVISIBLE) {
            return;
        }

        // The spinner only switches between VISIBLE and INVISIBLE, so it keeps its measured size
        // and the title anchored right of it stays in place. The icon is GONE meanwhile, so the
        // spinner shows in its slot. For example, showProgress(true) from the initial state gives
        // spinner VISIBLE and icon GONE.
        progressBar.setVisibility(doShow ? View.VISIBLE : View.INVISIBLE);
        iconView.setVisibility(doShow ? View.GONE : View.VISIBLE);
    }

    /**
     * Final because every constructor calls it. It builds the three children with fixed ids that
     * the layout rules below refer to, so those ids must stay distinct.
     */
    public final void initViews(Context context, @Nullable AttributeSet attrs) {
        titleView = new ErrorStateAppCompatTextView(context);
        titleView.setId(R.id.menuItem_title);
        RelativeLayout.LayoutParams l1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        l1.addRule(ALIGN_RIGHT);
        // Lays the title out to the right of the spinner; the start and end rules repeat this for
        // layout direction on API 17 and above.
        l1.addRule(RIGHT_OF, R.id.menuItem_progress);
        if (Build.VERSION.SDK_INT >= 17) {
            l1.addRule(ALIGN_END);
            l1.addRule(END_OF, R.id.menuItem_progress);
        }
        l1.addRule(CENTER_VERTICAL);
        titleView.setLayoutParams(l1);

        iconView = new ErrorStateAppCompatImageView(context);
        iconView.setId(R.id.menuItem_icon);
        RelativeLayout.LayoutParams l2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        l2.addRule(CENTER_VERTICAL);
        // The icon hugs the parent's left (start) edge. The spinner has no rules of its own, so it
        // sits at the top left over the same area.
        l2.addRule(LEFT_OF, R.id.menuItem_title);
        l2.addRule(ALIGN_PARENT_LEFT);
        if (Build.VERSION.SDK_INT >= 17) {
            l2.addRule(ALIGN_PARENT_START);
        }
        iconView.setLayoutParams(l2);

        progressBar = new ProgressBar(context);
        progressBar.setId(R.id.menuItem_progress);
        RelativeLayout.LayoutParams l3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressBar.setLayoutParams(l3);
        // Starts hidden but INVISIBLE rather than GONE, so it keeps the space the title is
        // anchored to.
        progressBar.setVisibility(INVISIBLE);

        if (attrs != null) {
            TypedArray customAttrs = context.obtainStyledAttributes(attrs, R.styleable.SsbMenuItemView);
            if (customAttrs != null) {
                // Visits only the attributes actually set in XML, so unset ones keep the
                // children's defaults.
                for(int i=0; i<customAttrs.getIndexCount(); i++) {
                    int index = customAttrs.getIndex(i);
                    // indices within R.styleable.SsbMenuItemView
                    switch (index) {
                        case 0: // text size
                            // The dimension is converted to pixels and applied as raw px; 15 is
                            // the fallback pixel value passed to the lookup.
                            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, customAttrs.getDimensionPixelSize(index, 15));
                            break;
                        case 1: { // text color
                            ColorStateList textColor = customAttrs.getColorStateList(index);
                            // A missing color state list falls back to plain black.
                            if (textColor != null) {
                                titleView.setTextColor(textColor);
                            } else {
                                titleView.setTextColor(Color.BLACK);
                            }
                            break;
                        }
                        case 2: // icon
                            iconView.setImageDrawable(customAttrs.getDrawable(index));
                            break;
                        case 3: // text
                            titleView.setText(customAttrs.getText(index));
                            break;
                    }
                }
                // Releases the typed array once all attributes have been copied.
                customAttrs.recycle();
            }
        }

        // The order of addView sets drawing order, so the spinner is drawn last, on top of the
        // icon area.
        addView(iconView);
        addView(titleView);
        addView(progressBar);
    }

    /**
     * Parcelable holder for the three flags on top of the parent's saved state. The Parcel
     * constructor must read values in the same order writeToParcel writes them: enabled, error,
     * showingProgress.
     */
    public static class SavedState extends BaseSavedState {
        public boolean enabled;
        public boolean error;
        public boolean showingProgress;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            // readValue returns a boxed Boolean, which the cast unboxes.
            enabled = (boolean) in.readValue(getClass().getClassLoader());
            error = (boolean) in.readValue(getClass().getClassLoader());
            showingProgress = (boolean) in.readValue(getClass().getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(enabled);
            out.writeValue(error);
            out.writeValue(showingProgress);
        }

        /**
         * The platform uses this to rebuild SavedState from a Parcel when view state is restored.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private boolean getEnabled() {
            return enabled;
        }

        private void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        private boolean getError() {
            return error;
        }

        private void setError(boolean error) {
            this.error = error;
        }

        private boolean getShowingProgress() {
            return showingProgress;
        }

        private void setShowingProgress(boolean showingProgress) {
            this.showingProgress = showingProgress;
        }
    }
}
