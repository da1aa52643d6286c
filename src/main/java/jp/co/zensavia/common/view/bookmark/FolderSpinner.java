/*
 * A button that works like a spinner for picking a folder. Clicking it builds a
 * FolderSpinnerDialog, stores the folder list, the level limit and a selection listener in the
 * dialog's arguments Bundle, and passes the dialog to an OnFolderSpinnerClickListener; the button
 * never shows the dialog itself. In onCreateDialog the dialog reads those arguments and builds a
 * FolderItemAdapter, which indents each row by its folder level and disables rows at or past the
 * limit. Choosing a row sets the button's text and tag to that FolderItem, and
 * getSelectedFolderItem reads the tag back.
 */
package jp.co.zensavia.common.view.bookmark;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.FolderItem;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;

/**
 * フォルダ選択Spinner風ボタン<br/>
 * 【使い方例】(基本はSpinnerと同じ)<br/>
 * FolderSpinner spinner = (FolderSpinner) findViewById(R.id.folder_spinner);<br/>
 * spinner.setMaxSelectableLevel(1); // 0以外なら指定可能<br/>
 * spinner.setFolderItems(folderItems); // 設定可能なフォルダをListで指定<br/>
 * spinner.setDefaultFolderItem(folderItem); // 選択初期化用（nullでも可）<br/>
 */
public class FolderSpinner extends AppCompatButton {
	/**
	 * May be null; performClick then passes an empty list to the dialog instead.
	 */
	public List<FolderItem> folderItems;
	/**
	 * Rows whose level is equal to or greater than this value are disabled in the dialog.
	 */
	public int maxSelectableLevel = MAX_FOLDER_LEVEL;
	/**
	 * Receives the newly built dialog on each click; while it is null, a click builds a dialog
	 * that nothing receives or shows.
	 */
	public OnFolderSpinnerClickListener onSpinnerClickListener = null;

	public interface OnFolderSpinnerClickListener {
		/**
		 * Spinner（ボタン）がクリックされた時に呼び出される
		 * @param dialogFragment フォルダ選択ダイアログ
		 */
		void onClickFolderSpinner(DialogFragment dialogFragment);
	}

	/**
	 * Extends Parcelable so that putListener can store an instance in the dialog's arguments
	 * Bundle.
	 */
	public interface OnFolderSelectedListener extends Parcelable {
		/**
		 * リストの項目が選択された時に呼び出される
		 * @param folderItem 選択されたフォルダ
		 */
		void onSelectedFolder(FolderItem folderItem);
	}

