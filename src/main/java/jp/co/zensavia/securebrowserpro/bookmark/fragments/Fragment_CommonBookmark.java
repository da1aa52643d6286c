/*
 * Shows one level of the shared bookmark tree as a list, opens each folder as a new instance of
 * itself, and returns a chosen URL to the hosting activity as its result. The refresh button
 * starts a single static connect task. Each instance watches that task only between onStart and
 * onStop, and replays missed events on resume. When a result arrives, the list is rebuilt straight
 * from the returned policy, or the user profile is fetched through a loader and compared against
 * the default policy. A successful profile update pops every folder level and reselects the
 * common-bookmark category once no lock fragment is showing. A policy change that requires it
 * forces a logout instead.
 */
package jp.co.zensavia.securebrowserpro.bookmark.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.CustomHeaderListFragment;
import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.ssg.SSGProxy;
import jp.co.zensavia.common.ssg.SSGSocket;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.utils.CommonBookmark;
import jp.co.zensavia.common.utils.CommonBookmarkItem;
import jp.co.zensavia.common.utils.FolderItem;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.common.utils.SSGProxyConnectResult;
import jp.co.zensavia.common.utils.SSGProxyConnectTask;
import jp.co.zensavia.common.utils.SSGProxyConnectionInfo;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnectTaskLoader;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect_ResultData;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_Bookmark;

/**
 * Each argument key is the fully qualified class name plus a suffix, so the three values stay
 * apart from other keys in the same Bundle.
 */
