/*
 * Shows one alert, titled from the dialog_synced_items_gone strings, over an empty content view,
 * and finishes the activity when its positive button is pressed.
 */
package com.dorvoto.app.activities;

import android.os.Bundle;
import android.view.View;

import com.dorvoto.R;
import com.dorvoto.ui.dialogs.DialogFragmentAlert;

public class DialogActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
        // Only on first creation; after recreation the dialog already restored by the fragment
        // manager is reused rather than stacked.
        if (savedInstanceState == null)
            new GoneDialogFragment().show(getSupportFragmentManager(), "dialog");
    }

    public static final class GoneDialogFragment extends DialogFragmentAlert {

        public GoneDialogFragment() {
            setTitle(R.string.dialog_synced_items_gone_title);
            setMessage(R.string.dialog_synced_items_gone_msg);
        }

        @Override
        public void onPositiveButtonClick() {
            super.onPositiveButtonClick();
            // Closes the host, which holds nothing but this dialog.
            getActivity().finish();
        }
    }

}
