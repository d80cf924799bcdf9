/*
 * Entry screen offering four ways in: Facebook, email log-in, sign-up and trial. For Facebook, a
 * Session without token caching is opened for read with the email permission. Its activity result
 * is forwarded back to that session, and FBSessionStatusCallback then starts LoginTask and shows a
 * progress dialog. mActions receives the task's outcome, dismisses the progress dialog and reports
 * to the host through EntryFragmentListener. Log-in and sign-up launch LogInSignUpActivity for a
 * result and report only RESULT_OK. The pending session is saved across recreation so a late
 * Facebook result can still be forwarded.
 */
package com.obtato.pop.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.NonCachingTokenCachingStrategy;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.obtato.pop.FlurryEvents;
import com.obtato.pop.R;
import com.obtato.pop.tasks.LoginTask;
import com.obtato.pop.ui.DialogFragment.ProgressDialogFragment;
import com.obtato.pop.ui.widget.LogInSignUpActivity;
import com.obtato.pop.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EntryFragment extends FragmentBase {
	public static final String TAG = EntryFragment.class.getSimpleName();

	public static final String FACEBOOK_SESSION = "facebook_session";

	/**
	 * These codes let onActivityResult tell the three flows apart, so they must stay distinct.
	 */
	private static final int REQUEST_FACEBOOK_LOGIN = 1;
	private static final int REQUEST_CODE_LOG_IN = 2;
	private static final int REQUEST_CODE_SIGN_UP = 3;

	/**
	 * Session being opened; it is created on the Facebook click and restored in onCreate.
	 * onActivityResult forwards to it, so it must exist whenever REQUEST_FACEBOOK_LOGIN comes
	 * back.
	 */
	private Session mPendingFacebookSession;

	private LoginTask mLoginTask;
	private ProgressDialogFragment mProgress;

	private EntryFragmentListener mFragmentActions;

	public interface EntryFragmentListener {
		void logInByFacebookDone();
		void loginByEmailDone();
		void loginBySignUpDone();
		void loginByTrial();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface only produces a log entry, and
			// mFragmentActions stays null.
			mFragmentActions = (EntryFragmentListener) activity;
		} catch (ClassCastException e) {
			Log.e(TAG, "activity must implement interface");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_entry, container, false);
		root.findViewById(R.id.login_with_facebook).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPendingFacebookSession = new Session.Builder(getActivity()).setApplicationId("YOUR_FACEBOOK_APP_ID")
						.setTokenCachingStrategy(new NonCachingTokenCachingStrategy()).build();

				List<String> permissions = new ArrayList<String>();
				permissions.add("email");

				// Building the request on this fragment routes the login result to this fragment's
				// onActivityResult under REQUEST_FACEBOOK_LOGIN. SSO_WITH_FALLBACK uses the
				// Facebook app when it is installed and a web dialog otherwise.
				Session.OpenRequest req = new Session.OpenRequest(EntryFragment.this).setCallback(new FBSessionStatusCallback())
						.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK).setRequestCode(REQUEST_FACEBOOK_LOGIN)
						.setPermissions(permissions);
				mPendingFacebookSession.openForRead(req);

                FlurryEvents.logEvent("action_entry_facebook");
			}
		});

		root.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), LogInSignUpActivity.class);
				// Log-in and sign-up open the same activity and differ only in which boolean extra
				// is set and which request code is used.
				intent.putExtra("data.go_log_in", true);
				startActivityForResult(intent, REQUEST_CODE_LOG_IN);
                FlurryEvents.logEvent("action_entry_login");
			}
		});

		root.findViewById(R.id.sign_up).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), LogInSignUpActivity.class);
				intent.putExtra("data.go_sign_up", true);
				startActivityForResult(intent, REQUEST_CODE_SIGN_UP);
                FlurryEvents.logEvent("action_entry_signup");
			}
		});

		root.findViewById(R.id.trial).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFragmentActions.loginByTrial();
                FlurryEvents.logEvent("action_entry_trial");
			}
		});

		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Session is Serializable, so the pending session survives recreation and can still
		// receive the Facebook result.
		outState.putSerializable(FACEBOOK_SESSION, mPendingFacebookSession);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view_entry event is logged only when restoring from saved state, not on first
		// creation.
		if (savedInstanceState != null) {
			mPendingFacebookSession = (Session) savedInstanceState.getSerializable(FACEBOOK_SESSION);

            FlurryEvents.logEvent("view_entry");
		}
	}

	@Override
	public void onBackPressed() {
		onCloseFragment(TAG);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_FACEBOOK_LOGIN:
			// Forwarding the result lets the session finish opening, which in turn invokes
			// FBSessionStatusCallback.
			mPendingFacebookSession.onActivityResult(getActivity(), requestCode, resultCode, data);
			break;

		case REQUEST_CODE_LOG_IN:
			// Any other result code, such as a cancelled screen, is ignored and the entry screen
			// stays.
			if (resultCode == Activity.RESULT_OK) {
				mFragmentActions.loginByEmailDone();
			}
			break;

		case REQUEST_CODE_SIGN_UP:
			if (resultCode == Activity.RESULT_OK) {
				mFragmentActions.loginBySignUpDone();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Acts only on a failed login or an opened session; every other state passes through with no
	 * action.
	 */
	private class FBSessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(final Session session, SessionState state, Exception exception) {
			Log.d(TAG, "FBSessionStatusCallback::call session.isOpened:" + session.isOpened());

			if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
				String Message = "";
				if (exception != null) {
					Message = exception.getMessage();
				}

				Log.e(TAG, "fail login facebook with exception :" + Message);
				Toast.makeText(getActivity(), getString(R.string.ERROR_FB_LOGIN), Toast.LENGTH_SHORT).show();
			} else if (session.isOpened()) {
                // login type 2: Facebook
                mLoginTask = new LoginTask(getActivity(), mActions, 2);
				// The task receives the stored pending session rather than the callback's session
				// argument.
				mLoginTask.execute(mPendingFacebookSession);

				// The task is already running at this point; the progress dialog is shown only if
				// the fragment still has an activity.
				if (EntryFragment.this.getActivity() != null) {
					mProgress = ProgressDialogFragment.getInstance(false);
					mProgress.show(EntryFragment.this.getActivity().getSupportFragmentManager(), ProgressDialogFragment.class.getSimpleName());
				}
			}
		}
	}

    /**
     * Passed to LoginTask; cancel and done both dismiss the progress dialog and clear it, so
     * neither dismisses it twice.
     */
    private LoginTask.LoginTaskListener mActions = new LoginTask.LoginTaskListener() {
        @Override
        public void cancel() {
            if (mLoginTask != null) {
                // cancel(true) allows the running task thread to be interrupted.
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

            // The host is cleared after being told, so this listener reports Facebook success at
            // most once.
            mFragmentActions.logInByFacebookDone();
            mFragmentActions = null;
        }
    };
}