    public FolderSpinner(Context context) {
        super(context);
        // Each constructor applies start-aligned, vertically centred text so the button reads like
        // a spinner field.
        applyGravity();
    }
    public FolderSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyGravity();
    }
    public FolderSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyGravity();
    }

	//=====================================================================================
	public static class FolderSpinnerDialog extends DialogFragment
			implements DialogInterface.OnShowListener {
		/**
		 * Each key is prefixed with the class name, so it cannot clash with other entries in the
		 * same arguments Bundle.
		 */
		public static final String KEY_FOLDERS = FolderSpinnerDialog.class.getName() + ".folders";
		public static final String KEY_MAX_SELECTED_LEVEL = FolderSpinnerDialog.class.getName() + ".maxSelectedLevel";
		public static final String KEY_LISTENER = FolderSpinnerDialog.class.getName() + ".listener";

		/**
		 * Set in onCreateDialog and applied to the window in onShow.
		 */
		public int dialogWidth;
		/**
		 * Replaced in onCreateDialog by the argument value, or by MAX_FOLDER_LEVEL when that key
		 * is absent.
		 */
		public int maxSelectedLevel = MAX_FOLDER_LEVEL;
		/**
		 * Created in onCreateDialog, so getAdapter returns null until the dialog has been created.
		 */
		public FolderItemAdapter adapter;

		public static void setFolderItems(FolderSpinnerDialog dialog, List<FolderItem> folderItems) {
			dialog.putFolderItems(folderItems);
		}

		public static void setMaxSelectedLevel(FolderSpinnerDialog dialog, int maxSelectedLevel) {
			dialog.putMaxSelectedLevel(maxSelectedLevel);
		}

		public static void setListener(FolderSpinnerDialog dialog, OnFolderSelectedListener listener) {
			dialog.putListener(listener);
		}

		public static FolderItemAdapter getAdapter(FolderSpinnerDialog dialog) {
			return dialog.adapter;
		}

		public final void putFolderItems(List<FolderItem> folderItems) {
			// Arguments change only while no dialog is showing; a call made while it is visible
			// does nothing.
			if (getDialog() == null || !getDialog().isShowing()) {
				Bundle arguments = getArguments();
				if (arguments == null) {
					arguments = new Bundle();
				}
				// The list is copied into an ArrayList, so any List type can be passed in.
				arguments.putParcelableArrayList(KEY_FOLDERS,
						folderItems == null ? null : new ArrayList<FolderItem>(folderItems));
				setArguments(arguments);
			}
		}

		public final void putMaxSelectedLevel(int maxSelectedLevel) {
			if (getDialog() == null || !getDialog().isShowing()) {
				Bundle arguments = getArguments();
				if (arguments == null) {
					arguments = new Bundle();
				}
				arguments.putInt(KEY_MAX_SELECTED_LEVEL, maxSelectedLevel);
				setArguments(arguments);
			}
		}

		public final void putListener(OnFolderSelectedListener listener) {
			if (getDialog() == null || !getDialog().isShowing()) {
				Bundle arguments = getArguments();
				if (arguments == null) {
					arguments = new Bundle();
				}
				arguments.putParcelable(KEY_LISTENER, listener);
				setArguments(arguments);
			}
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			// The display width changes on rotation, so the width is recomputed with the same rule
			// as onCreateDialog and the row indent is refit to it. Example: a 1080 px phone gives
			// (int)(1080*0.9) = 972.
			if (getDialog() != null) {
				Window window = getDialog().getWindow();
				if (window != null) {
					int displayWidth = getResources().getDisplayMetrics().widthPixels;
					int dialogWidth;
					if (getResources().getBoolean(R.bool.isTablet)) {
						dialogWidth = (int) (displayWidth * 0.7);
					} else {
						dialogWidth = (int) (displayWidth * 0.9);
					}
					WindowManager.LayoutParams params = window.getAttributes();
					params.width = dialogWidth;
					window.setAttributes(params);
					FolderItemAdapter.refreshIndent(adapter, dialogWidth);
				}
			}
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			int displayWidth = getResources().getDisplayMetrics().widthPixels;
			if (getResources().getBoolean(R.bool.isTablet)) {
				dialogWidth = (int) (displayWidth * 0.7);
			} else {
				dialogWidth = (int) (displayWidth * 0.9);
			}
			// Stays empty only when there are no arguments at all.
			List<FolderItem> folderItems = new ArrayList<>();

			final OnFolderSelectedListener selectedListener;
			if (getArguments() != null) {
				folderItems = getArguments().getParcelableArrayList(KEY_FOLDERS);
				selectedListener = getArguments().getParcelable(KEY_LISTENER);
				maxSelectedLevel = getArguments().getInt(KEY_MAX_SELECTED_LEVEL, MAX_FOLDER_LEVEL);
			} else {
				selectedListener = null;
			}
			adapter = new FolderItemAdapter(getContext(), folderItems, dialogWidth, maxSelectedLevel);
			// A checked index of -1 means no row starts out selected. Picking a row reports its
			// item and then closes the dialog.
			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (selectedListener != null) {
						selectedListener.onSelectedFolder(adapter.getItem(which));
					}
					dismiss();
				}
			});
			Dialog dialog = builder.create();
			// The computed width is applied once the dialog is shown, through this class's onShow.
			dialog.setOnShowListener(this);
			return dialog;
		}

		@Nullable
		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			// Unless the app-wide switch turns it off, FLAG_SECURE stops the dialog's contents
			// from appearing in screenshots or on non-secure displays.
			if (!Application_SSB.DISABLE_FLAG_SECURE) {
				Dialog d = getDialog();
				if (d != null) {
					Window window = d.getWindow();
					if (window != null) {
						window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
					}
				}
			}
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public void onShow(DialogInterface dialog) {
			// The cast holds because onCreateDialog always builds an AlertDialog.
			Window window = ((AlertDialog) dialog).getWindow();
			SSBLog.d();
			if (window != null) {
				WindowManager.LayoutParams params = window.getAttributes();
				params.width = dialogWidth;
				window.setAttributes(params);
			}
		}
	}

	public static class FolderItemAdapter extends ArrayAdapter<FolderItem> {
		public final Drawable folderIcon;
		public int indent;
		public final int maxSelectableLevel;
		public int basePaddingLeft = -1;
		private FolderItemAdapter(Context context, List<FolderItem> objects,
								  int dialogWidth, int maxSelectableLevel) {
			super(context, android.R.layout.simple_spinner_dropdown_item, objects);
			this.folderIcon = ContextCompat.getDrawable(context, R.mipmap.folder);
			this.maxSelectableLevel = maxSelectableLevel;
			computeIndent(dialogWidth);
		}

		public static void refreshIndent(FolderItemAdapter adapter, int dialogWidth) {
			adapter.computeIndent(dialogWidth);
		}
		/**
		 * Finds the deepest level and adds one to get the number of levels. It shares 60% of the
		 * dialog width among them, then caps the step at the icon's width, or at 50 px when there
		 * is no icon. Example: width 972 and levels 0 to 2 give 583/3 = 194, which a 48 px icon
		 * caps to 48. An empty list gives 0 levels and an indent of 0.
		 */
		public final void computeIndent(int dialogWidth) {
			int maxLevel = -1;
			for (int i = 0; i < getCount(); i++) {
				FolderItem item = getItem(i);
				if (item != null && item.getLevel() > maxLevel) {
					maxLevel = item.getLevel();
				}
			}
			maxLevel++;
			indent = maxLevel == 0 ? 0 : (int) (dialogWidth * 0.6) / maxLevel;
			if (folderIcon != null) {
				if (indent > folderIcon.getIntrinsicWidth()) {
					indent = folderIcon.getIntrinsicWidth();
				}
			} else {
				if (indent > 50) {
					indent = 50;
				}
			}
		}

		@Override
		public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			FolderItem folderItem = getItem(position);
			if (view instanceof TextView && folderItem != null) {
				TextView textView = (TextView) view;
				textView.setText(folderItem.getTitle());

				// The layout's own left padding is captured from the first row only, because
				// setPadding below overwrites it and recycled views would otherwise add
				// indentation on every bind.
				if (basePaddingLeft == -1) {
					basePaddingLeft = textView.getPaddingLeft();
				}
				// Level 0 is already indented one step. Example: base 16, indent 48 and level 2
				// give 16 + 48*3 = 160 px.
				textView.setPadding(
						basePaddingLeft + indent * (folderItem.getLevel() + 1),
						textView.getPaddingTop(),
						textView.getPaddingRight(),
						textView.getPaddingBottom());

				// Uses the same test as isEnabled, so rows that cannot be clicked also look
				// disabled.
				if (folderItem.getLevel() < maxSelectableLevel && folderItem.isEnabled()) {
					textView.setEnabled(true);
				} else {
					textView.setEnabled(false);
				}

				if (folderIcon != null) {
					textView.setCompoundDrawablesWithIntrinsicBounds(folderIcon, null, null, null);
					// Puts a 10 px gap between the folder icon and the title.
					textView.setCompoundDrawablePadding(10);
				}
			}
			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			FolderItem item = getItem(position);
			if (item != null) {
				// With maxSelectableLevel 1, only enabled level-0 folders can be picked.
				return item.getLevel() < maxSelectableLevel && item.isEnabled();
			}
			// A null item falls back to ArrayAdapter's default answer.
			return super.isEnabled(position);
		}
	}
	//=====================================================================================

	public static final int MAX_FOLDER_LEVEL = 8;
	//=====================================================================================

	public final void applyGravity() {
		setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
	}

	public FolderItem getSelectedFolderItem() {
		// Holds the item from setDefaultFolderItem or from the last selection, and null before
		// either happens.
		return (FolderItem) getTag();
	}
