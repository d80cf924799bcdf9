/*
 * Entry screen that offers either creating an account or signing in by email. Its explanatory text
 * depends on the "sign_in_from" extra. Both choices open a child activity with the same request
 * code. Any RESULT_OK coming back is passed to this screen's own caller, and the screen then
 * finishes.
 */
package com.dorvoto.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvoto.R;

public class SignInChoiceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values the caller may put in the "sign_in_from" extra; FROM_LOGIN is also the value used
     * when the extra is absent.
     */
    public final static int FROM_SHARE = 1;
    public final static int FROM_COMMENT = 2;
    public final static int FROM_LOGIN = 3;
    public final static int FROM_SESSION_ERROR = 4;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, so an OK from either child ends this screen with OK; a
        // cancel leaves the user here to choose again.
        if (resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Separate if statements rather than else-if; since the three ids differ, at most one
        // branch runs per click.
        if (v.getId() == R.id.close_button) {
            setResult(RESULT_CANCELED);
            finish();
        }

        if (v.getId() == R.id.signup_create_account) {
            Intent signUpIntent = new Intent(this, SignUpActivity.class);
            startActivityForResult(signUpIntent, 5009);
        }
        if (v.getId() == R.id.signin_email) {
            Intent signInIntent = new Intent(this, SignInEmailActivity.class);
            startActivityForResult(signInIntent, 5009);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_choice);

        View createAccountButton = findViewById(R.id.signup_create_account);
        createAccountButton.setOnClickListener(this);

        View signInButton = findViewById(R.id.signin_email);
        signInButton.setOnClickListener(this);

        View closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);

        TextView signInTitle = (TextView) findViewById(R.id.signin_title);
        TextView signInText = (TextView) findViewById(R.id.signin_text);
        // A missing extra reads as FROM_LOGIN; an unknown value such as 7 falls to the default
        // case, so both show the default text.
        final int requestFrom = getIntent().getIntExtra("sign_in_from", FROM_LOGIN);

        signInTitle.setText(R.string.sign_up_choice_title);

        switch (requestFrom) {
            case FROM_COMMENT:
                signInText.setText(R.string.sign_up_choice_text_comment);
                break;
            case FROM_SHARE:
                signInText.setText(R.string.sign_up_choice_text_share);
                break;
            case FROM_LOGIN:
                signInText.setText(R.string.sign_up_choice_text_default);
                break;
            case FROM_SESSION_ERROR:
                signInText.setText(R.string.sign_up_choice_expired);
                break;
            default:
                signInText.setText(R.string.sign_up_choice_text_default);
                break;
        }
    }
}
