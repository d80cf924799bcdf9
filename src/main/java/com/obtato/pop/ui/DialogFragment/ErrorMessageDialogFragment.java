/*
 * Shows an error title and message, read from the arguments under com.obtato.pop.data.TITLE and
 * com.obtato.pop.data.ERROR_MESSAGE, with an OK button that closes it.
 */
package com.obtato.pop.ui.DialogFragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obtato.pop.R;

public class ErrorMessageDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle data = getArguments();
        return new MaterialDialog.Builder(getActivity())
                .title(data.getString("com.obtato.pop.data.TITLE"))
                .content(data.getString("com.obtato.pop.data.ERROR_MESSAGE"))
                .positiveText(R.string.OK)
                .build();
    }
}
