/*
 * Asks the user to confirm an email address and reports the answer over the default EventBus. The
 * address comes from the arguments on first creation, or from the saved state after recreation,
 * and onSaveInstanceState writes it back under the same key. The right button posts
 * CheckEmailEvent(true) and the left button posts false; both then dismiss the dialog.
 */
package com.obtato.pop.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.obtato.pop.R;

import de.greenrobot.event.EventBus;

public class CheckEmailDialogFragment extends DialogFragment implements  View.OnClickListener {

    private static final String DATA_EMAIL = "data_email";

    /**
     * As a non-static inner class, each event keeps a reference to the fragment that posted it.
     */
    public class CheckEmailEvent {
        public boolean right = false;
        public CheckEmailEvent(boolean right) {
            this.right = right;
        }
    }

    private String mEmail;

    public static CheckEmailDialogFragment getInstance(String email) {
        Bundle data = new Bundle();
        data.putString(DATA_EMAIL, email);

        CheckEmailDialogFragment fragment = new CheckEmailDialogFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_fragment_check_email, container, false);
        // The title bar is removed before the view is returned, so the dialog shows only the
        // inflated layout.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle data = savedInstanceState;
        if (data == null) {
            data = getArguments();
        }

        mEmail = data.getString(DATA_EMAIL);

        TextView email = (TextView) root.findViewById(R.id.email);
        email.setText(mEmail);

        root.findViewById(R.id.right).setOnClickListener(this);
        root.findViewById(R.id.left).setOnClickListener(this);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(DATA_EMAIL, mEmail);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored and leave the dialog open.
        switch (v.getId()) {
            case R.id.right:
                EventBus.getDefault().post(new CheckEmailEvent(true));
                dismiss();
                break;
            case R.id.left:
                EventBus.getDefault().post(new CheckEmailEvent(false));
                dismiss();
                break;
        }
    }
}
