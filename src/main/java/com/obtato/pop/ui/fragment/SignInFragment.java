/*
 * Signs the user in with email and password and reports success to the host activity. The host
 * must implement SignInFragmentListener; onAttach stores it, and it is used for the
 * forgot-password link and for a successful login. The sign-in button checks that both fields are
 * non-empty and then calls signIn, which starts a LoginTask, shows a progress dialog and hides the
 * keyboard. The task reports back through mLoginListener, which dismisses the dialog and notifies
 * the host only when the result string is non-empty.
 */
package com.obtato.pop.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtato.pop.FlurryEvents;
import com.obtato.pop.R;
import com.obtato.pop.tasks.LoginTask;
import com.obtato.pop.ui.DialogFragment.ProgressDialogFragment;
import com.obtato.pop.util.Log;

/**
 * Provides login function.
 */
public class SignInFragment extends FragmentBase {
    @SuppressWarnings("unused")
    private static final String TAG = SignInFragment.class.getSimpleName();
    /**
     * Always true and never read in the code shown.
     */
    private final boolean DEBUG_LOG = true;

    private EditText mEmail;
    private EditText mPassword;
    private ProgressDialogFragment mProgress;

    private LoginTask mSignInTask;

    /**
     * Fragment Action.
     */
    public interface SignInFragmentListener {
        /**
         * Called when signed in with email.
         */
        void signByEmailDone();

        void forgetPassword ();
    }

    private SignInFragmentListener mFragmentActions;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host without the interface only causes a log entry, and mFragmentActions stays null.
        try {
            mFragmentActions = (SignInFragmentListener)activity;
        } catch (java.lang.ClassCastException e) {
            Log.e(TAG,"activity must implement interface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onOptionsItemSelected would not receive the home item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_signin, container, false);

        mEmail = (EditText)root.findViewById(R.id.email);
        mPassword = (EditText)root.findViewById(R.id.password);

        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    boolean handled = false;
                    // The keyboard's Go action on the password field calls signIn directly,
                    // without the empty-field check the sign-in button does.
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        signIn();
                        handled = true;
                    }
                    return handled;
                }
            });

        root.findViewById(R.id.signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(mEmail.getText().toString()) ||
                        TextUtils.isEmpty(mPassword.getText().toString())) {
                    Toast.makeText(getActivity(), R.string.ERROR_EMAIL_PASSWD_CANT_EMPTY,
                            Toast.LENGTH_SHORT).show();
                    // Focus moves to the first empty field: email is checked before password.
                    if (mEmail != null && TextUtils.isEmpty(mEmail.getText().toString())) {
                        mEmail.requestFocus();
                    } else if (mPassword != null &&
                               TextUtils.isEmpty(mPassword.getText().toString())) {
                        mPassword.requestFocus();
                    }
                    return;
                }
                signIn();
            }
        });
        root.findViewById(R.id.forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryEvents.logEvent("action_entry_forget_password");
                mFragmentActions.forgetPassword();
            }
        });
        return root;
    }

    private void signIn() {
        mSignInTask = new LoginTask(getActivity(),mLoginListener,1);
        // The task receives email first, then password, as read from the fields at call time.
        mSignInTask.execute(mEmail.getText().toString(), mPassword.getText().toString());

        // The dialog is shown after the task starts; both listener paths dismiss it and clear
        // mProgress.
        mProgress = ProgressDialogFragment.getInstance(false);
        mProgress.show(getActivity().getSupportFragmentManager(),
                ProgressDialogFragment.class.getSimpleName());

        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both fields are passed, so the keyboard is hidden whichever of them held focus.
        imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The home button pops the back stack instead of running onBackPressed.
            case android.R.id.home:
                getFragmentManager().popBackStack();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        onCloseFragment(TAG);
    }

    private LoginTask.LoginTaskListener mLoginListener = new LoginTask.LoginTaskListener() {
        @Override
        public void cancel() {
            // Cancels the running task with interruption, then closes the dialog;
            // dismissAllowingStateLoss avoids an exception if state was already saved.
            if (mSignInTask != null) {
                mSignInTask.cancel(true);
            }
            if (mProgress != null) {
                mProgress.dismissAllowingStateLoss();
                mProgress = null;
            }
        }

        @Override
        public void done(String s) {
            // The finished task is dropped, so a later cancel does not act on it.
            mSignInTask = null;
            if (mProgress != null) {
                mProgress.dismissAllowingStateLoss();
                mProgress = null;
            }

            // A null or empty result counts as failure: the dialog closes and the listener is kept
            // so the user can try again. After a success the listener is set to null, so the host
            // is notified at most once.
            if (!TextUtils.isEmpty(s)) {
                mFragmentActions.signByEmailDone();
                mFragmentActions = null;
            }
        }
    };
}
