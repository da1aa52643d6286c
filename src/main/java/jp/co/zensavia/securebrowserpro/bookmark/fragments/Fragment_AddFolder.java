/*
 * Collects a new folder's title and parent location and hands the result back to the caller.
 * onViewCreated finds the EditPersonalBookmarkView, and onActivityCreated builds a
 * PersonalBookmark from an argument UID or from the application's connected access point. It then
 * fills the view's folder list, links title edits to the action bar's right button, and reads the
 * tablet flag. Pressing that button packs a PersonalBookmarkItem and the chosen parent folder id
 * into an Intent. On tablets it passes that Intent to the hosting Activity_PersonalBookmark and
 * pops the back stack; otherwise it sets the activity result and finishes. isTablet survives
 * recreation through the instance state bundle.
 */
package jp.co.zensavia.securebrowserpro.bookmark.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.utils.PersonalBookmarkItem;
import jp.co.zensavia.common.view.ActionBarCustomView;
import jp.co.zensavia.common.view.bookmark.EditPersonalBookmarkView;
import jp.co.zensavia.common.view.bookmark.FolderSpinner;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_PersonalBookmark;

/**
 * Add browser's bookmarks folder.
 */
public class Fragment_AddFolder extends Fragment implements View.OnClickListener {
    /**
     * Stays null when the activity has no ActionBarCustomView header, so every use checks for
     * null first.
     */
    public Button saveButton = null;
    /**
     * Argument key for the folder preselected in the folder spinner; the class-name prefix keeps
     * it apart from other fragments' argument keys.
     */
    public static final String ARG_KEY_INIT_FOLDER_ID = Fragment_AddFolder.class.getName()
            + ".defaultFolderId";
    /**
     * Assigned in onViewCreated; onActivityCreated, onClick and onViewStateRestored use it without
     * a null check, so they rely on running after that callback.
     */
    public EditPersonalBookmarkView bookmarkView;
    /**
     * Decides how onClick delivers its result and whether onResume shows the keyboard; it comes
     * from resources on first creation and from saved state after recreation.
     */
    public boolean isTablet = false;
    /**
     * Set in onAttach only when the host is an Activity_PersonalBookmark and cleared in onDetach;
     * onClick skips the direct callback while it is null.
     */
    public Activity_PersonalBookmark bookmarkActivity=null;

    public Fragment_AddFolder() {
    }

