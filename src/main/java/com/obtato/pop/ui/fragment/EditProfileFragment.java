/*
 * Shows an editable profile form seeded from fragment arguments, writes changed fields through
 * DatabaseUtils, and offers account deletion behind a three-checkbox confirmation dialog.
 * getInstance packs the values into arguments, onCreate reads them back as the initial snapshot,
 * and onCreateView fills the fields and loads the avatar. Save in the options menu runs save(),
 * which compares current text against that snapshot before writing. Deletion runs from
 * showDeleteAccountDialog through mDeleteListener, which gates the Delete button, to
 * DeleteAccountTask, which deletes, logs out, opens EntryActivity and finishes the host. Every
 * exit path closes through FragmentBase.onCloseFragment with TAG.
 */
package com.obtato.pop.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obtato.pop.Pop;
import com.obtato.pop.R;
import com.obtato.pop.event.LogoutEvent;
import com.obtato.pop.popapp.UsersHandler;
import com.obtato.pop.ui.DialogFragment.ProgressDialogFragment;
import com.obtato.pop.ui.EntryActivity;
import com.obtato.pop.util.DatabaseUtils;

import de.greenrobot.event.EventBus;

import idv.jason.lib.imagemanager.ImageAttribute;
import idv.jason.lib.imagemanager.ImageManager;

public class EditProfileFragment extends FragmentBase {

    public static final String TAG = EditProfileFragment.class.getSimpleName();

    /**
     * Bundle keys written by getInstance and read by onCreate; the two sides must use the same
     * constants.
     */
    private final static String DATA_DESCRIPTION = "description";
    private final static String DATA_NAME = "name";
    private final static String DATA_EMAIL = "email";
    private final static String DATA_AVATAR = "avatar";

    private EditText mDescription;
    private EditText mName;
    private EditText mEmail;

    /**
     * Snapshot of the argument values; save() compares the edited text against these to decide
     * whether anything is written.
     */
    private String mInitialDescription;
    private String mInitialName;
    private String mInitialEmail;

    private ImageManager mImageManager;
    /**
     * Avatar address passed to the image loader; onCreateView may rewrite it with an "http:"
     * prefix.
     */
    private String mAvatar;

    /**
     * Save action item; it is null until onCreateOptionsMenu runs, which is why the name watcher
     * checks it first.
     */
    private MenuItem mMenuSave;

    /**
     * Positive button of the most recently built delete dialog; mDeleteListener enables and
     * disables this exact instance.
     */
    private View mDeleteButton;

    /**
     * Number of delete-confirmation checkboxes currently ticked; reset each time the dialog opens,
     * since its boxes start unticked.
     */
    private int mCheckCount = 0;

    /**
     * Any argument may be null; it is stored as a null entry and read back as null in onCreate.
     */
    public static EditProfileFragment getInstance(String description, String name, String email, String avatar) {
        EditProfileFragment fragment = new EditProfileFragment();
        Bundle data = new Bundle();
        data.putString(DATA_DESCRIPTION, description);
        data.putString(DATA_NAME, name);
        data.putString(DATA_EMAIL, email);
        data.putString(DATA_AVATAR, avatar);

        fragment.setArguments(data);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image loader is shared through the application object, so the cast requires the
        // application class to be Pop.
        mImageManager = ((Pop) getActivity().getApplication()).getImageManager();

        // The initial values always come from the arguments; the fields restore their own text
        // after recreation.
        Bundle data = getArguments();
        mInitialDescription = data.getString(DATA_DESCRIPTION);
        mInitialName = data.getString(DATA_NAME);
        mInitialEmail = data.getString(DATA_EMAIL);
        mAvatar = data.getString(DATA_AVATAR);

        setHasOptionsMenu(true);

        // Assumes the host is an AppCompatActivity with a support action bar; any other host fails
        // on the cast or on the null action bar.
        AppCompatActivity act = (AppCompatActivity) getActivity();
        ActionBar actionBar = act.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        mDescription = (EditText) root.findViewById(R.id.description);
        mDescription.setText(mInitialDescription);

        mName = (EditText) root.findViewById(R.id.username);
        mName.setText(mInitialName);
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty name disables Save; before the options menu exists there is nothing to
                // update, and the menu sets its own state when created.
                if (mMenuSave == null) {
                    return;
                }
                // Typing "a" into an empty name enables Save; deleting that one character disables
                // it again.
                if (s.length() == 0) {
                    mMenuSave.setEnabled(false);
                } else {
                    mMenuSave.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEmail = (EditText) root.findViewById(R.id.email);
        mEmail.setText(mInitialEmail);

        root.findViewById(R.id.delete_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAccountDialog();
            }
        });

        ImageView avatarView = (ImageView) root.findViewById(R.id.avatar);
        ImageAttribute attr = new ImageAttribute(avatarView);
        attr.setApplyWithAnimation(false);
        attr.setDoneScaleType(ImageView.ScaleType.CENTER_CROP);

        if (mAvatar != null && !mAvatar.contains("http:") && !mAvatar.contains("https:")) {
            mAvatar = "http:" + mAvatar;
        }

