/*
 * Shows a title-less congratulations dialog whose image and limits text depend on whether the plan
 * is pro. getFragment stores the flag in the arguments. onCreate restores it from the saved state
 * or the arguments, and onSaveInstanceState writes it back under the same key so the flag survives
 * recreation. onCreateView builds the text from that flag. The shortcut button only posts a
 * PlansNavigationEvent and leaves the dialog open.
 */
package com.obtato.pop.ui.DialogFragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtato.pop.R;
import com.obtato.pop.event.PlansNavigationEvent;

import de.greenrobot.event.EventBus;

public class CongratsDialogFragment extends DialogFragment {

    public static final String DATA_IS_PRO = "data_is_pro";

    private boolean mIsPro;

    public static CongratsDialogFragment getFragment(boolean isPro) {
        CongratsDialogFragment fragment = new CongratsDialogFragment();

        Bundle data = new Bundle();
        data.putBoolean(DATA_IS_PRO, isPro);
        fragment.setArguments(data);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the saved bundle is used instead of the arguments. Both hold
        // DATA_IS_PRO, so either source gives the same flag.
        Bundle data = savedInstanceState == null? getArguments(): savedInstanceState;
        mIsPro = data.getBoolean(DATA_IS_PRO);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DATA_IS_PRO, mIsPro);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is requested before the layout is inflated and returned, so the dialog
        // window has no title bar.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.dialog_fragment_congrats,container,false);
        root.findViewById(R.id.button_shortcut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the event and does not dismiss, so any closing of this dialog is left to
                // subscribers.
                EventBus.getDefault().post(new PlansNavigationEvent(2));
            }
        });


        TextView congratsContent = (TextView)root.findViewById(R.id.text_congrats);
        ImageView image = (ImageView)root.findViewById(R.id.image);
        // Both strings are placeholders for the congrats_content format string and are filled in
        // one of two ways.
        String projectLimit, shareLimit;
        // For pro, both limits show the unlimited string together with the large pro icon.
        if(mIsPro) {
            projectLimit = getString(R.string.unlimited);
            shareLimit = getString(R.string.unlimited);
            image.setImageResource(R.drawable.bg_icon_plans_pro_large);
        }
        else {
            image.setImageResource(R.drawable.bg_icon_plans_basic_large);
            // For basic, the numbers are converted to text so they can go into the same string
            // arguments as the pro case, giving "10" projects and "3" shares.
            projectLimit = Integer.toString(10);
            shareLimit = Integer.toString(3);
        }
        // The project limit fills the first format argument and the share limit the second. For a
        // basic plan the call is getString(congrats_content, "10", "3").
        congratsContent.setText(getString(R.string.congrats_content, projectLimit, shareLimit));
        return root;
    }
}
