/*
 * Runs the sign-up screen. The sign-up button first checks that email, name and password are all
 * filled in, then shows the email in a confirmation dialog. Only a tap on OK starts a SignUpTask,
 * with a progress dialog shown. When sign-up succeeds, the same email and password go to a
 * LoginTask. When login is done, the progress dialog is dismissed, a sample project is generated
 * unless a preference flag says one exists, and a check-inbox dialog is shown whose Continue
 * button tells the host activity through SignUpFragmentListener. Sign-up failures become a
 * server-specific message or a generic error dialog.
 */
package com.obtato.pop.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obtato.pop.R;
import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.api.ApiErrorHandler;
import com.obtato.pop.api.ApiErrorStatus;
import com.obtato.pop.rest.ServerResponse;
import com.obtato.pop.tasks.GenerateSampleProjectTask;
import com.obtato.pop.tasks.LoginTask;
import com.obtato.pop.tasks.SignUpTask;
import com.obtato.pop.ui.DialogFragment.ProgressDialogFragment;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class SignUpFragment extends FragmentBase {

    private static final String TAG = SignUpFragment.class.getSimpleName();
    private SignUpTask mSignUpTask;
    private EditText mEmail;
    private EditText mName;
    private EditText mPassword;
    /**
     * Host activity, cast in onAttach. It stays null if the activity does not implement the
     * listener, since the cast failure is only logged, and it is cleared once signUpDone has been
     * delivered.
     */
    private SignUpFragmentListener mActions;
    private ProgressDialogFragment mProgress;
    private LoginTask mLoginTask;

    /**
     * Implemented by the host activity to learn that the whole sign-up, login and inbox
     * confirmation sequence has finished.
     */
    public static interface SignUpFragmentListener {
        public void signUpDone();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mActions = (SignUpFragmentListener) activity;
        } catch (ClassCastException ex) {
            Log.e(TAG, "activity must implement interface");
        }
    }

    /**
     * Callbacks of the running SignUpTask. Success chains straight into login, so the progress
     * dialog stays up across both tasks. Failure reports the error and drops the dialog.
     */
    private SignUpTask.SignUpListener mListener = new SignUpTask.SignUpListener() {

        @Override
        public void onDone(String email, String password) {
            // The login uses the email and password handed back by the sign-up task rather than
            // reading the text fields again.
            mLoginTask = new LoginTask(getActivity(), mLoginListener, 1);
            mLoginTask.execute(email, password);
        }

        @Override
        public void onException(Exception e) {
            handleException(e);
            // dismissAllowingStateLoss is used because the task may report after the activity
            // saved its state, when a plain dismiss would throw. Nulling the field makes later
            // callbacks skip it.
            if (mProgress != null) {
                mProgress.dismissAllowingStateLoss();
                mProgress = null;
            }

        }
    };

    private LoginTask.LoginTaskListener mLoginListener = new LoginTask.LoginTaskListener() {

        // Cancels the login task, interrupting it if it is running, and removes the progress
        // dialog. Unlike done, it leaves mLoginTask set.
        @Override
        public void cancel() {
            if (mLoginTask != null) {
                mLoginTask.cancel(true);
            }
            if (mProgress != null) {
                mProgress.dismissAllowingStateLoss();
                mProgress = null;
            }
        }

        @Override
        public void done(String email) {
            mLoginTask = null;
            if (mProgress != null) {
                mProgress.dismissAllowingStateLoss();
                mProgress = null;
            }
            // The dialog is dismissed first, but the follow-up steps need an attached activity, so
            // a login that finishes after the fragment was removed stops here.
            if (!isAdded()) {
                return;
            }
            // The sample project is generated only while the SAMPLE_PROJECT_CREATED flag is false,
            // for the user id stored under CURRENT_USER_ID. The task is started without waiting
            // for it.
            if (!PreferenceUtils.getBooleanSharePreference(getActivity(), "com.obtato.pop.pref.SAMPLE_PROJECT_CREATED")) {
                new GenerateSampleProjectTask(getActivity(),PreferenceUtils.getStringSharePreference(getActivity(), "com.obtato.pop.pref.CURRENT_USER_ID")).execute();
            }
            showCheckInboxDialogFragment(email);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_signup, container, false);
        mEmail = (EditText) root.findViewById(R.id.email);
        mName = (EditText) root.findViewById(R.id.username);
        mPassword = (EditText) root.findViewById(R.id.password);

        root.findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three fields must be non-empty. Any empty one shows a short toast, and no
                // request is made.
                if (TextUtils.isEmpty(mEmail.getText())
                    || TextUtils.isEmpty(mPassword.getText())
                    || TextUtils.isEmpty(mName.getText())) {
                    Toast.makeText(getActivity(), R.string.REMIND_CHECK_INFO, Toast.LENGTH_SHORT).show();
                    return;
                }
                showConfirmEmailDialogFragment();
            }
        });

        return root;
    }

    /**
     * Echoes the typed email for the user to confirm. Only the positive button starts signUp.
     */
    private void showConfirmEmailDialogFragment() {

        new MaterialDialog.Builder(getActivity())
                .title(R.string.REMIND_EMAIL_ADDRESS)
                .content(mEmail.getText().toString())
                .positiveText(R.string.OK)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        signUp();
                    }
                })
                .show();
    }

    private void showCheckInboxDialogFragment(String email) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.positiveText(R.string.CONTINUE);
        builder.customView(R.layout.dialog_fragment_check_inbox, false);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                // Notifies the host that sign-up is finished, then drops the reference to it.
                mActions.signUpDone();
                mActions = null;
            }
        });
        MaterialDialog dialog = builder.build();
        // The custom view is available after build(), so the email_sent text is filled with the
        // email before the dialog is shown.
        TextView tv = (TextView) dialog.getCustomView().findViewById(R.id.email_sent);
        tv.setText(getResources().getString(R.string.email_sent, email));
        dialog.show();
    }

    /**
     * Starts the task before showing the progress dialog. Both the sign-up failure path and the
     * following login end by dismissing mProgress.
     */
    private void signUp() {
        mSignUpTask = new SignUpTask(mListener,
                mName.getText().toString(),
                mEmail.getText().toString(),
                mPassword.getText().toString());
        mSignUpTask.execute();
        mProgress = ProgressDialogFragment.getInstance(false);
        mProgress.show(getActivity().getSupportFragmentManager(), ProgressDialogFragment.class.getSimpleName());
    }

    /**
     * Every menu item closes the fragment, and the event is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onCloseFragment(TAG);
        return true;
    }

    @Override
    public void onBackPressed() {
        onCloseFragment(TAG);
    }

    /**
     * Errors are tried in order. A status recognized by ApiErrorStatus.parse goes to
     * ApiErrorHandler. Otherwise a server response is matched against the sign-up error table.
     * Anything else, including a body that is not a number, ends in the generic UNKNOWN_ERROR
     * dialog.
     */
    private void handleException(Exception e) {
        Log.d(TAG, "handleException:" + e);
        if (e instanceof ApiCallException) {
            ApiCallException ex = (ApiCallException) e;
            ServerResponse response = ex.getServerResponse();
            ApiErrorStatus error = ApiErrorStatus.parse(response);
            if (error != null) {
                new ApiErrorHandler(getActivity()).handle(error);
                return;
            }
            if (response != null) {
                try {
                    showSignupErrorMessage(response);
                    return;
                } catch (NumberFormatException nfe) {
                    // A NumberFormatException from parseBody is swallowed here, so control falls
                    // through to the generic error dialog below.
                    Log.e(TAG, "handleException encounter exception:" + nfe);
                }
            }
        }
        Log.e(TAG, "handleException unknown exception, just tell user signup failed, exceptoin:" + e);
        // Shown only while attached, since getActivity returns null after the fragment is
        // detached.
        if (isAdded()) {
            ViewUtils.showErrorDialog(getActivity(), R.string.UNKNOWN_ERROR);
        }

    }

    private void showSignupErrorMessage(ServerResponse response) throws NumberFormatException {
        Log.w(TAG, "showSignupErrorMessage response:" + response);
        // The lookup key pairs the HTTP status with the numeric code in the body. Pair compares
        // both members with equals, so a freshly built pair finds the map entry. For example,
        // status 409 with body "41" gives (409, 41), which maps to error_msg_41.
        Pair<Integer, Integer> errCode = new Pair<Integer, Integer>(response.code, parseBody(response.body));
        Log.w(TAG, "errCode:" + errCode);
        // The table is rebuilt on each call and holds a single entry.
        Map<Pair<Integer, Integer>, Integer> err2msg = new HashMap<Pair<Integer, Integer>, Integer>();

        err2msg.put(new Pair<Integer, Integer>(409, 41),
                R.string.error_msg_41);

        // Unmapped codes are logged and fall back to the generic error.
        if (err2msg.containsKey(errCode)) {
            int msgId = err2msg.get(errCode);
            ViewUtils.showErrorDialog(getActivity(), msgId);
        } else {
            Log.e(TAG, "showSignupErrorMessage no matching code for:" + errCode);
            if (isAdded()) {
                ViewUtils.showErrorDialog(getActivity(), R.string.UNKNOWN_ERROR);
            }
        }
    }

    /**
     * Extracts the error code from a body that is either a bare number or a quoted one. Empty or
     * null bodies throw NumberFormatException, so the caller falls back to the generic message.
     */
    private int parseBody(String body) throws NumberFormatException {
        if (TextUtils.isEmpty(body)) {
            throw new NumberFormatException(body);
        }
        /**
         * format:
         * "41"
         */
        String[] segs = body.split("\"");
        // Splits on double quotes. An unquoted 41 yields one segment, which is parsed directly.
        // The quoted form yields an empty first segment and 41 second, so segs[1] is used.
        // Non-numeric text throws NumberFormatException.
        return segs.length == 1 ? Integer.parseInt(segs[0]) : Integer.parseInt(segs[1]);
    }
}
