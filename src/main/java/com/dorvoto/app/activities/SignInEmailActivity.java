/*
 * Email sign-in screen. It validates both fields locally before calling startSignIn, and it also
 * offers Dropbox and Facebook sign-in and a forgot-password link. Resource flags decide which
 * third-party buttons and which label appear. A successful sign-in returns RESULT_OK so parent
 * screens can finish too.
 */
package com.dorvoto.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.db.entities.User;
import com.dorvoto.toolbox.InputValidator;
import com.dorvoto.ui.widgets.InputField;

public class SignInEmailActivity extends SignInBaseActivity implements View.OnClickListener,
        InputField.OnLinkClickListener {

    private InputField email;

    private InputField password;

    /**
     * A null argument is passed straight through, so whichever check passed sends null to its
     * field.
     */
    private void flagErrors(String errorEmail, String errorPass) {
        email.setError(errorEmail);
        password.setError(errorPass);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_button) {
            finish();
        } else if (v.getId() == R.id.signin_with_dropbox) {
            hideSoftKeypad();
            startDropboxSignIn();
        } else if (v.getId() == R.id.signin_with_facebook) {
            hideSoftKeypad();
            startFacebookSignIn();
        } else if (v.getId() == R.id.signin_btn) {
            // Both checks run before returning, so both fields can show their errors at once; a
            // null result means the field is valid.
            String checkPassword = InputValidator.checkPasswordError(password.getEditText());
            String checkEmail = InputValidator.checkEmailValid(email.getEditText());

            if (checkPassword != null || checkEmail != null) {
                flagErrors(checkEmail, checkPassword);
                return;
            }

            // The keypad is hidden only once validation passes; on errors it stays open for
            // correction.
            hideSoftKeypad();
            startSignIn(email.getText(), password.getText());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_email);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        email = (InputField) findViewById(R.id.email_field);
        password = (InputField) findViewById(R.id.password_field);
        password.setOnLinkClickListener(this);

        // An optional "email-address" extra prefills the email field.
        String emailExtra = getIntent().getStringExtra("email-address");
        if (emailExtra != null) {
            email.setText(emailExtra);
        }

        // Example: facebook false and dropbox true shows the Dropbox label and hides the Facebook
        // button; both false hides the whole third-party block instead.
        boolean showFacebook = getResources().getBoolean(R.bool.supports_facebook_signin);
        boolean showDropbox = getResources().getBoolean(R.bool.supports_dropbox_signin);

        View signinButton = findViewById(R.id.signin_btn);
        signinButton.setOnClickListener(this);

        View dropboxButton = findViewById(R.id.signin_with_dropbox);
        dropboxButton.setOnClickListener(this);

        View facebookButton = findViewById(R.id.signin_with_facebook);
        facebookButton.setOnClickListener(this);

        View closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);

        TextView thirdPartyLabel = (TextView) findViewById(R.id.signin_third_party_label);

        if (showFacebook && showDropbox) {
            thirdPartyLabel.setText(R.string.signin_with_facebook_dropbox_label);
        } else if (showDropbox) {
            thirdPartyLabel.setText(R.string.signin_with_dropbox_label);
            facebookButton.setVisibility(View.GONE);
        } else if (showFacebook) {
            thirdPartyLabel.setText(R.string.signin_with_facebook_label);
            dropboxButton.setVisibility(View.GONE);
        } else {
            findViewById(R.id.third_party_signins).setVisibility(View.GONE);
        }
    }

    /**
     * The link inside the password field opens the forgot-password screen without expecting a
     * result.
     */
    @Override
    public void onLinkClick() {
        Intent signUp = new Intent(this, SignInForgotPassActivity.class);
        startActivity(signUp);
    }

    /**
     * RESULT_OK lets SignInChoiceActivity or SignUpActivity, when they launched this screen,
     * finish as well.
     */
    @Override
    public void onSignInSuccess(User user) {
        super.onSignInSuccess(user);
        setResult(RESULT_OK);
        finish();
    }
}
