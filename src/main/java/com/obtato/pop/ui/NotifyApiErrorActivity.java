/*
 * Shows an API error as a dialog fragment hosted by an otherwise empty activity, and the host
 * lives only as long as that dialog. onCreate copies the title, message and button extras from the
 * launching intent into NotifyApiErrorDialog.newInstance, and then shows the dialog under the tag
 * "dialog". The dialog keeps only non-null values in its arguments. Whether a key is present then
 * decides if the title bar and message are set and what the positive button does. Cancelling or
 * dismissing the dialog finishes the host activity, except during a configuration change.
 */
package com.obtato.pop.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.obtato.pop.R;

public class NotifyApiErrorActivity extends PopActivityBase {
    private final static String TAG = "notify-api-error-activity";
    private final static boolean DEBUG_LOG = false;

    /**
     * Callers put these keys on the launching intent. The dialog's own argument bundle writes the
     * same names as literals, so renaming a constant here does not rename those keys.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_POSITIVE_TEXT = "positive_text";
    public static final String EXTRA_POSITIVE_INTENT = "positive_intent";
    public static final String EXTRA_NEGATIVE_TEXT = "negative_text";
    public static final String EXTRA_NEGATIVE_INTENT = "negative_intent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any fragment already tagged "dialog" is removed in the same transaction that shows the
        // new one, so only one error dialog stays attached; addToBackStack(null) records the whole
        // transaction.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        final Intent intent = getIntent();
        String title = intent.getStringExtra(EXTRA_TITLE);
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        String positiveText = intent.getStringExtra(EXTRA_POSITIVE_TEXT);
        // getParcelableExtra returns null when the extra is absent, and newInstance then leaves
        // that key out of the dialog's arguments.
        Intent positiveIntent = intent.getParcelableExtra(EXTRA_POSITIVE_INTENT);
        String negativeText = intent.getStringExtra(EXTRA_NEGATIVE_TEXT);
        Intent negativeIntent = intent.getParcelableExtra(EXTRA_NEGATIVE_INTENT);

        // Create and show the dialog.
        DialogFragment fragment = NotifyApiErrorDialog.newInstance(title, message, positiveText, positiveIntent, negativeText, negativeIntent);
        // show(ft, tag) adds the fragment under "dialog" and commits the transaction built above.
        fragment.show(ft, "dialog");
    }

    /**
     * Reports TAG as this activity's name.
     */
    @Override
    public String getActivityName() {
        return TAG;
    }

    public static class NotifyApiErrorDialog extends DialogFragment {

        public NotifyApiErrorDialog() {
        }

        /**
         * Each value is stored only when it is non-null, so later containsKey checks mean "the
         * caller supplied this". For example, a null title leaves no "title" key, and the dialog
         * then drops its title bar.
         */
        public static NotifyApiErrorDialog newInstance(String title,
                                            String message,
                                            String positiveText,
                                            Intent positiveIntent,
                                            String negativeText,
                                            Intent negativeIntent) {
            NotifyApiErrorDialog frag = new NotifyApiErrorDialog();
            Bundle args = new Bundle();
            if (title != null)
                args.putString("title", title);
            if (message != null)
                args.putString("message", message);
            if (positiveText != null) {
                args.putString("positive_text", positiveText);
            }
            if (positiveIntent != null) {
                args.putParcelable("positive_intent", positiveIntent);
            }
            if (negativeText != null) {
                args.putString("negative_text", negativeText);
            }
            if (negativeIntent != null) {
                args.putParcelable("negative_intent", negativeIntent);
            }
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The saved state is read first and the arguments only when it is null; if the "title"
            // key is absent, the title feature is turned off here, before the dialog's content is
            // set.
            Dialog dialog = super.onCreateDialog(savedInstanceState);

            Bundle args = savedInstanceState;
            if (savedInstanceState == null) {
                args = getArguments();
            }

            if (!args.containsKey("title")) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }

            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Uses the same source rule as onCreateDialog, so the title decision there and the
            // title text here come from the same bundle.
            Bundle args = savedInstanceState;
            if (savedInstanceState == null) {
                args = getArguments();
            }

            if (args.containsKey("title")) {
                getDialog().setTitle(args.getString("title"));

                // Looks up the platform's internal title and divider views by name; if either id
                // resolves to no view, findViewById returns null and that colour call is skipped.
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
            }

            // When no "message" key is present, the message view keeps the text from the layout.
            View root = inflater.inflate(R.layout.dialog_alert, container, false);
            TextView message = (TextView) root.findViewById(R.id.message);
            if (args.containsKey("message"))
                message.setText(args.getString("message"));

            TextView positive = (TextView) root.findViewById(R.id.ok);
            // With no positive intent, tapping the button only dismisses the dialog, which then
            // finishes the activity through onDismiss. With an intent, tapping starts that
            // activity and leaves this dialog showing.
            final Intent intent = args.getParcelable("positive_intent");
            if (args.containsKey("positive_text")){
                positive.setText(args.getString("positive_text"));
            }
            if (intent == null) {
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            } else {
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(intent);
                    }
                });
            }

            return root;
        }

        /**
         * Back or a touch outside cancels the dialog and finishes the host activity.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            getActivity().finish();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // While the activity is being recreated for a configuration change it is left alone;
            // any other dismissal, such as the positive button calling dismiss(), finishes it.
            if (!getActivity().isChangingConfigurations()) {
                getActivity().finish();
            }
        }

    }

}