//*****************************************************************************
//** Button のOverride
//*****************************************************************************
	@Override
	public boolean performClick() {
		// super.performClick returns true only when an ordinary OnClickListener handled the click;
		// the dialog is built only when none did. The method reports the click as handled in both
		// cases.
		if (!super.performClick()) {
			FolderSpinnerDialog folderSpinnerDialog = new FolderSpinnerDialog();
			FolderSpinnerDialog.setFolderItems(folderSpinnerDialog,
					folderItems == null ? new ArrayList<FolderItem>() : folderItems);
			FolderSpinnerDialog.setMaxSelectedLevel(folderSpinnerDialog, maxSelectableLevel);
			// Nothing is written to the parcel; the listener only updates this button's text and
			// tag, and ignores a null selection.
			FolderSpinnerDialog.setListener(folderSpinnerDialog, new OnFolderSelectedListener() {
				@Override
				public int describeContents() {
					return 0;
				}
				@Override
				public void writeToParcel(Parcel dest, int flags) {
				}
				@Override
				public void onSelectedFolder(FolderItem folderItem) {
					if (folderItem != null) {
						setText(folderItem.getTitle());
						setTag(folderItem);
					}
				}
			});
			// Only this listener gets the dialog, so it must show it, for example through a
			// FragmentManager.
			if (onSpinnerClickListener != null) {
				onSpinnerClickListener.onClickFolderSpinner(folderSpinnerDialog);
			}
			// Hides any soft keyboard open for this window so it does not cover the folder list.
			InputMethodManager inputManager =
					(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(
					getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return true;
	}

//*****************************************************************************
//** Spinner ライクなメソッド
//*****************************************************************************
	public void setDefaultFolderItem(@Nullable FolderItem folderItem) {
		// A null item is ignored and leaves the current text and tag as they are.
		if (folderItem != null) {
			setText(folderItem.getTitle());
			setTag(folderItem);
		}
	}
	public void setFolderItems(List<FolderItem> folderItems) {
		// Stored by reference and read on the next click, so changes apply to the next dialog
		// only.
		this.folderItems = folderItems;
	}
	public void setMaxSelectableLevel(int maxSelectableLevel) {
		// Read on the next click and handed to that dialog; a dialog already built keeps its own
		// value.
		this.maxSelectableLevel = maxSelectableLevel;
	}
	public void setOnSpinnerClickListener(OnFolderSpinnerClickListener onSpinnerClickListener) {
		this.onSpinnerClickListener = onSpinnerClickListener;
	}
}
