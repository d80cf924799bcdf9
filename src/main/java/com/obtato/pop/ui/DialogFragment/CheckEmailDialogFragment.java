/*
 * Shows a title-less confirmation dialog that displays one email address and reports the user's
 * answer over the default EventBus. A caller builds it with getInstance, which stores the address
 * in the fragment arguments. onCreateView reads the address back, from the saved state after a
 * recreation or from the arguments otherwise, and puts it in the text view. Either button posts a
 * CheckEmailEvent and then closes the dialog, so subscribers get exactly one answer per click.
 */
package com.obtato.pop.ui.DialogFragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.obtato.pop.R;

import de.greenrobot.event.EventBus;

public class CheckEmailDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Event posted by onClick: right is true for the right-hand button and false for the left-hand
     * one. As a non-static inner class, each instance is tied to the fragment that created it.
     */
    public class CheckEmailEvent {
        public boolean right = false;
        public CheckEmailEvent(boolean right) {
            this.right = right;
        }
    }

    private static final String DATA_EMAIL = "data_email";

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
        View root = inflater.inflate(R.layout.dialog_fragment_check_email,container,false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Saved state takes priority because onSaveInstanceState writes the same DATA_EMAIL key,
        // so the address survives a recreation.
        Bundle data = savedInstanceState == null? getArguments() : savedInstanceState;
        mEmail = data.getString(DATA_EMAIL);

        TextView email = (TextView)root.findViewById(R.id.email);
        email.setText(mEmail);

        // Both buttons go to this fragment's onClick, which tells them apart by view id.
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
        switch (v.getId()) {
            case R.id.right:
                // The event is posted before dismiss, so subscribers see the answer even though
                // the dialog then closes.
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
