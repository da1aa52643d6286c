/*
 * A dialog fragment that edits the name, server and port of the access point behind a
 * ConnectionEditPreference. onCreate picks the starting values, and onBindDialogView puts them
 * into the fields and watches them. onShow then takes over the OK button so that a duplicate name
 * shows a warning instead of closing the dialog. OK stays enabled only while all three fields hold
 * non-blank text, and a port outside 1 to 65535 is replaced by 45443. When the user accepts, the
 * fields are copied into an AccessPoint, passed to the change listener, and then given to the
 * preference.
 */
package jp.co.zensavia.common.view.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import java.util.Locale;
import java.util.regex.Pattern;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.securebrowserpro.R;

public class ConnectionEditPreferenceDialogFragmentCompat
		extends PreferenceDialogFragmentCompat
		implements DialogInterface.OnShowListener, TextWatcher {

	public final ConnectionEditPreference getConnectionPreference() {
		return (ConnectionEditPreference) getPreference();
	}

	public static ConnectionEditPreferenceDialogFragmentCompat newInstance(String key) {
		final ConnectionEditPreferenceDialogFragmentCompat fragment = new ConnectionEditPreferenceDialogFragmentCompat();
		final Bundle b = new Bundle(1);
		b.putString(ARG_KEY, key);
		fragment.setArguments(b);
		return fragment;
	}

	/**
	 * The edit fields are set in onBindDialogView, but okButton is set only in onShow, which is
	 * why the watchers check it for null.
	 */
	public EditText nameEdit;
	public EditText serverEdit;
	public EditText portEdit;
	public Button okButton;
	/**
	 * Starting text for the fields. It is set in onCreate and written out again in
	 * onSaveInstanceState.
	 */
	public CharSequence nameValue;
	public CharSequence serverValue;
	public CharSequence portValue;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);

		nameEdit = (EditText)view.findViewById(R.id.connectedName);
		// Throwing here, with the missing id in the message, makes a wrong dialog layout fail at
		// once.
		if (nameEdit == null) {
			throw new IllegalStateException("Dialog view must contain an"
					+ " EditText with id @id/connectedName");
		}
		nameEdit.setText(nameValue);
		nameEdit.addTextChangedListener(this);
		nameEdit.selectAll();

		serverEdit = (EditText)view.findViewById(R.id.server);
		if (serverEdit == null) {
			throw new IllegalStateException("Dialog view must contain an"
					+ " EditText with id @id/server");
		}
		serverEdit.setText(serverValue);
		serverEdit.addTextChangedListener(this);

		portEdit = (EditText)view.findViewById(R.id.port);
		if (portEdit == null) {
			throw new IllegalStateException("Dialog view must contain an"
					+ " EditText with id @id/port");
		}
		// The port field gets its own watcher, which repeats the OK-button check and adds the
		// range check.
		portEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// NONE
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// NONE
			}
			@Override
			public void afterTextChanged(Editable s) {
				final boolean enabled = !isFieldEmpty(nameEdit)
						&& !isFieldEmpty(serverEdit)
						&& !isFieldEmpty(portEdit);
				if (okButton != null) {
					okButton.setEnabled(enabled);
				}
				// For example, "70000" matches one to five digits, parses to 70000, which is above
				// 65535, and the field is reset to "45443"; "0" is reset the same way. Text that
				// is not one to five digits is left unchanged. The reset itself fires this watcher
				// again, but 45443 is in range, so it stops there.
				final Pattern portReg = Pattern.compile("^\\d{1,5}$");
				if (portReg.matcher(s.toString()).matches()) {
					int port = Integer.parseInt(s.toString());
					// Out-of-range ports are reset to the default port
					if (port <= 0 || port > 65535) {
						portEdit.setText(String.format(Locale.getDefault(), "%d", 45443));
						portEdit.requestFocus();
						portEdit.selectAll();
					}
				}
			}
		});
		// The text is set after the watcher is added, so the starting port goes through the same
		// range check.
		portEdit.setText(portValue);
	}

	public final boolean isFieldEmpty(EditText et) {
		// Null or whitespace-only text counts as empty.
		return 	et.getText() == null
				|| et.getText().toString().trim().isEmpty();
	}

	@Override
	public boolean needInputMethod() {
		// Asks the base dialog to bring up the soft keyboard for the text fields.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On first creation the values come from the stored access point. With no stored access
		// point, name and server start null and the port starts at 45443. After recreation they
		// come from the bundle keys written in onSaveInstanceState.
		if (savedInstanceState == null) {
			final ConnectionEditPreference preference = getConnectionPreference();
			final AccessPoint info = preference.getConnectionInfo();
			if (info != null) {
				nameValue = info.getName();
				serverValue = info.getData().getServer();
				portValue = Integer.toString(info.getData().getPort());
			} else {
				portValue = Integer.toString(45443);
			}
		} else {
			nameValue = savedInstanceState.getCharSequence(
					"ConnectionEditPreferenceDialogFragment.name");
			serverValue = savedInstanceState.getCharSequence(
					"ConnectionEditPreferenceDialogFragment.server");
			portValue = savedInstanceState.getCharSequence(
					"ConnectionEditPreferenceDialogFragment.port");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog d = super.onCreateDialog(savedInstanceState);
		// The listener is needed because the positive button exists only once the dialog is shown.
		d.setOnShowListener(this);
		return d;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharSequence(
				"ConnectionEditPreferenceDialogFragment.name",
				nameValue);
		outState.putCharSequence(
				"ConnectionEditPreferenceDialogFragment.server",
				serverValue);
		outState.putCharSequence(
				"ConnectionEditPreferenceDialogFragment.port",
				portValue);
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// The name is kept as typed, while the server is trimmed.
			final String name = nameEdit.getText().toString();
			final String server = serverEdit.getText().toString().trim();
			final int port = Integer.parseInt(portEdit.getText().toString());
			final ConnectionEditPreference preference = getConnectionPreference();
			AccessPoint info = preference.getConnectionInfo();
			// With no stored access point a new one is built from the fields; otherwise the stored
			// one is edited in place.
			if (info == null) {
				info = new AccessPoint(getContext(), name, server, port);
			} else {
				info.setName(name);
				info.getData().setServer(server);
				info.getData().setPort(port);
			}
			// The listener can refuse the change, and the preference is updated only when it
			// returns true.
			if (preference.callChangeListener(info)) {
				preference.setConnectionInfo(info);
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// NONE
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// NONE
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Shared by the name and server fields, so typing in any field re-evaluates the OK button.
		final boolean enabled = !isFieldEmpty(nameEdit)
				&& !isFieldEmpty(serverEdit)
				&& !isFieldEmpty(portEdit);
		if (okButton != null) {
			okButton.setEnabled(enabled);
		}
	}

	//-----------------------------------------------------------------------
	// implements OnShowListener
	//-----------------------------------------------------------------------
	@Override
	public void onShow(DialogInterface dialog) {
		okButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		if (okButton != null) {
			// Uses the starting values, not the field text. OK is disabled when any of them is
			// null or empty and otherwise left as it is.
			if (nameValue == null || nameValue.length() == 0) {
				okButton.setEnabled(false);
			} else if (serverValue == null || serverValue.length() == 0) {
				okButton.setEnabled(false);
			} else if (portValue == null || portValue.length() == 0) {
				okButton.setEnabled(false);
			}
		}
		// Replacing the click handler stops the dialog from closing on its own, so a duplicate
		// name can keep it open. On success it dismisses the dialog and calls onDialogClosed(true)
		// itself.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String uid = null;
				final AccessPointSharedPreferences pref;
				pref = new AccessPointSharedPreferences(getContext());
				AccessPoint info = getConnectionPreference().getConnectionInfo();
				if (info != null) {
					// uid stays null when no access point is stored yet.
					uid = info.getUId();
				}
				if (pref.nameExists(nameEdit.getText().toString(), uid)) {
					CommonDialogFragment.newOkDialogInstance(R.string.msg_connectName_exists)
							.show(getFragmentManager(), "warning");
					nameEdit.requestFocus();
					nameEdit.selectAll();
					final InputMethodManager imm = (InputMethodManager) getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.showSoftInput(
								nameEdit,
								InputMethodManager.SHOW_FORCED);
					}
				} else {
					getDialog().dismiss();
					onDialogClosed(true);
				}
			}
		});
	}
}
