/*
 * An androidx DialogPreference standing for one saved access point, identified only by
 * connectionUid, and edited through a dialog fragment. The access point itself is looked up in,
 * and written to, AccessPointSharedPreferences on demand rather than held here. While the uid is
 * empty, dependent preferences are disabled. setup marks the preference non-persistent, so the uid
 * survives recreation through SavedState.
 */
package jp.co.zensavia.common.view.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.securebrowserpro.R;

public class ConnectionEditPreference extends DialogPreference {

	/**
	 * Created in setup, so it is non-null once any constructor has finished.
	 */
	public AccessPointSharedPreferences accessPointPreferences;
	/**
	 * Null until setConnectionUid or a state restore sets it; getConnectionInfo looks up the
	 * access point by this value.
	 */
	public String connectionUid = null;

	//-----------------------------------------------------------------------
	// Constructors
	//-----------------------------------------------------------------------
	public ConnectionEditPreference(Context context) {
		super(context);
		setup();
	}

	public ConnectionEditPreference(Context context, int titleResId, int dialogTitleResId) {
		this(context);
		setTitle(titleResId);
		setDialogTitle(dialogTitleResId);
	}

	public ConnectionEditPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public ConnectionEditPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setup();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ConnectionEditPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setup();
	}

	//-----------------------------------------------------------------------
	// Public Methods
	//-----------------------------------------------------------------------
	public AccessPoint getConnectionInfo() {
		return accessPointPreferences.findAccessPoint(connectionUid);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean shouldDisableDependents() {
		// Dependents are disabled when no uid is set or when the superclass asks for it.
		return (TextUtils.isEmpty(connectionUid) || super.shouldDisableDependents());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// setup calls setPersistent(false), so unless that is changed later this branch is skipped
		// and the uid is saved.
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}
		final SavedState myState = new SavedState(superState);
		myState.uid = connectionUid;
		return myState;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// An exact class match rather than instanceof, so any other state type, including a
		// subclass, goes to the superclass unchanged.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		final SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		connectionUid = myState.uid;
	}

	public void setConnectionInfo(AccessPoint info) {
		// The dependents' state is read before and after the save, and dependents are notified
		// only when it differs. A null info returns without saving or notifying.
		final boolean wasBlocking = shouldDisableDependents();
		if (info == null) {
			return;
		}
		saveAccessPoint(info);
		final boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
	}

	public void setConnectionUid(String uid) {
		connectionUid = uid;
	}

	//-----------------------------------------------------------------------
	// Inner Classes
	//-----------------------------------------------------------------------
	/**
	 * Saved state that keeps the connection uid of this preference.
	 */
	public static class SavedState extends Preference.BaseSavedState {
		public String uid;

		public SavedState(Parcel in) {
			super(in);
			uid = in.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int wf) {
			super.writeToParcel(dest, wf);
			dest.writeString(uid);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * The Parcelable machinery needs this CREATOR to rebuild SavedState when state is
		 * restored.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	//-----------------------------------------------------------------------
	// Private Methods
	//-----------------------------------------------------------------------
	public final void setup() {
		SSBLog.d();
		setLayoutResource(R.layout.preference_blue_title);
		setPersistent(false);

		setDialogLayoutResource(R.layout.connection_edit_view);
		// The message is cleared so the dialog shows the connection_edit_view layout without extra
		// text.
		setDialogMessage(null);

		accessPointPreferences = new AccessPointSharedPreferences(getContext());
	}

	/**
	 * Writes only when shouldPersist is true, and returns whether it wrote. It clears the
	 * connected info on the passed object itself, so the caller's instance is changed too.
	 */
	public final boolean saveAccessPoint(AccessPoint info) {
		if (shouldPersist()) {
			info.clearConnectedInfo();
			accessPointPreferences.updateAccessPoint(info);
			return true;
		}
		return false;
	}

}
