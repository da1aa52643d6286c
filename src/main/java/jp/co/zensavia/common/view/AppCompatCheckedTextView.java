/*
 * Checked text view that saves and restores its checked state, and its text, across instance-state
 * saves. onSaveInstanceState wraps the parent state in a SavedState that also carries the flag;
 * onRestoreInstanceState unwraps it and applies the flag again.
 */
package jp.co.zensavia.common.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

/**
 * CheckBoxの状態を保持するクラス
 */
public class AppCompatCheckedTextView extends androidx.appcompat.widget.AppCompatCheckedTextView {

  public AppCompatCheckedTextView(Context context) {
    super(context);
  }

  public AppCompatCheckedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AppCompatCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // Assumes the state came from onSaveInstanceState here; a Parcelable of another type makes
    // this cast throw.
    final AppCompatCheckedTextView.SavedState savedState = (AppCompatCheckedTextView.SavedState) state;
    super.onRestoreInstanceState(savedState.getSuperState());
    setChecked(savedState.checked);
    requestLayout();
  }

  @Override
  public Parcelable onSaveInstanceState() {
    // Makes the TextView include its text in the parent state as well.
    setFreezesText(true);

    Parcelable superState = super.onSaveInstanceState();
    SavedState ss = new SavedState(superState);
    ss.checked = isChecked();
    return ss;
  }

  public static class SavedState extends View.BaseSavedState {

    public boolean checked;

    public SavedState(Parcelable superState) {
      super(superState);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      // Written as a boxed Boolean; the Parcel constructor must read it back in the same position
      // after the parent state.
      out.writeValue(checked);
    }

    public static final Parcelable.Creator<AppCompatCheckedTextView.SavedState> CREATOR
            = new Parcelable.Creator<AppCompatCheckedTextView.SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };

    public SavedState(Parcel in) {
      super(in);
      // readValue gives a Boolean, which is unboxed into the field.
      checked = (Boolean) in.readValue(boolean.class.getClassLoader());
    }
  }

}
