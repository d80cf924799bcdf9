/*
 * Password reset screen. It validates the email locally, then shows a progress dialog and hands
 * the request to a retained headless fragment. That fragment reports back through onForgotPassFail
 * or onForgotPassSuccess. Server email errors appear on the field and other failures in an alert.
 * Success shows a dialog whose positive button closes the screen.
 */
package com.dorvoto.app.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dorvoto.R;
import com.dorvoto.api.ApiListener;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.gson.ErrorSignIn;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.toolbox.InputValidator;
import com.dorvoto.ui.dialogs.DialogFragmentAlert;
import com.dorvoto.ui.dialogs.DialogFragmentProgress;
import com.dorvoto.ui.widgets.InputField;

public class SignInForgotPassActivity extends BaseActivity implements View.OnClickListener {

    private InputField email;

    /**
     * Passing null clears the field's error.
     */
    private void flagErrors(String errEmail) {
        email.setError(errEmail);
    }

    @Override
    public void onClick(View v) {
        // Any click other than close is treated as the reset button, the only other view given
        // this listener.
        if (v.getId() == R.id.close_button) {
            finish();
            return;
        }

        // A non-null result is the error text to show; a valid email continues to the request.
        String checkEmail = InputValidator.checkEmailValid(email.getEditText());
        if (checkEmail != null) {
            flagErrors(checkEmail);
            return;
        }

        hideSoftKeypad();
        DialogFragmentProgress progress = new DialogFragmentProgress();
        progress.setMessage(R.string.progress_reset_pass_message);
        progress.show(getSupportFragmentManager(), "forgot-progress");
        // The progress dialog is tagged "forgot-progress" so both result handlers can dismiss it.
        new RetainedForgotPassFragment().run(this, getSupportFragmentManager(), email.getText()
                .toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_forgot_pass);

        email = (InputField) findViewById(R.id.email_field);

        View signinButton = findViewById(R.id.forgot_pass_btn);
        signinButton.setOnClickListener(this);

        View closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
    }

    /**
     * An email error from the server is shown on the field; anything else, including a null
     * ErrorSignIn, gets the generic reset-failure alert.
     */
    public void onForgotPassFail(final Throwable t, ErrorSignIn errorSignIn) {
        dismissDialog(getSupportFragmentManager(), "forgot-progress");
        if (errorSignIn != null && errorSignIn.getEmailError() != null) {
            flagErrors(errorSignIn.getEmailError());
        } else {
            DialogFragmentAlert dialog = new DialogFragmentAlert();
            dialog.setTitle(R.string.dialog_reset_pass_io_error_title);
            dialog.setMessage(R.string.dialog_reset_pass_io_error_msg);
            dialog.show(getSupportFragmentManager(), "error-sign-up");
        }
    }

    /**
     * Uses SuccessDialog so confirming the message also closes this screen.
     */
    public void onForgotPassSuccess() {
        dismissDialog(getSupportFragmentManager(), "forgot-progress");
        DialogFragmentAlert dialog = new SuccessDialog();
        dialog.setTitle(R.string.dialog_reset_pass_title);
        dialog.setMessage(R.string.dialog_reset_pass_msg);
        dialog.show(getSupportFragmentManager(), "reset-success");
    }

    /**
     * Retained headless fragment that adds itself under "forgot-pass", sends the reset request,
     * and passes the outcome to the activity through report.
     */
    public static class RetainedForgotPassFragment extends RetainedRequestFragment {

        // data object we want to retain
        private SignInForgotPassActivity forgotActivity;

        /**
         * Retaining the instance keeps the request alive across recreation; onAttach then
         * re-points forgotActivity at the new activity.
         */
        public RetainedForgotPassFragment() {
            // this method is only called once for this fragment
            setRetainInstance(true);
        }

        /**
         * forgotActivity is set only here, so the fragment must be attached before report's
         * runnables call into it; the cast throws for any other host.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // request a reference to the parent activity
            this.forgotActivity = (SignInForgotPassActivity) context;
        }

        /**
         * The fragment is committed before the request so it is attached when results come back.
         */
        public void run(Context context, FragmentManager fragmentManager, String email) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, "forgot-pass");
            ft.commit();

            RestApi restApi = RestApi.get(context);

            restApi.doForgotPass(email, new ApiListener<Void, ErrorSignIn>(context) {

                @Override
                public void onErrorResponse(final Throwable error, final ErrorSignIn errorResponse, int statusCode) {
                    report(new Runnable() {
                        @Override
                        public void run() {
                            forgotActivity.onForgotPassFail(error, errorResponse);
                        }
                    });
                }

                @Override
                public void onResponse(Context context, DbHelper dbHelper, Void response) {
                    // The response body is Void; reaching this callback alone means the reset
                    // request succeeded.
                    report(new Runnable() {
                        @Override
                        public void run() {
                            forgotActivity.onForgotPassSuccess();
                        }
                    });
                }

            });
        }
    }

    /**
     * Alert whose positive button finishes the hosting activity.
     */
    public static class SuccessDialog extends DialogFragmentAlert {
        @Override
        public void onPositiveButtonClick() {
            getActivity().finish();
        }
    }

}