public class Fragment_CommonBookmark extends CustomHeaderListFragment
        implements View.OnClickListener, AdapterView.OnItemLongClickListener, CommonDialogFragment.CommonDialogInterface.onItemClickListener {
	public static final String ARG_KEY_ENTRIES = Fragment_CommonBookmark.class.getName() + ".entries";
	public static final String ARG_KEY_TITLE = Fragment_CommonBookmark.class.getName() + ".title";
	public static final String ARG_KEY_ID = Fragment_CommonBookmark.class.getName() + ".bookmarkID";
	/**
	 * Static, so every instance on the back stack shares one task. Only instances that are
	 * currently started have their observer attached and react to its events.
	 */
	public static SSGProxyConnectTask connectTask = new SSGProxyConnectTask();
	/**
	 * Static, so showUpdateToast from any instance cancels the previous message before showing its
	 * own, and messages never pile up.
	 */
	public static Toast toast = null;
	public Button refreshButton;
	public ProgressBar refreshProgress;
	/**
	 * Last started state seen by the observer. onResume compares it with the task to tell that the
	 * task finished while this fragment was stopped.
	 */
	public boolean connectStarted = false;
	/**
	 * Set after a successful profile update. It is cleared only inside the runnable posted by
	 * backToRoot_ofCommonBookmark, once the pop has actually happened.
	 */
	public boolean backToRootPending = false;

	public static SSGProxyConnectTask getConnectTask() {
		return connectTask;
	}

	/**
	 * Called by the connect task, and also directly by onResume with a null Observable to replay
	 * events. The Observable argument is therefore never used.
	 */
	public Observer socketObserver = new Observer() {
		@Override
		public void update(Observable observable, Object param) {
			if (param instanceof SSGProxyConnectTask.Event) {
				final SSGProxyConnectTask.Event event = (SSGProxyConnectTask.Event) param;
				switch (event) {
				case STARTED_STATE_CHANGED:
					// The button is hidden only on start. It is restored in the SSG_SET_RESULT
					// branch, not when the started state turns false.
					if (getConnectTask().isStarted()) {
						setClickable(false);
						refreshButton.setVisibility(View.INVISIBLE);
						refreshProgress.setVisibility(View.VISIBLE);
					}
					connectStarted = getConnectTask().isStarted();
					break;

				case SSG_SOCKET_ERROR_CHANGED:
					handleSocketError(getConnectTask().getSsgSocketError());
					break;

				case SSG_SET_RESULT:
					SSBLog.d("get data (%s)", getHeaderTitle());
                    SSBLog.d("get common bookmark data.");
                    // A result that carries a socket error only shows the failure toast, then
                    // falls through to restore the refresh button.
                    if (getConnectTask().getSsgSocketError() != SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) {
                        SSBLog.d("can't connect");
                        showUpdateToast(false);
                    } else {
                        // The connected access point's user policy decides the path: no user
                        // policy, or no bookmark entry with isLogout_policyChange false, refreshes
                        // directly; anything else fetches the profile.
                        AccessPoint.SettingData data = ((Application_SSB) getActivity().getApplication()).getConnectedAccessPoint().getData();
                        if (data.getUserSSGPolicy() == null
                                || (data.getUserSSGPolicy().getBookmark() == null
                                && !SSGPolicyUtil.isLogout_policyChange(data.getUserSSGPolicy()))) {
                            final SSGProxyConnectResult ret = getConnectTask().getConnectResult();
                            // When a forced logout starts, the break leaves this case before the
                            // button and progress bar are restored.
                            if (checkForceLogout(ret.getAccessPointSettingData().getSSGPolicy(), null)) {
                                break;
                            }
                            refreshCommonBookmarks(ret.getAccessPointSettingData().getSSGPolicy(), null);
                        } else {
                            // The access point's default policy is passed as the baseline that the
                            // fetched profile is compared with in the loader callback.
                            loadProfile(getConnectTask().getConnectResult().getAccessPointSettingData().getDefaultSSGPolicy());
                        }
                    }
					setClickable(true);
					refreshButton.setVisibility(View.VISIBLE);
					refreshProgress.setVisibility(View.INVISIBLE);
					break;

				default:
					break;
				}
			}
		}
	};
	/**
	 * Only certificate and authentication errors show the reconnect-failure toast and force a
	 * logout, and the logout happens only when the host is an SSBLockActivity. Connection errors
	 * are just logged; their failure toast comes from the SSG_SET_RESULT branch.
	 */
	public final void handleSocketError(SSGSocket.SSG_SOCKET_ERROR error) {
		switch (error) {
		case SSGSOCKET_ERR_NOERROR:
			SSBLog.d("success (%s)", getHeaderTitle());
			break;

		case SSGSOCKET_ERR_OTHER:
		case SSGSOCKET_ERR_SSGCONNECTION:
			SSBLog.d("can't connect");
			break;

		case SSGSOCKET_ERR_INVALIDCERT:
		case SSGSOCKET_ERR_NEEDCLIENTCERT:
		case SSGSOCKET_ERR_NEEDAUTH:
		case SSGSOCKET_ERR_AUTHFAILED:
		case SSGSOCKET_ERR_ATTRCHECK:
		case SSGSOCKET_ERR_DIFFAUTHSETTINGS:
			SSBLog.d("failed.");
			Toast.makeText(getContext(), R.string.err_msg_reconnectFail, Toast.LENGTH_SHORT).show();
			if (getActivity() instanceof SSBLockActivity) {
				((SSBLockActivity)getActivity()).ssbForceLogout();
			}
			break;

		default:
			SSBLog.d("other(failed)");
			break;
		}
	}
	/**
	 * The list is copied into an ArrayList because putParcelableArrayList takes that type. The id
	 * later tells onClick which folder's parents to list.
	 */
	public static Fragment_CommonBookmark newInstance(String title, List<CommonBookmarkItem> bookmarks,
			String id) {
		Fragment_CommonBookmark fragment = new Fragment_CommonBookmark();
		Bundle bundle = new Bundle();
		ArrayList<CommonBookmarkItem> items = new ArrayList<>(bookmarks);
		bundle.putParcelableArrayList(ARG_KEY_ENTRIES, items);
		bundle.putString(ARG_KEY_TITLE, title);
		bundle.putString(ARG_KEY_ID, id);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Labels and icons are applied only when the row view built by the base class is a TextView.
	 * Otherwise the view is returned unchanged.
	 */
	public class BookmarkListAdapter extends ArrayAdapter<CommonBookmarkItem> {

		public BookmarkListAdapter(Context context, int resourceId, List<CommonBookmarkItem> list) {
			super(context, resourceId, list);
		}

		@NonNull
        @Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			View ret = super.getView(position, convertView, parent);

			CommonBookmarkItem item = getItem(position);
			if (item != null) {
				int icon = 0;
				int arrow = 0;

				// Type 0 is treated as a folder here and in onListItemClick, and gets a trailing
				// arrow. Any other type gets only the bookmark icon, and 0 on the right means no
				// drawable.
				if (item.getType()==0) {
					icon = R.mipmap.folder;
					arrow = R.mipmap.filer_arrow;
				} else {
					icon = R.mipmap.bookmark_menu;
				}

				if (ret instanceof TextView) {
					TextView txt = (TextView)ret;
					txt.setText(item.getLabel());
					txt.setCompoundDrawablesWithIntrinsicBounds(icon, 0, arrow, 0);
				}
			}

			return ret;
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Long clicks on every row reach onItemLongClick, which itself skips folders.
		getListView().setOnItemLongClickListener(this);

        Bundle bundle = getArguments();
		String title = null;
		String id = null;
		// The default is an empty list, so missing arguments still give the adapter a list.
		List<CommonBookmarkItem> entries = new ArrayList<>();
		if (bundle != null) {
			if (bundle.containsKey(ARG_KEY_ENTRIES))
				entries = bundle.getParcelableArrayList(ARG_KEY_ENTRIES);
			title = bundle.getString(ARG_KEY_TITLE, null);
			id = bundle.getString(ARG_KEY_ID, null);
		}
		// The root level carries no title, so it falls back to the commonBookmark string. onClick
		// and refreshCommonBookmarks compare the header title with that string to tell the root
		// apart from folders.
		if (title == null || title.isEmpty()) {
			title = getString(R.string.commonBookmark);
		}
		setListAdapter(new BookmarkListAdapter(getContext(), R.layout.bookmark_row, entries));

		setHeaderTitle(title, id, this);
		setHeaderLeftButton(R.string.back, this);
		setHeaderRightButton(R.string.done, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.with_update_footer_listview, container, false);
	}

	@Override
	public void onClick(View v) {
		// Handles the three header controls and the refresh button.
		switch (v.getId()) {
		case R.id.actionbar_leftButton:
			// Back press pops one folder level, or leaves the activity at the root.
			getActivity().onBackPressed();
			break;

		case R.id.actionbar_rightButton:
			// Done closes the activity without setting a result, so nothing is opened.
			getActivity().finish();
			break;

		case R.id.actionbar_title:
			// At the root, a title tap does nothing. Inside a folder, the title's String tag is
			// taken as the folder id, and its parent folders, computed from the activity's full
			// item list, are offered in a dialog.
			if (((TextView)v).getText().equals(getString(R.string.commonBookmark))) {
			} else {
				if (v.getTag() instanceof String) {
                    if (getActivity() instanceof Activity_Bookmark) {
                        String id = (String) v.getTag();
                        List<FolderItem> folders = CommonBookmark.getParentFolders(getContext(),
                                ((Activity_Bookmark) getActivity()).getCommonBookmarkItems(), id);
                        showDialogFragment_BckFolderList(folders);
                    }
				}
			}
			break;

		case R.id.refresh_btn:
            {
                // The task is fed clones of the connected access point and proxy. Its progress and
                // result come back through socketObserver.
                if (!(getActivity().getApplication() instanceof Application_SSB)) return;
                Application_SSB app = (Application_SSB) getActivity().getApplication();
                AccessPoint accessPoint = app.getConnectedAccessPoint().clone();
                SSGProxy ssgProxy = app.getSsgProxy().clone();
                if (accessPoint != null && ssgProxy != null) {
                    SSGProxyConnectionInfo.ExecuteTask.getPolicy(getConnectTask(), getContext(),
                            accessPoint.getData(), ssgProxy, accessPoint.getData().getCertificate());
                }
            }
			break;

		default:
			break;
		}

	}

	/**
	 * Finds the adapter item whose id equals the id argument. itemNo values 0 and 1 match the two
	 * entries built in onItemLongClick; any other value does nothing.
	 */
	@Override
	public void onDialogItemClick(final int requestCode, final String id, Dialog dialog, String itemStr, int itemNo) {
        BookmarkListAdapter adapter = (BookmarkListAdapter) getListAdapter();
        if (adapter == null) return;
		CommonBookmarkItem targetItem = null;
		for (int i = 0; i < getListAdapter().getCount(); i++) {
            final CommonBookmarkItem item = adapter.getItem(i);
			if (item != null && item.getId().equals(id)) {
				targetItem = item;
				break;
			}
		}

		if (targetItem != null) {
			// For example, picking the second entry, "copy URL", gives itemNo 1 and only copies
			// the URL. Picking the first returns the URL with EXTRA_NEW_TAB true and closes the
			// activity.
			switch (itemNo) {
			case 0: {
				Intent data = new Intent();
				data.putExtra(SSBConst.EXTRA_URL, targetItem.getURL());
				data.putExtra(SSBConst.EXTRA_NEW_TAB, true);
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			} break;
			case 1: {
                SSBUtils.copyUrlToClipBoard(getContext(), targetItem.getURL());
			} break;
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		BookmarkListAdapter adapter = (BookmarkListAdapter) getListAdapter();
		CommonBookmarkItem item = adapter.getItem(position);

		// Returning false for folders and null items lets the normal click handling go ahead. Only
		// bookmarks get the two-entry menu.
		if (item != null && !item.isFolder()) {
			final String[] items = {getString(R.string.openNewTab), getString(R.string.copyUrl)};
			CommonDialogFragment frag = CommonDialogFragment.newListDialogInstance(item.getLabel(), items);
			// The target fragment and request code route the user's choice back to
			// onDialogItemClick. The dialog tag is the bookmark id.
			frag.setTargetFragment(this, SSBConst.REQUEST_CODE_CONTEXT_MENU);
			frag.show(getFragmentManager(), item.getId());
			return true;
		}
		return false;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (getListAdapter() != null && getListAdapter() instanceof BookmarkListAdapter) {
			BookmarkListAdapter adapter = (BookmarkListAdapter) getListAdapter();
			CommonBookmarkItem clickedItem = adapter.getItem(position);
			if (clickedItem != null) {
				// A folder opens a new instance holding its child items. The folder id serves as
				// both fragment tag and back-stack name, so Back pops one level and
				// backToRoot_ofCommonBookmark pops them all.
				if (clickedItem.getType() == 0) {
					String tag = clickedItem.getId();
					Fragment_CommonBookmark fragment = newInstance(clickedItem.getLabel(), clickedItem.getItem(), clickedItem.getId());
					getFragmentManager().beginTransaction()
					.replace(android.R.id.content, fragment, tag)
					.addToBackStack(tag)
					.commit();
				} else {
					// A plain tap returns the URL with EXTRA_NEW_TAB false, unlike the
					// context-menu choice.
					Intent data = new Intent();
					data.putExtra(SSBConst.EXTRA_URL, clickedItem.getURL());
					data.putExtra(SSBConst.EXTRA_NEW_TAB, false);
					getActivity().setResult(Activity.RESULT_OK, data);
					getActivity().finish();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// If the task was running when this fragment stopped and has since finished, its events
		// were missed. Replaying them in order first updates connectStarted, then reports the
		// socket error, then handles the result.
		if (connectStarted) {
			if (!connectTask.isStarted()) {
				socketObserver.update(null, SSGProxyConnectTask.Event.STARTED_STATE_CHANGED);
				socketObserver.update(null, SSGProxyConnectTask.Event.SSG_SOCKET_ERROR_CHANGED);
				socketObserver.update(null, SSGProxyConnectTask.Event.SSG_SET_RESULT);
			}
		}
		// The pop to the root waits while a fragment tagged "LockFragment" is present. A later
		// resume without it completes the pending pop.
		if (getFragmentManager().findFragmentByTag("LockFragment") == null) {
			if (backToRootPending) {
				backToRoot_ofCommonBookmark();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registered only while started, so stopped instances lower on the back stack never touch
		// their views on task events.
		connectTask.addObserver(socketObserver);
	}

	@Override
	public void onStop() {
		// Removed before super.onStop so no event reaches this fragment after it stops.
		connectTask.deleteObserver(socketObserver);

		super.onStop();
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		refreshButton = view.findViewById(R.id.refresh_btn);
		refreshButton.setOnClickListener(this);
		refreshProgress = view.findViewById(R.id.refresh_progress);
		// If the freshly inflated refresh button is visible and the shared task is still running,
		// that task is cancelled.
		if (refreshButton.getVisibility() == View.VISIBLE) {
			if (connectTask.isStarted()) {
				connectTask.cancel();
			}
		}
	}
	/**
	 * If updateCommonBookmark fails, a failure toast is shown. On success, only the root level
	 * reloads the activity's items from storage, refills the adapter and shows a success toast; a
	 * folder level changes nothing visible.
	 */
	public final void refreshCommonBookmarks(SSGPolicy currentPolicy, SSGPolicy prevPolicy) {
        if (!SSGPolicyUtil.updateCommonBookmark(getContext(), currentPolicy, prevPolicy)) {
            showUpdateToast(false);
        } else {
            if (getHeaderTitle().equals(getString(R.string.commonBookmark))) {
                final ListView lt = getListView();
                // Scrolling to the top is posted so it runs after the list has processed the new
                // data.
                lt.post(new Runnable() {
                    @Override
                    public void run() {
                        lt.setSelection(0);
                    }
                });
                BookmarkListAdapter adapter = (BookmarkListAdapter) getListAdapter();
                if (adapter != null) {
                    if (getActivity() instanceof Activity_Bookmark) {
                        ((Activity_Bookmark) getActivity()).setCommonBookmarkItems(CommonBookmark.getCommonBookmark(getContext()));
                        adapter.clear();
                        adapter.addAll(((Activity_Bookmark) getActivity()).getCommonBookmarkItems());
                        adapter.notifyDataSetChanged();
                    }
                }
                showUpdateToast(true);
            }
        }
    }
	/**
	 * The previous toast is always cancelled first, so a fast success-then-failure shows only the
	 * latest message.
	 */
	public final void showUpdateToast(boolean isSuccess) {
		if (toast != null) {
			toast.cancel();
		}
		if (isSuccess) {
			toast = Toast.makeText(getContext(), R.string.msg_updated, Toast.LENGTH_SHORT);
		} else {
			toast = Toast.makeText(getContext(), R.string.msg_update_failed, Toast.LENGTH_SHORT);
		}
		toast.show();
	}
    /**
     * restartLoader replaces any earlier profile load with the same ID. The bundle records the
     * baseline policy and the SSG host name at request time.
     */
    public final void loadProfile(final SSGPolicy prevPolicy) {
        // The progress state is switched only if it is not already showing, so a call while the
        // connect task's progress is visible leaves the views alone.
        if (refreshProgress.getVisibility() != View.VISIBLE) {
            setClickable(false);
            refreshButton.setVisibility(View.INVISIBLE);
            refreshProgress.setVisibility(View.VISIBLE);
        }

        Bundle args = new Bundle();
        args.putParcelable("defaultPolicy", prevPolicy);
        args.putString("prevSSGHostName", SSGPolicyUtil.getSSGHostName(getActivity()));
        getLoaderManager().restartLoader(SSBConst.LOADER_ID_GET_USER_PROFILE, args,
                new LoaderManager.LoaderCallbacks<WebAPIConnect_ResultData>() {
                    private SSGPolicy defaultPolicy;
                    private String prevSSGHostName;
                    @Override
                    public Loader<WebAPIConnect_ResultData> onCreateLoader(int id, Bundle args) {
                        if (args != null) {
                            try {
                                // A clone of the baseline is kept in a field of the callbacks. If
                                // cloning throws, defaultPolicy stays null, the host-name retry is
                                // skipped and checkForceLogout receives null.
                                final SSGPolicy policy = args.getParcelable("defaultPolicy");
                                if (policy != null) {
                                    defaultPolicy = policy.clone();
                                }
                                prevSSGHostName = args.getString("prevSSGHostName");
                            } catch (CloneNotSupportedException e) {
                                SSBLog.d(e);
                            }
                        }
                        int port = SSGPolicyUtil.getProfileServicePort(getContext());

                        return WebAPIConnectTaskLoader.newInstance_profile(getContext(), port);
                    }

                    @Override
                    public void onLoadFinished(Loader<WebAPIConnect_ResultData> loader, WebAPIConnect_ResultData data) {
                        SSBLog.d(getHeaderTitle());
                        // The UI is restored before any other step, so every return path below
                        // leaves the refresh button usable.
                        setClickable(true);
                        refreshButton.setVisibility(View.VISIBLE);
                        refreshProgress.setVisibility(View.INVISIBLE);

                        if (data != null) {
                            SSBLog.d("get userProfile " + (data.isSuccess() ? "success" : "failed"));
                            // The policy is parsed even from a failed response, both for logging
                            // and for the forced-logout check below.
                            final SSGPolicy afterPolicy = new SSGPolicy(data.getResponseData());
                            if (afterPolicy.getProfileName()!=null) {
                                SSBLog.d("Profile name: %s", afterPolicy.getProfileName());
                            }

                            // 取得失敗時、要求前と現在のSSGホスト名を比較し、変わっていれば再取得
                            if (!data.isSuccess() && defaultPolicy != null &&  prevSSGHostName != null ) {
                                String currentHostName = SSGPolicyUtil.getSSGHostName(getActivity());
                                if (currentHostName != null) {
                                    SSBLog.d("********** compareHostName : %s - %s", prevSSGHostName, currentHostName);
                                    // For example, a request made while the host was "a" fails
                                    // after the host changed to "b". A new refresh is then started
                                    // through onClick and this result is dropped without a toast.
                                    // The same host in different letter case falls through.
                                    if (!prevSSGHostName.equalsIgnoreCase(currentHostName)) {
                                        SSBLog.d("re-refresh");
                                        refreshButton.performClick();
                                        return;
                                    }
                                }
                            }

                            // This check runs before success is tested, so a failed fetch can
                            // still force a logout based on the baseline and parsed policies.
                            if (checkForceLogout(defaultPolicy, afterPolicy)) {
                                return;
                            }
                            if (data.isSuccess()) {
                                if (SSGPolicyUtil.updateCommonBookmark(getContext(), defaultPolicy, afterPolicy)) {
                                    // The flag is set before the lock check. If a lock fragment is
                                    // showing, onResume finishes the pop later.
                                    backToRootPending = true;
                                    if (getFragmentManager().findFragmentByTag("LockFragment") == null) {
                                        backToRoot_ofCommonBookmark();
                                    }
                                } else {
                                    showUpdateToast(false);
                                }
                            } else {
                                showUpdateToast(false);
                            }
                        } else {
                            SSBLog.d("result data is null.");
                            showUpdateToast(false);
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<WebAPIConnect_ResultData> loader) {

                    }
                });
    }
	/**
	 * Does nothing unless a pop is pending. The work is posted to a Handler so it runs after the
	 * current callback returns.
	 */
	public void backToRoot_ofCommonBookmark() {
		if (!backToRootPending) return;

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				// The activity is gone or the app is not in the FOREGROUND state, so the runnable
				// returns and backToRootPending stays set for the next onResume.
				if (getActivity() == null || getActivity().getApplication() == null
						|| !(getActivity().getApplication() instanceof Application_SSB)
						|| ((Application_SSB)getActivity().getApplication()).getAppStatus() != Application_SSB.AppStatus.FOREGROUND) {
					return;
				}

				showUpdateToast(true);
				// Popping with a null name and the inclusive flag removes every folder level,
				// leaving the root list.
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				if (getActivity() instanceof Activity_Bookmark) {
					((Activity_Bookmark)getActivity()).selectCategory(Activity_Bookmark.CATEGORY.COMMON_BOOKMARK);
				}

				backToRootPending = false;
			}
		});
	}

    // ログアウト状態に遷移
    public final boolean checkForceLogout(SSGPolicy preSSGPolicy, SSGPolicy curSSGPolicy) {
        // Returns true whenever isExecForceLogout says so, even if the host is not an
        // SSBLockActivity and no logout starts, so callers stop their update either way.
        if (SSGPolicyUtil.isExecForceLogout(getContext(), preSSGPolicy, curSSGPolicy)) {
            if (getActivity() instanceof SSBLockActivity) {
                ((Application_SSB) getContext().getApplicationContext()).setLogoutReason(1);
                ((Activity_Bookmark) getActivity()).ssbForceLogout();
            }
            return true;
        }
        return false;
    }
}
