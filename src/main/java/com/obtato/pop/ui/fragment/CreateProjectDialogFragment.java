/*
 * Collects a new project's name, a public-sharing choice and a target device with orientation,
 * then hands them to a listener. State comes from the arguments on first creation or from the
 * saved state after recreation. The fragment is registered on the default EventBus from onCreate
 * until onDestroy. Tapping the device label opens a child SelectDeviceDialogFragment and hides
 * this dialog. That picker answers with a SelectDeviceEvent, and onEvent shows this dialog again
 * and applies the choice. OK and cancel go to the listener set through setupClickListener. This
 * class does not dismiss itself; the listener decides what happens next.
 */
package com.obtato.pop.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtato.pop.FlurryEvents;
import com.obtato.pop.R;
import com.obtato.pop.event.SelectDeviceEvent;
import com.obtato.pop.util.DatabaseUtils;

import de.greenrobot.event.EventBus;

public class CreateProjectDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String DATA_TITLE = "com.obtato.pop.data.TITLE";
    public static final String DATA_HINT = "com.obtato.pop.data.HINT";
    public static final String DATA_INITIAL = "com.obtato.pop.data.INITIAL";
    public static final String DATA_PRIVACY = "com.obtato.pop.data.PRIVACY";
    public static final String DATA_DEVICE = "com.obtato.pop.data.DEVICE";
    private static final String DATA_PORTRAIT = "com.obtato.pop.data.PORTRAIT";

    private String mTitle;
    private String mHint;
    private String mInitial;
    private EditText mEditText;
    private CheckedTextView mShare;
    /**
     * Defaults used until arguments or saved state say otherwise: private, portrait, and device
     * code 3, which updateDevice labels as the current device.
     */
    private boolean mIsPublic = false;
    private boolean mPortrait = true;
    private int mDevice = 3;
    private TextView mPrivacyHint;
    private TextView mSelectDevice;

    /**
     * Interface for listener
     *
     */
    public interface EditTextDialogFragmentListener {
        /**
         * device is one of the integer codes that updateDevice maps to labels, and portrait is the
         * orientation picked in the device dialog.
         */
        public void onOkClick(String text, boolean isPublic, int device, boolean portrait);
        public void onCancelClick();
    }

    /**
     * Listener for receiving OK/cancel events.
     */
    public EditTextDialogFragmentListener mListener;


    /**
     * Device and orientation are not stored here, so a new dialog starts with device 3 in
     * portrait.
     */
    public static CreateProjectDialogFragment getInstance(String title, String hint, String titleDefault, boolean isPublic) {
        CreateProjectDialogFragment fragment = new CreateProjectDialogFragment();
        Bundle data = new Bundle();
        data.putString(DATA_TITLE, title);
        data.putString(DATA_HINT, hint);
        data.putString(DATA_INITIAL, titleDefault);
        data.putBoolean(DATA_PRIVACY, isPublic);

        fragment.setArguments(data);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(DATA_TITLE, mTitle);
        outState.putString(DATA_HINT, mHint);
        outState.putString(DATA_INITIAL, mInitial);
        // The checkbox state is saved rather than mIsPublic; the two agree because the checkbox's
        // click handler copies its state into mIsPublic.
        outState.putBoolean(DATA_PRIVACY, mShare.isChecked());

        outState.putInt(DATA_DEVICE, mDevice);
        outState.putBoolean(DATA_PORTRAIT, mPortrait);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The analytics event is logged only on first creation, so recreation after rotation does
        // not log it a second time.
        if (savedInstanceState == null) {
            mTitle = getArguments().getString(DATA_TITLE);
            mHint = getArguments().getString(DATA_HINT);
            mInitial = getArguments().getString(DATA_INITIAL);
            mIsPublic = getArguments().getBoolean(DATA_PRIVACY);
            mDevice = getArguments().getInt(DATA_DEVICE, 3);
            FlurryEvents.logEvent("view_create_project");
        } else {
            mTitle = savedInstanceState.getString(DATA_TITLE);
            mHint = savedInstanceState.getString(DATA_HINT);
            mInitial = savedInstanceState.getString(DATA_INITIAL);
            mIsPublic = savedInstanceState.getBoolean(DATA_PRIVACY);
            mPortrait = savedInstanceState.getBoolean(DATA_PORTRAIT, true);
            mDevice = savedInstanceState.getInt(DATA_DEVICE, 3);
        }

        // Registration here is paired with the unregister call in onDestroy, which keeps onEvent
        // deliveries within this fragment's lifetime.
        EventBus.getDefault().register(this);
    }

    /**
     * Shows the dialog hidden when the picker opened; any action other than 1 applies the picked
     * device and orientation and refreshes the label, while action 1 keeps the previous values.
     */
    public void onEvent(SelectDeviceEvent event) {
        getDialog().show();
        if (event.action != 1) {
            mPortrait = event.portrait;
            mDevice = event.device;

            updateDevice();
        }
    }

    /**
     * Codes 1 to 4 each select a label; any other code leaves the text unchanged. mSelectDevice is
     * assigned in onCreateView, so this relies on the view having been created first.
     */
    private void updateDevice() {
        switch (mDevice) {
            case 2:
                mSelectDevice.setText(R.string.device_nexus4);
                break;
            case 1:
                mSelectDevice.setText(R.string.device_nexus5);
                break;
            case 4:
                mSelectDevice.setText(R.string.device_iphone5);
                break;
            case 3:
                mSelectDevice.setText(R.string.current_device);
                break;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_fragment_edit_text, container, false);

        // The title is always set, and, as in the other dialogs, the platform's title and divider
        // views are recoloured when their ids resolve.
        getDialog().setTitle(mTitle);

        int alertTitleId = getResources().getIdentifier("title", "id", "android");
        TextView alertTitle = (TextView) getDialog().getWindow().getDecorView().findViewById(alertTitleId);
        if (alertTitle != null) {
            alertTitle.setTextColor(getResources().getColor(R.color.orange));
        }

        int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
        View titleDivider = getDialog().getWindow().getDecorView().findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundResource(R.color.orange);
        }

        mEditText = (EditText) root.findViewById(R.id.edit_text);
        mEditText.setHint(mHint);

        // Without an initial name the field stays empty and shows the hint.
        if (!TextUtils.isEmpty(mInitial)) {
            mEditText.setText(mInitial);
        }

        root.findViewById(R.id.ok).setOnClickListener(this);
        root.findViewById(R.id.cancel).setOnClickListener(this);

        mShare = (CheckedTextView) root.findViewById(R.id.web_sharing);
        mShare.setCheckMarkDrawable(com.obtato.pop.R.drawable.button_checkbox);
        mSelectDevice = (TextView) root.findViewById(R.id.select_device);
        mSelectDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts from the current orientation and device, and uses the child
                // fragment manager so it belongs to this fragment. The dialog is hidden rather
                // than dismissed, which keeps this fragment and its fields alive until onEvent
                // shows it again.
                SelectDeviceDialogFragment selectDeviceDialog =
                        SelectDeviceDialogFragment.getInstance(mPortrait, mDevice);
                selectDeviceDialog.show(getChildFragmentManager(), SelectDeviceDialogFragment.class.getSimpleName());
                getDialog().hide();
            }
        });
        // Called only once mSelectDevice exists, so the label reflects a device restored from the
        // saved state.
        updateDevice();

        if (mIsPublic) {
            mShare.setChecked(true);
        } else {
            mShare.setChecked(false);
        }
        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckedTextView ctv = (CheckedTextView) view;
                // The view is toggled first, then read back, so mIsPublic always holds the state
                // that is now shown.
                ctv.toggle();
                mIsPublic = mShare.isChecked();
            }
        });

        mPrivacyHint = (TextView) root.findViewById(R.id.privacy_hint);

        return root;
    }

    @Override
    public void onClick(View view) {
        // With no listener set, both buttons do nothing.
        if (mListener != null) {
            switch (view.getId()) {
                case R.id.ok:
                    String title = mEditText.getText().toString();
                    // An empty name becomes "Project" and skips the duplicate check; a non-empty
                    // name that already exists shows a toast and breaks out without calling the
                    // listener. For example, typing an existing name such as "Home" leaves the
                    // dialog open with the toast.
                    if (TextUtils.isEmpty(title)) {
                        title = "Project";
                    } else {
                        // check duplication
                        if (DatabaseUtils.isProjectNameExist(getActivity(), title)) {
                            Toast.makeText(getActivity(), getString(R.string.ERROR_PROJECT_TITLE_DUPLICATE), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    mListener.onOkClick(title, mIsPublic, mDevice, mPortrait);
                    break;
                case R.id.cancel:
                    mListener.onCancelClick();
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the listener means the fragment no longer holds on to the caller once it is
        // destroyed.
        mListener = null;

        EventBus.getDefault().unregister(this);
    }

    public void setupClickListener(EditTextDialogFragmentListener listener) {
        mListener = listener;
    }


}
