/*
 * Lets the user pick one of three target devices and a portrait or landscape orientation, then
 * posts the choice on the EventBus when the dialog closes. The three checkboxes behave like a
 * radio group: checking a box, or tapping that row's icon, title or resolution, calls a helper
 * that checks that box and unchecks the other two. The orientation and device code start from the
 * arguments built by getInstance or from saved state, and onSaveInstanceState writes them back.
 * onDismiss posts the result unless the dialog was cancelled or the activity is being recreated
 * for a configuration change.
 */
package com.obtato.pop.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obtato.pop.FlurryEvents;
import com.obtato.pop.R;
import com.obtato.pop.event.SelectDeviceEvent;
import com.obtato.pop.util.ViewUtils;

import de.greenrobot.event.EventBus;

public class SelectDeviceDialogFragment extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private CheckBox mNexus5;
    private CheckBox mIPhone5;
    private CheckBox mCurrent;

    private ToggleButton mOrientation;
    private ImageView    mNexus5Orientation;
    private ImageView    mIPhone5Orientation;
    private ImageView    mCurrentOrientation;

    /**
     * Set by onCancel so that the onDismiss which follows posts no selection, because cancelling
     * posts its own event.
     */
    private boolean mIsCancel;

    /**
     * Stores the orientation as the string "portrait" or "landscape" and passes the device code
     * unchanged; onCreateView and onSaveInstanceState use the same two keys.
     */
    public static SelectDeviceDialogFragment getInstance(boolean isPortrait, int selectDevice) {
        SelectDeviceDialogFragment fragment = new SelectDeviceDialogFragment();
        Bundle data = new Bundle();
        if(isPortrait) {
            data.putString("data_orientation","portrait");
        } else {
            data.putString("data_orientation","landscape");

        }
        data.putInt("data_device",selectDevice);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a box becoming checked is acted on. The unchecks made by the helpers come back here
        // with isChecked false and fall through, and re-checking an already checked box fires no
        // change, so the calls do not loop.
        switch (buttonView.getId()) {
            case R.id.checkbox_nexus_5:
                if(isChecked)
                    nexus5Checked();
                break;
            case R.id.checkbox_iphone5:
                if(isChecked) {
                    iphone5Checked();
                }
                break;
            case R.id.checkbox_current_device:
                if(isChecked)
                    currentChecked();
                break;
        }
    }

    /**
     * Each helper sets all three boxes, so one box is left checked; for example, tapping the
     * iPhone 5 title while Nexus 5 is selected unchecks Nexus 5 and checks iPhone 5.
     */
    private void iphone5Checked() {
        mNexus5.setChecked(false);
        mIPhone5.setChecked(true);
        mCurrent.setChecked(false);
    }

    private void nexus5Checked() {
        mIPhone5.setChecked(false);
        mNexus5.setChecked(true);
        mCurrent.setChecked(false);
    }

    private void currentChecked() {
        mIPhone5.setChecked(false);
        mNexus5.setChecked(false);
        mCurrent.setChecked(true);
    }

    @Override
    public void onClick(View v) {
        // Each device row's icon, title and resolution all select that row's device, so the user
        // can tap anywhere on the row, not just the checkbox.
        switch (v.getId()) {
            case R.id.icon_nexus_5:
            case R.id.title_nexus_5:
            case R.id.resolution_nexus_5:
                nexus5Checked();
                break;
            case R.id.icon_iphone5:
            case R.id.title_iphone5:
            case R.id.resolution_iphone5:
                iphone5Checked();
                break;
            case R.id.icon_current_device:
            case R.id.title_current_device:
            case R.id.resolution_current_device:
                currentChecked();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle data;
        // After recreation the saved bundle replaces the arguments, so the user's last orientation
        // and device win over the initial values.
        if(savedInstanceState == null) {
            data = getArguments();
        } else {
            data = savedInstanceState;
        }
        // Any value other than "portrait", including a missing key, is treated as landscape.
        boolean portrait = "portrait".equals(data.getString("data_orientation"));
        int device = data.getInt("data_device");
        View root =  inflater.inflate(R.layout.dialog_fragment_select_device, container, false);

        mOrientation = (ToggleButton) root.findViewById(R.id.toggle_orientation);
        root.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mNexus5 = (CheckBox) root.findViewById(R.id.checkbox_nexus_5);
        mIPhone5 = (CheckBox) root.findViewById(R.id.checkbox_iphone5);
        mCurrent = (CheckBox) root.findViewById(R.id.checkbox_current_device);

        mNexus5Orientation = (ImageView) root.findViewById(R.id.icon_nexus_5);
        mIPhone5Orientation = (ImageView) root.findViewById(R.id.icon_iphone5);
        mCurrentOrientation = (ImageView) root.findViewById(R.id.icon_current_device);

        // The icons and toggle are set before the toggle's listener is attached, so this initial
        // state plays no rotation animation.
        if(portrait) {
            mOrientation.setChecked(true);
            mIPhone5Orientation.setImageResource(R.drawable.ic_device_apple_portrait);
            mNexus5Orientation.setImageResource(R.drawable.ic_device_portrait);
            mCurrentOrientation.setImageResource(R.drawable.ic_device_portrait);
        } else {
            mIPhone5Orientation.setImageResource(R.drawable.ic_device_apple_landscape);
            mNexus5Orientation.setImageResource(R.drawable.ic_device_landscape);
            mCurrentOrientation.setImageResource(R.drawable.ic_device_landscape);
            mOrientation.setChecked(false);
        }

        mOrientation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mIPhone5Orientation.setImageResource(R.drawable.ic_device_apple_portrait);
                    mNexus5Orientation.setImageResource(R.drawable.ic_device_portrait);
                    mCurrentOrientation.setImageResource(R.drawable.ic_device_portrait);
                    // The icons are swapped first and then rotated from -90 degrees back to 0
                    // around their centres over 500 ms, so the new portrait image appears to turn
                    // into place.
                    RotateAnimation rotate = new RotateAnimation(-90f,0f, Animation.RELATIVE_TO_SELF,0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setDuration(500);
                    mIPhone5Orientation.startAnimation(rotate);
                    mNexus5Orientation.startAnimation(rotate);
                    mCurrentOrientation.startAnimation(rotate);
                } else {
                    mIPhone5Orientation.setImageResource(R.drawable.ic_device_apple_landscape);
                    mNexus5Orientation.setImageResource(R.drawable.ic_device_landscape);
                    mCurrentOrientation.setImageResource(R.drawable.ic_device_landscape);
                    // For landscape the rotation starts at +90 degrees, turning the other way.
                    RotateAnimation rotate = new RotateAnimation(90f,0f, Animation.RELATIVE_TO_SELF,0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setDuration(500);
                    mIPhone5Orientation.startAnimation(rotate);
                    mNexus5Orientation.startAnimation(rotate);
                    mCurrentOrientation.startAnimation(rotate);
                }
            }
        });

        // device codes: 1 = Nexus 5, 4 = iPhone 5, 3 = current device
        if(device == 1) {
            // Any code other than 1, 4 or 3 leaves every box unchecked until the user picks one.
            nexus5Checked();
        } else if(device == 4) {
            iphone5Checked();
        } else if(device == 3) {
            currentChecked();
        }
        // The checkbox listeners are attached only after the initial selection is set, so setting
        // it does not pass through onCheckedChanged.
        mNexus5.setOnCheckedChangeListener(this);
        mIPhone5.setOnCheckedChangeListener(this);
        mCurrent.setOnCheckedChangeListener(this);
        root.findViewById(R.id.icon_nexus_5).setOnClickListener(this);
        root.findViewById(R.id.title_nexus_5).setOnClickListener(this);
        root.findViewById(R.id.resolution_nexus_5).setOnClickListener(this);

        root.findViewById(R.id.icon_iphone5).setOnClickListener(this);
        root.findViewById(R.id.title_iphone5).setOnClickListener(this);
        root.findViewById(R.id.resolution_iphone5).setOnClickListener(this);

        root.findViewById(R.id.icon_current_device).setOnClickListener(this);
        root.findViewById(R.id.title_current_device).setOnClickListener(this);
        root.findViewById(R.id.resolution_current_device).setOnClickListener(this);

        // The current-device row shows the size returned by ViewUtils.obtainDisplaySize; for
        // example, a 1080 by 1920 result reads "1080 X 1920 pixel".
        Point dimen = ViewUtils.obtainDisplaySize(getActivity());
        TextView tv = (TextView) root.findViewById(R.id.resolution_current_device);
        tv.setText(dimen.x + " X " + dimen.y + " pixel");
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("data_orientation", mOrientation.isChecked() ? "portrait" : "landscape");
        // The device code is worked out in the same order as onDismiss: Nexus 5 gives 1, then
        // iPhone 5 gives 4, and anything else gives 3, so a state with no box checked is saved as
        // the current device.
        outState.putInt("data_device", mNexus5.isChecked() ? 1 : (mIPhone5.isChecked() ? 4 : 3));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is logged only on first creation, so recreating the dialog after a
        // configuration change does not count a second view.
        if(savedInstanceState == null) {
            FlurryEvents.logEvent("view_choose_device");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mIsCancel = true;
        // A cancel posts a SelectDeviceEvent built from code 1 alone, with no orientation or
        // device.
        EventBus.getDefault().post(new SelectDeviceEvent(1));

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Nothing is posted after a cancel, or when the dismiss comes from the activity being
        // recreated for a configuration change, since the dialog is then rebuilt from saved state.
        if(!mIsCancel && !(getActivity() != null && getActivity().isChangingConfigurations())){
            // The default of 3 covers the case with no box checked; for example, with Nexus 5
            // checked and the toggle on, the event carries true and device 1.
            int device = 3;
            if(mNexus5.isChecked()) {
                device = 1;
            } else if(mIPhone5.isChecked()) {
                device = 4;
            }else if(mCurrent.isChecked()) {
                device = 3;
            }
            EventBus.getDefault().post(new SelectDeviceEvent(2, mOrientation.isChecked(), device));
        }
    }
}
