/*
 * Validates signup fields from their TextViews. Each check returns a localized error string from
 * the view's Context, or null when the field passes.
 */
package com.dorvoto.toolbox;

import android.content.Context;
import android.widget.TextView;

import com.dorvoto.R;

public class InputValidator {
    /**
     * Only emptiness is tested, so any non-empty text passes, even a single space.
     */
    public static String checkEmailValid(TextView emailInput) {
        int strSize = emailInput.getText().toString().length();
        if(strSize == 0) {
            return emailInput.getContext().getString(R.string.signup_input_error_email);
        }

        return null;
    }

    public static String checkFullnameValid(TextView usernameInput) {
        int strSize = usernameInput.getText().toString().length();

        if (strSize == 0) {
            return usernameInput.getContext().getString(R.string.signup_input_error_fullname);
        }

        return null;
    }

    public static String checkPasswordError(TextView passwordInput) {
        Context context = passwordInput.getContext();
        String error = null;
        int strSize = passwordInput.getText().toString().length();

        // Both branches give the same message, so any length under 6 fails: "abc" returns the
        // error and "abcdef" returns null.
        if (strSize == 0) {
            error = context.getString(R.string.signup_input_error_pass);
        } else if (strSize < 6) {
            error = context.getString(R.string.signup_input_error_pass);
        }

        return error;
    }
}
