/*
 * Hosts the sign-in, sign-up and forgot-password fragments in the content area and routes what
 * they report. Intent extras choose the first fragment, and currentFragmentTag follows whichever
 * fragment is showing so back and the home button can be handed to it. The flags and the tag are
 * saved and restored across recreation. A finished sign-up or email sign-in marks the app logged
 * in, opens the main screen and closes this one.
 */
package com.obtato.pop.ui.widget;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;

import com.obtato.pop.Pop;
import com.obtato.pop.ui.MainActivity;
import com.obtato.pop.ui.PopActivityBase;
import com.obtato.pop.ui.fragment.ForgetPasswordFragment;
import com.obtato.pop.ui.fragment.FragmentBase;
import com.obtato.pop.ui.fragment.SignInFragment;
import com.obtato.pop.ui.fragment.SignUpFragment;

/**
 * 登录、注册界面
 */
public class LogInSignUpActivity extends PopActivityBase implements SignInFragment.SignInFragmentListener,
        SignUpFragment.SignUpFragmentListener, FragmentBase.FragmentActions {
    public static final String TAG = LogInSignUpActivity.class.getSimpleName();
    private boolean goSignUp = false;
    private boolean goLogIn = false;
    private String currentFragmentTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read only on first creation; after recreation the saved values win.
        if (savedInstanceState == null) {
            goLogIn = getIntent().getBooleanExtra("data.go_log_in", false);
            goSignUp = getIntent().getBooleanExtra("data.go_sign_up", false);
            currentFragmentTag = getIntent().getStringExtra("data.current.fragment");
        } else {
            goLogIn = savedInstanceState.getBoolean("data.go_log_in", false);
            goSignUp = savedInstanceState.getBoolean("data.go_sign_up", false);
            currentFragmentTag = savedInstanceState.getString("data.current.fragment");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment manager restores fragments on recreation, so one is added only on first
        // creation; sign-up wins when both flags are set.
        if (savedInstanceState == null) {
            FragmentBase fragment = null;
            if (goSignUp) {
                fragment = new SignUpFragment();
                currentFragmentTag = SignUpFragment.class.getSimpleName();
            } else if (goLogIn) {
                fragment = new SignInFragment();
                currentFragmentTag = SignInFragment.class.getSimpleName();
            }
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, currentFragmentTag).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("data.go_log_in", goLogIn);
        outState.putBoolean("data.go_sign_up", goSignUp);
        outState.putString("data.current.fragment", currentFragmentTag);
    }

    @Override
    public void onBackPressed() {
        // super is never called, so system back always goes to the current fragment, and nothing
        // happens when no tag or fragment is found.
        if (!TextUtils.isEmpty(currentFragmentTag)) {
            FragmentBase fragment = (FragmentBase) getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
            if (fragment != null) {
                fragment.onBackPressed();
            }
        }
    }

    @Override
    public void onCloseFragment(String fragmentTag) {
        // Closing forgot-password pops its back-stack entry to return to sign-in and resets the
        // tag to match; closing any other fragment ends the activity.
        if (ForgetPasswordFragment.class.getSimpleName().equals(fragmentTag)) {
            currentFragmentTag = SignInFragment.class.getSimpleName();
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed so it acts like system back, and super still runs
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getActivityName() {
        return TAG;
    }

    @Override
    public void signUpDone() {
        notifyLoginComplete();
        launchMainActivity();
    }

    @Override
    public void signByEmailDone() {
        notifyLoginComplete();
        launchMainActivity();
    }

    @Override
    public void forgetPassword() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(android.R.id.content, new ForgetPasswordFragment(), ForgetPasswordFragment.class.getSimpleName());
        // Added to the back stack so onCloseFragment can pop back to log-in.
        fragmentTransaction.addToBackStack(ForgetPasswordFragment.class.getSimpleName());
        fragmentTransaction.commit();
        // The tag now names the new fragment so back presses reach it.
        currentFragmentTag = ForgetPasswordFragment.class.getSimpleName();
    }

    /**
     * Starts the main activity, reports RESULT_OK to any caller and finishes this one.
     */
    private void launchMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    private void notifyLoginComplete() {
        ((Pop) getApplication()).onLoggedIn();
    }


}
