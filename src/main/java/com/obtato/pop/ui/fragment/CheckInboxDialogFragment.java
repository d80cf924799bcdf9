/*
 * Tells the user that an email was sent, showing the address when one is known. A continue button
 * then posts an EntryEvent over the default EventBus and dismisses the dialog. The address is read
 * once in onCreate and used by onCreateView.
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
import com.obtato.pop.event.EntryEvent;

import de.greenrobot.event.EventBus;

public class CheckInboxDialogFragment extends DialogFragment implements View.OnClickListener{

    public static final String DATA_EMAIL = "data_email";

    private String mEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments take precedence here, and the saved state is consulted only when the
        // fragment has no arguments at all.
        Bundle data = getArguments();

        if (data == null) {
            data = savedInstanceState;
        }

        // The email is read from the arguments, which are kept across recreation; if none was
        // given this read returns null, and the isEmpty check below keeps the default text then.
        mEmail = data.getString(DATA_EMAIL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_fragment_check_inbox, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // TextUtils.isEmpty treats null and "" alike, so in both cases the view keeps its layout
        // text; otherwise the address fills the email_sent format string.
        if (!TextUtils.isEmpty(mEmail)) {
            TextView tv = (TextView) root.findViewById(R.id.email_sent);
            tv.setText(getResources().getString(R.string.email_sent, mEmail));
        }

        root.findViewById(R.id.btn_continue).setOnClickListener(this);

        return root;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_continue:
                // Posts an EntryEvent built with 1 and 2, then dismisses the dialog; subscribers
                // decide what those values mean.
                EntryEvent event = new EntryEvent(1, 2);
                EventBus.getDefault().post(event);
                dismiss();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
