package com.obtato.pop.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Shows a dialog built by MaterialDialog.Builder from optional intent extras, and closes itself when the dialog is
 * dismissed.
 */
public class ErrorActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown on every create, including after recreation, so the dialog is shown again after rotation.
        String errorTitle = getIntent().getStringExtra("data_title");
        String errorContent = getIntent().getStringExtra("data_content");
        String positiveText = getIntent().getStringExtra("data_positive_text");

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        if (errorTitle != null) {
            builder.title(errorTitle);
        }

        if (errorContent != null) {
            builder.content(errorContent);
        }

        if (positiveText != null) {
            builder.positiveText(positiveText);
        }

        // Any dismissal, including a button press or cancel, ends the activity so it never
        // stays open without its dialog.
        builder.dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }
}