        mImageManager.getImage(mAvatar, attr);

        return root;
    }

    /**
     * Builds a fresh dialog on every call, so the button reference and the counter are reset
     * together before the dialog is shown.
     */
    private void showDeleteAccountDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.positiveText(R.string.DELETE);
        builder.negativeText(R.string.CANCEL);

        builder.customView(R.layout.fragment_delete_account, false);

        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                DeleteAccountTask task = new DeleteAccountTask();
                task.execute();
            }
        });

        MaterialDialog dialog = builder.build();
        // The button is fetched after build() so the listener toggles the same view the dialog
        // displays; Delete starts disabled.
        mDeleteButton = dialog.getActionButton(DialogAction.POSITIVE);
        mDeleteButton.setEnabled(false);
        mCheckCount = 0;
        ((CheckBox)dialog.getCustomView().findViewById(R.id.checkbox_delete_project)).setOnCheckedChangeListener(mDeleteListener);
        ((CheckBox)dialog.getCustomView().findViewById(R.id.checkbox_delete_mockup)).setOnCheckedChangeListener(mDeleteListener);
        ((CheckBox)dialog.getCustomView().findViewById(R.id.checkbox_delete_comment)).setOnCheckedChangeListener(mDeleteListener);

        dialog.show();
    }

    /**
     * Shared by all three checkboxes. Ticking project, mockup and comment counts 1, 2, 3 and
     * enables Delete; unticking any one drops the count to 2 and disables it again.
     */
    CompoundButton.OnCheckedChangeListener mDeleteListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mCheckCount ++;
            } else {
                mCheckCount --;
            }

            if (mCheckCount == 3) {
                mDeleteButton.setEnabled(true);
            } else {
                mDeleteButton.setEnabled(false);
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items already in the menu, so only this fragment's menu resource
        // is shown.
        menu.clear();
        inflater.inflate(R.menu.fragment_profile_edit, menu);
        mMenuSave = menu.findItem(R.id.menu_edit_profile_save);
        // If the menu is built before onCreateView, mName is null and Save starts enabled;
        // otherwise it is enabled only when the name is non-empty.
        mMenuSave.setEnabled(mName == null || mName.length() > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for unknown items so other handlers can still process them.
        boolean isDone = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onCloseFragment(TAG);
                break;

            case R.id.menu_edit_profile_save:
                save();
                break;
            default:
                isDone = false;
                break;
        }

        return isDone;
    }

    private void save() {
        String description = mDescription.getText().toString();
        String name = mName.getText().toString();
        String email = mEmail.getText().toString();

        boolean isChanged = false;

        // An empty description counts as a change only when the initial one was non-empty, so null
        // and "" are treated as equal here.
        if (TextUtils.isEmpty(description)) {
            if (!TextUtils.isEmpty(mInitialDescription)) {
                isChanged = true;
            }
        } else if (!description.equals(mInitialDescription)) {
            isChanged = true;
        }

        // With a null initial name, any typed name counts as a change, because equals against null
        // is false.
        if (!name.equals(mInitialName)) {
            isChanged = true;
        }

        // An empty email shows a reminder and neither saves nor closes, so the form stays open for
        // correction.
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(getActivity(), R.string.REMIND_EMAIL_ADDRESS, Toast.LENGTH_SHORT).show();
        } else {
            if (!email.equals(mInitialEmail)) {
                isChanged = true;
            }
            // Example: description "a" changed to "b" with the other fields untouched sets
            // isChanged, so one update carries all three current values. With no change nothing is
            // written, but the fragment still closes.
            if (isChanged) {
                DatabaseUtils.updateUserProfile(getActivity(), name, description, email);
            }

            onCloseFragment(TAG);
        }
    }

    @Override
    public void onBackPressed() {
        onCloseFragment(TAG);
    }

    /**
     * Non-static inner task, so onPreExecute can call the fragment's getActivity on the UI thread
     * and keep that activity for the later steps.
     */
    class DeleteAccountTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialogFragment mProgress;
        private FragmentActivity mActivity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mActivity = getActivity();
            mProgress = ProgressDialogFragment.getInstance(false);
            mProgress.show(mActivity.getSupportFragmentManager(), ProgressDialogFragment.class.getSimpleName());
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Uses the activity captured before the task started, so a detached fragment does not
            // matter here.
            UsersHandler.deleteAccount(mActivity);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissal is skipped when the progress dialog is no longer added;
            // dismissAllowingStateLoss still works after the host has saved its state.
            if (mProgress != null && mProgress.isAdded()) {
                mProgress.dismissAllowingStateLoss();
                mProgress = null;
            }

            // deleteAccount returns nothing that is checked here, so logout and the switch to
            // EntryActivity follow in every case.
            Pop application = (Pop) mActivity.getApplication();
            application.logout(mActivity);

            Intent intent = new Intent(mActivity, EntryActivity.class);
            mActivity.startActivity(intent);

            // Posted after EntryActivity starts so other listeners can tear down; finishing the
            // current activity last keeps it usable for the calls above.
            EventBus.getDefault().post(new LogoutEvent(true));

            mActivity.finish();
        }
    }
}
