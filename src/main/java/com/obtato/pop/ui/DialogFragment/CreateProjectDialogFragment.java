/*
 * Collects a new project's name, web-sharing flag, device and orientation, then hands them to a
 * listener set through setupClickListener. Title, hint, initial text and privacy come from the
 * arguments or, after recreation, from the saved state. Tapping the device row opens a
 * SelectDeviceDialogFragment as a child and hides this dialog. The child's SelectDeviceEvent
 * arrives on the EventBus through onEvent, which shows this dialog again and stores the choice. OK
 * checks the name against the database before calling the listener. The listener itself never
 * dismisses the dialog, so closing it is left to whoever set the listener.
 */
package com.obtato.pop.ui.DialogFragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.obtato.pop.FlurryEvents;
import com.obtato.pop.R;
import com.obtato.pop.event.SelectDeviceEvent;
import com.obtato.pop.util.DatabaseUtils;

import de.greenrobot.event.EventBus;

public class CreateProjectDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Callback for the two buttons. onOkClick receives a non-empty name that passed the duplicate
     * check, the sharing flag, the device code and the orientation.
     */
    public interface EditTextDialogFragmentListener {
        void onOkClick(String text, boolean isPublic, int device, boolean portrait);

        void onCancelClick();
    }

    public static final String DATA_TITLE = "com.obtato.pop.data.TITLE";
    public static final String DATA_INITIAL = "com.obtato.pop.data.INITIAL";
    public static final String DATA_HINT = "com.obtato.pop.data.HINT";
    public static final String DATA_PRIVACY = "com.obtato.pop.data.PRIVACY";
    public static final String DATA_DEVICE = "com.obtato.pop.data.DEVICE";
    private static final String DATA_PORTRAIT = "com.obtato.pop.data.PORTRAIT";
    private String mTitle;
    private String mInitial;
    private String mHint;
    private EditText mEditText;
    private TextView mSelectDevice;
    private TextView mPrivacyHint;
    private CheckedTextView mShare;
    /**
     * These defaults apply until the arguments or saved state are read in onCreate, or until a
     * SelectDeviceEvent arrives.
     */
    private boolean mIsPublic = false;
    private boolean mPortrait = true;
    /**
     * Device code that updateDevice maps to a label. 0 shows the current-device string.
     */
    private int mDevice = 0;

    public static CreateProjectDialogFragment getInstance(String title,
                                                          String hint,
                                                          String inital,
                                                          boolean isPublic) {
        CreateProjectDialogFragment fragment = new CreateProjectDialogFragment();
        Bundle data = new Bundle();
        data.putString(DATA_TITLE, title);
        data.putString(DATA_HINT, hint);
        data.putString(DATA_INITIAL, inital);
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
        // The privacy flag is saved from the checkbox's own checked state, not from mIsPublic.
        outState.putBoolean(DATA_PRIVACY, mShare.isChecked());
        outState.putInt(DATA_DEVICE, mDevice);
        outState.putBoolean(DATA_PORTRAIT, mPortrait);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            mTitle = getArguments().getString(DATA_TITLE);
            mHint = getArguments().getString(DATA_HINT);
            mInitial = getArguments().getString(DATA_INITIAL);
            mIsPublic = getArguments().getBoolean(DATA_PRIVACY);
            // getInstance never stores DATA_DEVICE, so an instance built through it starts with
            // the default 0.
            mDevice = getArguments().getInt(DATA_DEVICE, 0);
            FlurryEvents.logEvent("view_create_project");
        } else {
            mTitle = savedInstanceState.getString(DATA_TITLE);
            mHint = savedInstanceState.getString(DATA_HINT);
            mInitial = savedInstanceState.getString(DATA_INITIAL);
            mIsPublic = savedInstanceState.getBoolean(DATA_PRIVACY);
            mDevice = savedInstanceState.getInt(DATA_DEVICE, 0);
            mPortrait = savedInstanceState.getBoolean(DATA_PORTRAIT, true);
        }
        // Registration happens in onCreate and is undone in onDestroy, so onEvent is received for
        // the fragment's whole lifetime, even while its view is gone.
        EventBus.getDefault().register(this);
    }

    public EditTextDialogFragmentListener mListener;

    /**
     * Re-shows the dialog that the device row's click hid, and does so even when the selection was
     * cancelled.
     */
    public void onEvent(SelectDeviceEvent event) {
        getDialog().show();

        // action 1 means the device selection was cancelled
        if (event.action == 1)
            return;

        mPortrait = event.portrait;
        mDevice = event.device;
        updateDevice();
    }

    /**
     * Sets the device row's label from mDevice. Any code outside -1 to 4 leaves the previous text
     * unchanged.
     */
    private void updateDevice() {
        switch (mDevice) {
            case 1:
                mSelectDevice.setText(R.string.device_nexus5);
                break;
            case 2:
                mSelectDevice.setText(R.string.device_iphone5);
                break;
            case 3:
                mSelectDevice.setText(R.string.device_iphone6);
                break;
            case 4:
                mSelectDevice.setText(R.string.device_iphone6_plus);
                break;
            case -1:
                mSelectDevice.setText(R.string.device_nexus4);
                break;
            case 0:
                mSelectDevice.setText(R.string.current_device);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_fragment_create_project, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        mEditText = (EditText) root.findViewById(R.id.edit_text);
        mEditText.setHint(mHint);
        // An empty or null initial value leaves the field blank so only the hint shows.
        if (!TextUtils.isEmpty(mInitial))
            mEditText.setText(mInitial);

        root.findViewById(R.id.ok).setOnClickListener(this);
        root.findViewById(R.id.cancel).setOnClickListener(this);

        final TextView title = (TextView) root.findViewById(R.id.title);
        TextView ok = (TextView) root.findViewById(R.id.ok);
        TextView cancel = (TextView) root.findViewById(R.id.cancel);
        Typeface tf = TypefaceHelper.get(getActivity(), "Roboto-Medium");
        ok.setTypeface(tf);
        cancel.setTypeface(tf);
        title.setTypeface(tf);

        mShare = (CheckedTextView) root.findViewById(R.id.web_sharing);
        mShare.setCheckMarkDrawable(R.drawable.button_checkbox);

        mSelectDevice = (TextView) root.findViewById(R.id.select_device);
        // The selector is opened with the current orientation and device so it can start from
        // them. This dialog is hidden, not dismissed, so its state stays intact until onEvent
        // shows it again.
        mSelectDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectDeviceDialogFragment fragment = SelectDeviceDialogFragment.getInstance(mPortrait, mDevice);
                fragment.show(getChildFragmentManager(), SelectDeviceDialogFragment.class.getSimpleName());
                getDialog().hide();
            }
        });
        // Runs after mSelectDevice is assigned so the label reflects the device restored in
        // onCreate.
        updateDevice();

        if (mIsPublic)
            mShare.setChecked(true);
        else
            mShare.setChecked(false);
        // CheckedTextView does not toggle itself on click, so the listener toggles it and copies
        // the new state into mIsPublic, which onOkClick receives.
        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckedTextView) v).toggle();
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
                case R.id.cancel:
                    mListener.onCancelClick();
                    break;
                case R.id.ok:
                    String title;
                    title = mEditText.getText().toString();
                    // An empty name becomes "Project" and skips the duplicate lookup. Only typed
                    // names are checked against existing projects.
                    if (TextUtils.isEmpty(title))
                        title = "Project";
                    else if (DatabaseUtils.isProjectNameExist(getActivity(), title)) {
                        Toast.makeText(getActivity(), getString(R.string.ERROR_PROJECT_TITLE_DUPLICATE), Toast.LENGTH_SHORT).show();
                        // A duplicate name only shows a toast and breaks out, so the listener is
                        // not called and the dialog stays open for another try.
                        break;
                    }
                    mListener.onOkClick(title, mIsPublic, mDevice, mPortrait);
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the listener and unregistering here ends all outside callbacks and event
        // delivery once the fragment is destroyed.
        mListener = null;
        EventBus.getDefault().unregister(this);
    }

    public void setupClickListener(EditTextDialogFragmentListener listener) {
        mListener = listener;
    }
}
