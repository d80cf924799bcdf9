/*
 * Account creation screen. It validates email, password and full name locally, then calls
 * startSignUp. On success, or when a sign-in started from its link returns OK, it returns
 * RESULT_OK and finishes. Server validation errors are shown on the matching fields, and a sign-up
 * failure without error details shows an alert.
 */
package com.dorvoto.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorvoto.R;
import com.dorvoto.api.gson.ErrorSignIn;
import com.dorvoto.db.entities.User;
import com.dorvoto.toolbox.InputValidator;
import com.dorvoto.ui.dialogs.DialogFragmentAlert;
import com.dorvoto.ui.widgets.InputField;

public class SignUpActivity extends SignInBaseActivity implements View.OnClickListener {

    private View createButton;
    private InputField email;
    private InputField fullName;
    private InputField password;
    private View signInLink;

    /**
     * Argument order is email, password, name, unlike the order in which onClick runs the checks.
     */
    private void flagErrors(String errEmail, String errPass, String errName) {
        email.setError(errEmail);
        password.setError(errPass);
        fullName.setError(errName);
    }

    /**
     * An OK from the SignInEmailActivity opened by the sign-in link ends this screen with OK too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Only the create button uses this listener; the sign-in link and close button have their own,
     * so any click here is a create attempt.
     */
    @Override
    public void onClick(View v) {
        String checkPassword = InputValidator.checkPasswordError(password.getEditText());
        String checkEmail = InputValidator.checkEmailValid(email.getEditText());
        String checkName = InputValidator.checkFullnameValid(fullName.getEditText());

        // All three checks run first, so every invalid field is flagged in one pass.
        if (checkPassword != null || checkEmail != null || checkName != null) {
            flagErrors(checkEmail, checkPassword, checkName);
            return;
        }
        // Clears errors from an earlier attempt before the request starts.
        flagErrors(null, null, null);
        hideSoftKeypad();
        startSignUp(fullName.getText().toString(), email.getText().toString(), password.getText()
                .toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        password = (InputField) findViewById(R.id.password_field);
        fullName = (InputField) findViewById(R.id.full_name_field);
        email = (InputField) findViewById(R.id.email_field);
        signInLink = findViewById(R.id.sign_in_link);
        signInLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signIn = new Intent(SignUpActivity.this, SignInEmailActivity.class);
                // Uses the shared request code 5009; onActivityResult does not distinguish request
                // codes.
                startActivityForResult(signIn, 5009);
            }
        });
        createButton = findViewById(R.id.signup_btn_create);
        createButton.setOnClickListener(this);
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Sets RESULT_OK so the caller, such as SignInChoiceActivity, also finishes.
     */
    @Override
    public void onSignInSuccess(User user) {
        super.onSignInSuccess(user);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * super dismisses the progress dialog first. Each field then gets the server's message for it;
     * without an ErrorSignIn the generic sign-up error alert is shown.
     */
    @Override
    protected void onSignUpError(Throwable t, ErrorSignIn errorSignIn) {
        super.onSignUpError(t, errorSignIn);
        if (errorSignIn != null) {
            flagErrors(errorSignIn.getEmailError(), errorSignIn.getPasswordError(),
                    errorSignIn.getNameError());
        } else {
            DialogFragmentAlert fragment = new DialogFragmentAlert();
            fragment.setTitle(R.string.dialog_signup_io_error_title);
            fragment.setMessage(R.string.dialog_signup_io_error_msg);
            fragment.show(getSupportFragmentManager(), "error-sign-up");
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
