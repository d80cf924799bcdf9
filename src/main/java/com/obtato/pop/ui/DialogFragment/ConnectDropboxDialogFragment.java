/*
 * Asks whether to connect the project to Dropbox; OK posts StartDropboxSync(ACTION_CONNECT), which
 * the project screen handles.
 */
package com.obtato.pop.ui.DialogFragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obtato.pop.R;
import com.obtato.pop.event.StartDropboxSync;

import de.greenrobot.event.EventBus;

/**
 * The dialog keeps no state or arguments and is rebuilt entirely in onCreateDialog, so a recreated
 * fragment shows the same dialog.
 */
public class ConnectDropboxDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only OK has a callback, so Cancel posts nothing.
        return new MaterialDialog.Builder(getActivity())
                .content(R.string.LINK_WITH_DROPBOX)
                .positiveText(R.string.OK)
                .negativeText(R.string.CANCEL)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The event reaches only subscribers registered on the default bus at the
                        // moment OK is pressed.
                        EventBus.getDefault().post(new StartDropboxSync(StartDropboxSync.ACTION_CONNECT));
                    }
                })
                .build();
    }
}
