/*
 * Shows a confirmation message with up to three buttons and reports which button was pressed over
 * the default EventBus. The three getInstance overloads pack an id, title, message and either a
 * single-button flag or custom button texts into the arguments. onCreate reads them back from the
 * saved state or the arguments, and onSaveInstanceState writes every field again so a recreated
 * dialog looks the same. onCreateView applies the texts and visibility, and every button posts a
 * ConfirmDialogEvent with the dialog id, then dismisses. For example, getInstance("del", "",
 * "Sure?", "Yes", null, "No") shows no title bar, a right button labelled "Yes" and a left button
 * labelled "No". The center button is left untouched, and tapping "Yes" posts ("del", RIGHT).
 */
package com.obtato.pop.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.obtato.pop.R;

import de.greenrobot.event.EventBus;

public class ConfirmDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Every confirm dialog posts this same event type, so subscribers compare id to tell which
     * dialog answered; choice holds LEFT (0), RIGHT (1) or CENTER (2).
     */
    public class ConfirmDialogEvent {
        public static final int LEFT = 0;
        public static final int RIGHT = 1;
        public static final int CENTER = 2;

        public String id;
        public int choice = LEFT;

        public ConfirmDialogEvent(String id, int choice) {
            this.id = id;
            this.choice = choice;
        }
    }

    private static final String DATA_TITLE = "data_title";
    private static final String DATA_MESSAGE = "data_message";
    private static final String DATA_ID = "data_id";
    private static final String DATA_LEFT_BUTTON = "data_left_button";
    private static final String DATA_RIGHT_BUTTON = "data_right_button";
    private static final String DATA_CENTER_BUTTON = "data_center_button";
    private static final String DATA_SINGLE = "data_single";

    private String mTitle;
    private String mMessage;
    private String mId;
    private String mLeftMessage;
    private String mRightMessage;
    private String mCenterMessage;
    private boolean mSingle;

    @Override
    public void onClick(View v) {
        // Only these three buttons post an event; cancelling the dialog by back or an outside
        // touch posts nothing from this class.
        switch (v.getId()) {
            case R.id.right:
                EventBus.getDefault().post(new ConfirmDialogEvent(mId, ConfirmDialogEvent.RIGHT));
                dismiss();
                break;
            case R.id.center:
                EventBus.getDefault().post(new ConfirmDialogEvent(mId, ConfirmDialogEvent.CENTER));
                dismiss();
                break;
            case R.id.left:
                EventBus.getDefault().post(new ConfirmDialogEvent(mId, ConfirmDialogEvent.LEFT));
                dismiss();
                break;
        }
    }


    /**
     * No button texts are stored, so all three buttons keep their layout texts, and single reads
     * as false.
     */
    public static ConfirmDialogFragment getInstance(String id, String title, String message) {
        Bundle data = new Bundle();
        data.putString(DATA_ID, id);
        data.putString(DATA_TITLE, title);
        data.putString(DATA_MESSAGE, message);

        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * When single is true, onCreateView hides the left button and the right divider, leaving only
     * the right button, plus the center button if it has text.
     */
    public static ConfirmDialogFragment getInstance(String id, String title, String message, boolean single) {
        Bundle data = new Bundle();
        data.putString(DATA_ID, id);
        data.putString(DATA_TITLE, title);
        data.putString(DATA_MESSAGE, message);
        data.putBoolean(DATA_SINGLE, single);

        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * A null or empty text keeps that button's layout text; the center button is shown only when
     * centerMessage is non-empty.
     */
    public static ConfirmDialogFragment getInstance(String id, String title, String message, String rightMessage, String centerMessage, String leftMessage) {
        Bundle data = new Bundle();
        data.putString(DATA_ID, id);
        data.putString(DATA_TITLE, title);
        data.putString(DATA_MESSAGE, message);
        data.putString(DATA_RIGHT_BUTTON, rightMessage);
        data.putString(DATA_CENTER_BUTTON, centerMessage);
        data.putString(DATA_LEFT_BUTTON, leftMessage);

        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved state wins over the arguments; missing keys read as null, which the
        // TextUtils.isEmpty checks in onCreateView treat as "no custom text".
        Bundle data = savedInstanceState;
        if (data == null) {
            data = getArguments();
        }

        mTitle = data.getString(DATA_TITLE);
        mMessage = data.getString(DATA_MESSAGE);
        mId = data.getString(DATA_ID);
        mRightMessage = data.getString(DATA_RIGHT_BUTTON, null);
        mCenterMessage = data.getString(DATA_CENTER_BUTTON, null);
        mLeftMessage = data.getString(DATA_LEFT_BUTTON, null);
        // Dialogs built without the single flag fall back to false and keep the left button.
        mSingle = data.getBoolean(DATA_SINGLE, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nulls are written as well, so a recreated dialog reads back exactly the same set of
        // values.
        outState.putString(DATA_MESSAGE, mMessage);
        outState.putString(DATA_TITLE, mTitle);
        outState.putString(DATA_ID, mId);
        outState.putString(DATA_RIGHT_BUTTON, mRightMessage);
        outState.putString(DATA_CENTER_BUTTON, mCenterMessage);
        outState.putString(DATA_LEFT_BUTTON, mLeftMessage);
        outState.putBoolean(DATA_SINGLE, mSingle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-empty title is set and recoloured through the platform's internal title and
        // divider ids; an empty or null title removes the title bar instead.
        if (!TextUtils.isEmpty(mTitle)) {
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
        } else {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        View root = inflater.inflate(R.layout.dialog_confirm, container, false);

        TextView right = (TextView) root.findViewById(R.id.right);
        TextView center = (TextView) root.findViewById(R.id.center);
        TextView left = (TextView) root.findViewById(R.id.left);

        // All three buttons share this fragment's onClick, which tells them apart by view id.
        right.setOnClickListener(ConfirmDialogFragment.this);
        center.setOnClickListener(ConfirmDialogFragment.this);
        left.setOnClickListener(ConfirmDialogFragment.this);

        TextView tv = (TextView) root.findViewById(R.id.message);
        tv.setText(mMessage);

        if (!TextUtils.isEmpty(mRightMessage)) {
            right.setText(mRightMessage);
        }

        // Only this branch makes the center button and the left divider visible; otherwise they
        // keep whatever visibility the layout gives them.
        if (!TextUtils.isEmpty(mCenterMessage)) {
            center.setText(mCenterMessage);
            center.setVisibility(View.VISIBLE);
            root.findViewById(R.id.divider_left).setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(mLeftMessage)) {
            left.setText(mLeftMessage);
        }

        // This runs after the text assignments, so in single mode the left button stays hidden
        // even if a left text was set.
        if (mSingle) {
            left.setVisibility(View.GONE);
            root.findViewById(R.id.divider_right).setVisibility(View.GONE);
        }

        return root;
    }
}
