/*
 * Shows a single-choice list of five target devices plus a portrait/landscape toggle, and reports
 * the user's choice through EventBus. The initial orientation and checked row come in through the
 * arguments built by getInstance and are read in onCreateView. The shared mPortrait flag drives
 * which icon each row shows, both when rows are bound in DeviceAdapter.getView and when
 * notifyOrientationChange swaps and animates the icons of visible rows. Cancelling posts a
 * SelectDeviceEvent(1), while closing through the done button posts a SelectDeviceEvent(2) with
 * the toggle state and the checked row; the mIsCancel flag keeps both from being sent for one
 * close.
 */
package com.obtato.pop.ui.DialogFragment;

import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.obtato.pop.FlurryEvents;
import com.obtato.pop.R;
import com.obtato.pop.event.SelectDeviceEvent;
import com.obtato.pop.util.ViewUtils;

import de.greenrobot.event.EventBus;

public class SelectDeviceDialogFragment extends DialogFragment {


    private ListView mList;

    private boolean mPortrait;
    private ToggleButton mOrientation;
    /**
     * Set in onCancel so the onDismiss that follows a cancel does not post a second event.
     */
    private boolean mIsCancel;


    /**
     * Orientation is stored as the string "portrait" or "landscape", and device is the list
     * position to check. It should be 0 to 4 to match the adapter's five rows.
     */
    public static SelectDeviceDialogFragment getInstance(boolean portrait, int device) {
        SelectDeviceDialogFragment dialgo = new SelectDeviceDialogFragment();
        Bundle data = new Bundle();
        if(portrait) {
            data.putString("data_orientation", "portrait");
        } else {
            data.putString("data_orientation", "landscape");
        }
        data.putInt("data_device", device);
        dialgo.setArguments(data);
        return dialgo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle data;
        // A saved-state bundle is preferred when present; otherwise the arguments from getInstance
        // are used.
        if(savedInstanceState==null) {
            data= getArguments();
        } else {
            data = savedInstanceState;
        }

        View rootView = inflater.inflate(R.layout.dialog_fragment_select_device,container,false);

        int device = data.getInt("data_device");
        Typeface font = TypefaceHelper.get(getActivity(), "Roboto-Medium");
        ((TextView)rootView.findViewById(R.id.title)).setTypeface(font);
        ((TextView)rootView.findViewById(R.id.done)).setTypeface(font);

        // Any value other than "portrait", including a missing key, is treated as landscape.
        mPortrait = "portrait".equals(data.getString("data_orientation"));

        mList = (ListView)rootView.findViewById(R.id.list);
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // mPortrait must already be set here, because getView reads it to choose each row's icon.
        DeviceAdapter adapter = new DeviceAdapter();
        mList.setAdapter(adapter);
        // The device index is used directly as a row position, e.g. device 2 checks the third row.
        mList.setItemChecked(device, true);

        mOrientation = (ToggleButton)rootView.findViewById(R.id.toggle_orientation);

        // This is called before the change listener is attached, so the initial state does not
        // trigger notifyOrientationChange or its animation.
        if(mPortrait) {
            mOrientation.setChecked(true);
        }
        rootView.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mOrientation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // A checked toggle means portrait, and the same mapping is reported by onDismiss
                // through mOrientation.isChecked().
                if (isChecked) {
                    mPortrait = true;
                } else {
                    mPortrait = false;
                }
                notifyOrientationChange();
            }
        });

        // This is requested before the view is returned, while the dialog has no content yet,
        // because a window feature cannot be requested once content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view event is logged only on first creation, not when the fragment is recreated from
        // saved state.
        if (savedInstanceState == null) {
            FlurryEvents.logEvent("view_choose_device");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(getArguments());
        if (mList != null) {
            outState.putString("data_orientation", mPortrait ? "portrait" : "landscape");
            outState.putInt("data_device", mList.getCheckedItemPosition());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mIsCancel = true;
        // When a dialog is cancelled, onDismiss runs after this, so the flag must be set before
        // that happens.
        EventBus.getDefault().post(new SelectDeviceEvent(1));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!mIsCancel && !(getActivity() != null && getActivity().isChangingConfigurations())) {
            // This is reached by the done button or any other dismiss that is not a cancel. It
            // sends the orientation and the checked position, which is the row the user chose.
            EventBus.getDefault().post(new SelectDeviceEvent(2, mOrientation.isChecked(),
                    mList.getCheckedItemPosition()));
        }
    }

    public void notifyOrientationChange() {
        // Only rows currently attached to the list are walked. Rows off screen pick up the new
        // icon from mPortrait when getView binds them again.
        for (int i = 0; i < mList.getChildCount(); i++) {
            View view = mList.getChildAt(i);
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder != null) {
                if (mPortrait) {
                    // The new portrait icon starts rotated -90 degrees and turns to 0 around its
                    // centre over 500 ms. The landscape branch starts from +90 instead.
                    RotateAnimation animation = new RotateAnimation(-90f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(500);
                    // isAndroid, set in getView, selects which icon family the row uses.
                    if (holder.isAndroid) {
                        holder.icon.setImageResource(R.drawable.ic_device_portrait);
                    } else {
                        holder.icon.setImageResource(R.drawable.ic_device_apple_portrait);
                    }
                    holder.icon.startAnimation(animation);
                } else {
                    RotateAnimation animation = new RotateAnimation(90f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(500);
                    if (holder.isAndroid) {
                        holder.icon.setImageResource(R.drawable.ic_device_landscape);
                    } else {
                        holder.icon.setImageResource(R.drawable.ic_device_apple_landscape);
                    }
                    holder.icon.startAnimation(animation);
                }
            }
        }

    }


    private class DeviceAdapter extends BaseAdapter {

        public DeviceAdapter() {
        }


        @Override
        public int getCount() {
            // The count is fixed at five rows, positions 0 to 4, matching the cases in getView.
            return 5;
        }

        @Override
        public Object getItem(int i) {
            // An Integer equal to the position is returned for 0 to 4, and null for any other
            // position.
            Integer device = null;
            switch (i) {
                case 0:
                    device = 0;
                    break;
                case 1:
                    device = 1;
                    break;
                case 2:
                    device = 2;
                    break;
                case 3:
                    device = 3;
                    break;
                case 4:
                    device = 4;
                    break;
            }
            return device;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // The view-holder pattern is used: lookups run once per inflated row, and recycled
            // rows reuse the holder stored in the tag.
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_select_device, viewGroup, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.textTitle = (TextView) view.findViewById(R.id.title);
                holder.textDescription = (TextView) view.findViewById(R.id.description);
                holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            switch (i) {
                case 0:
                    if (mPortrait) {
                        holder.icon.setImageResource(R.drawable.ic_device_portrait);
                    } else {
                        holder.icon.setImageResource(R.drawable.ic_device_landscape);
                    }
                    holder.textTitle.setText(R.string.current_device);
                    // Row 0 describes the running device, e.g. a display size of 1080 by 1920
                    // produces "1080 X 1920 pixel".
                    Point point = ViewUtils.obtainDisplaySize(getActivity());
                    holder.textDescription.setText(point.x + " X " + point.y + " pixel");
                    // isAndroid must be reassigned for every row because a recycled holder keeps
                    // the value from the row it showed before.
                    holder.isAndroid = true;
                    break;
                case 1:
                    if (mPortrait) {
                        holder.icon.setImageResource(R.drawable.ic_device_portrait);
                    } else {
                        holder.icon.setImageResource(R.drawable.ic_device_landscape);
                    }
                    holder.textTitle.setText(R.string.device_nexus5);
                    holder.textDescription.setText(R.string.nexus_5_resolution);
                    holder.isAndroid = true;
                    break;
                case 2:
                    if (mPortrait) {
                        holder.icon.setImageResource(R.drawable.ic_device_apple_portrait);
                    } else {
                        holder.icon.setImageResource(R.drawable.ic_device_apple_landscape);
                    }
                    holder.textTitle.setText(R.string.device_iphone5);
                    holder.textDescription.setText(R.string.iphone5_resolution);
                    holder.isAndroid = false;
                    break;
                case 3:
                    if (mPortrait) {
                        holder.icon.setImageResource(R.drawable.ic_device_apple_portrait);
                    } else {
                        holder.icon.setImageResource(R.drawable.ic_device_apple_landscape);
                    }
                    holder.textTitle.setText(R.string.device_iphone6);
                    holder.textDescription.setText(R.string.iphone6_resolution);
                    holder.isAndroid = false;
                    break;
                case 4:
                    if (mPortrait) {
                        holder.icon.setImageResource(R.drawable.ic_device_apple_portrait);
                    } else {
                        holder.icon.setImageResource(R.drawable.ic_device_apple_landscape);
                    }
                    holder.textTitle.setText(R.string.device_iphone6_plus);
                    holder.textDescription.setText(R.string.iphone6_plus_resolution);
                    holder.isAndroid = false;
                    break;

            }
            return view;
        }
    }

    /**
     * The holder is attached to each row view as its tag, and both getView and
     * notifyOrientationChange read it from there.
     */
    class ViewHolder {

        /**
         * True for rows 0 and 1, false for rows 2 to 4. It chooses between the two icon families
         * when orientation changes.
         */
        boolean isAndroid;

        public ImageView icon;

        public TextView textTitle;

        public TextView textDescription;

        public CheckBox checkbox;
    }
}
