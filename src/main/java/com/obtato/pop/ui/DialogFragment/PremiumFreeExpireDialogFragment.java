/*
 * Tells the current user that a premium period has ended, naming them in the message, and offers
 * two buttons. Each button posts a PremiumFreeExpireEvent on the default EventBus and then
 * dismisses the dialog, so the choice is handled by whatever subscribes to that event and not
 * here.
 */
package com.obtato.pop.ui.DialogFragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obtato.pop.R;
import com.obtato.pop.util.DatabaseUtils;

import de.greenrobot.event.EventBus;

public class PremiumFreeExpireDialogFragment extends DialogFragment {
    public static PremiumFreeExpireDialogFragment getInstance(){
        PremiumFreeExpireDialogFragment fragment = new PremiumFreeExpireDialogFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.dialog_fragment_premiun_free_expire, container, false);
        TextView content = (TextView)root.findViewById(R.id.content);
        String name = DatabaseUtils.getCurrentUserName(getActivity());
        // The user name fills the placeholder in the premium_expire_message string.
        content.setText(getString(R.string.premium_expire_message, name));
        Button btn = (Button)root.findViewById(R.id.button_check_plan);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goPlan true marks the "check plan" choice for subscribers.
                EventBus.getDefault().post(new PremiumFreeExpireEvent(true));
                PremiumFreeExpireDialogFragment.this.dismiss();
            }
        });

        btn = (Button)root.findViewById(R.id.button_free_plan);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goPlan false marks the "free plan" choice.
                EventBus.getDefault().post(new PremiumFreeExpireEvent(false));
                PremiumFreeExpireDialogFragment.this.dismiss();
            }
        });

        return root;
    }

    /**
     * Carries the user's choice; goPlan is the only data subscribers receive.
     */
    public class PremiumFreeExpireEvent{
        public boolean goPlan = false;

        public PremiumFreeExpireEvent(boolean goPlan) {
            this.goPlan = goPlan;
        }
    }
}