    /**
     * Stores folderId under ARG_KEY_INIT_FOLDER_ID; a null id is kept and reaches
     * bookmarkView.setup as a null default folder.
     */
    public static Fragment_AddFolder newInstance(final String folderId) {
        Fragment_AddFolder fragment = new Fragment_AddFolder();

        // Set the initialized data to this fragment.
        Bundle args = new Bundle();
        args.putString(ARG_KEY_INIT_FOLDER_ID, folderId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set up the action bar.
     */
    public final void setupActionBar() {
        // Searches the activity's layout rather than this fragment's view; if the header is
        // missing or of another type, no listeners are set and saveButton stays null.
        View header = getActivity().findViewById(R.id.listViewHeader);
        if ((header != null) && (header instanceof ActionBarCustomView)) {
            ActionBarCustomView layouts = (ActionBarCustomView) header;

            // Set on-click function to the left button on action bar.
            layouts.setOnLeftButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    hideSoftKeyboard();
                    getActivity().onBackPressed();
                }
            });
            layouts.setLeftButtonVisible(true);

            // Get the right button on action bar.
            this.saveButton = layouts.getRightButton();

            // Set the visibility of the "Done" button and add listener.
            layouts.setRightButtonVisible(true);
            // Starts disabled; the text-changed listener and onViewStateRestored enable it once a
            // title exists.
            layouts.setRightButtonEnabled(false);
            layouts.setOnRightButtonClickListener(this);
        }
    }

    public final void hideSoftKeyboard() {
        // The window token is taken from the focused view, so nothing happens when no view has
        // focus.
        if(getActivity().getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PersonalBookmark personalBM = null;

        // Get id of the default folder for showing in the folder-select.
        String defaultFolderId = null;
        String requestedUID = null;

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Either value stays null when its key is absent.
            defaultFolderId = arguments.getString(ARG_KEY_INIT_FOLDER_ID, null);
            requestedUID = arguments.getString(SSBConst.ARG_KEY_ACCESS_POINT_UID, null);
        }

        // Create a PersonalBookmark instance.
        if (requestedUID != null) {
            // An explicit UID from the arguments takes priority over the application's connected
            // access point.
            personalBM = new PersonalBookmark(getContext(), requestedUID);
        } else if (getActivity().getApplication() instanceof Application_SSB) {
            // Check the connection to a server.
            String connectingAP = ((Application_SSB)getActivity().getApplication())
                    .getConnectedAccessPointUID();
            if (connectingAP != null) {
                personalBM = new PersonalBookmark(getContext(), connectingAP);
            }
        }
        // Without a bookmark store the fragment goes back. Returning early skips the view setup,
        // the action bar wiring and the tablet flag, which stays false.
        if (personalBM == null) {
            Toast.makeText(getContext(), "not connected to Server", Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
            return;
        }

        // Setup view.
        bookmarkView.setup(personalBM.getFolders(), defaultFolderId);
        // The listener reports whether saving should be allowed; the result reaches the button
        // only when the header supplied one.
        bookmarkView.setOnTextChangedListener(new EditPersonalBookmarkView.OnTextChangedListener() {
            @Override
            public void onTextChanged(boolean enable) {
                if (saveButton != null) {
                    saveButton.setEnabled(enable);
                }
            }
        });

        // This must run here, before onViewStateRestored, which uses saveButton.
        setupActionBar();
        bookmarkView.setOnFolderSpinnerClickListener(
                new FolderSpinner.OnFolderSpinnerClickListener() {
                    @Override
                    public void onClickFolderSpinner(final DialogFragment dialog) {
                        dialog.show(getFragmentManager(), "FolderSpinnerDialog");
                    }
                });
        // First creation reads the tablet flag from resources; after recreation the saved value
        // wins, so the delivery path chosen in onClick stays the same.
        if (savedInstanceState == null) {
            isTablet = getResources().getBoolean(R.bool.isTablet);
        } else {
            isTablet = savedInstanceState.getBoolean("isTablet", false);
        }
    }

    @Override
    public void onAttach(Context context) {
        SSBLog.d();
        super.onAttach(context);
        if(getActivity() instanceof Activity_PersonalBookmark) {
            bookmarkActivity=(Activity_PersonalBookmark) getActivity();
        }
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.actionbar_rightButton) {
            hideSoftKeyboard();
            // Title and URL come from the edit view, with 0 as the third constructor argument;
            // setFolder is applied before the item goes into the Intent.
            PersonalBookmarkItem item =
                    new PersonalBookmarkItem( bookmarkView.getTitle(),
                    bookmarkView.getURL(), 0);
            item.setFolder();

            Intent intent = new Intent();
            intent.putExtra(SSBConst.EXTRA_PERSONAL_BOOKMARK, item);
            // The parent folder chosen in the spinner travels as a separate extra beside the item.
            intent.putExtra(SSBConst.EXTRA_LOCATION_ID, bookmarkView.getSelectedFolderItemId());

            // On tablets the Intent goes straight to the host activity and only this fragment is
            // popped; on phones the whole activity finishes with RESULT_OK.
            if(isTablet){
                if(bookmarkActivity!=null){
                    bookmarkActivity.onCreateFolder(Activity.RESULT_OK,intent);
                }
                getFragmentManager().popBackStack();
            } else {
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_folder, container, false);
    }

    @Override
    public void onDetach() {
        SSBLog.d();
        bookmarkActivity=null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On tablets the keyboard is requested for the focused view; posting the request runs it
        // on the view's message queue after the current callbacks finish.
        if(isTablet) {
            final View focusView = requireActivity().getCurrentFocus();
            final InputMethodManager inputMethodManager =
                    (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if ((focusView != null) && (inputMethodManager != null)) {
                focusView.post(new Runnable() {
                    public void run() {
                        inputMethodManager.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the reads in onActivityCreated and onViewStateRestored, which both fall back
        // to false.
        outState.putBoolean("isTablet", isTablet);
    }


    @Override
    public void onViewCreated(
            final View view,
            @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast assumes fragment_add_folder declares an EditPersonalBookmarkView with this id.
        bookmarkView = (EditPersonalBookmarkView) view.findViewById(R.id.editPersonalBookmarkViewGroup);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // After recreation the button state is recomputed from the restored title: "Work" enables
        // the button, while an empty or null title disables it.
        if(savedInstanceState != null) {
            isTablet = savedInstanceState.getBoolean("isTablet", false);
            boolean enableRightButton =
                    ((bookmarkView.getTitle() != null) && (bookmarkView.getTitle().length() > 0));
            if (saveButton != null) {
                saveButton.setEnabled(enableRightButton);
            }
        }
    }
}
