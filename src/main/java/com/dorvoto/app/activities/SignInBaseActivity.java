/*
 * Drives sign-in and sign-up for its subclasses by email and password, Dropbox OAuth or Facebook
 * login. Each route shows a progress dialog tagged "sign-in-progress" and hands the network work
 * to a retained headless RetainedLoginFragment. That fragment exchanges credentials for a token,
 * fetches the user when the response lacks one, and runs a full data sync. It then calls back
 * onSignInSuccess, onSignInFailed or onSignUpError, and each of these dismisses that dialog.
 * Dropbox sign-in is finished in onResume through a pending flag kept in the saved instance state,
 * and Facebook results reach the callback registered in onCreate through onActivityResult.
 */
package com.dorvoto.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;

import com.dropbox.core.android.Auth;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.dorvoto.R;
import com.dorvoto.api.ApiListener;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.gson.Error;
import com.dorvoto.api.gson.ErrorSignIn;
import com.dorvoto.api.gson.TokenResponse;
import com.dorvoto.api.gson.UserTokenResponse;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.calls.SyncAllDataCall;
import com.dorvoto.sync.calls.SyncCall;
import com.dorvoto.ui.dialogs.DialogFragmentAlert;
import com.dorvoto.ui.dialogs.DialogFragmentProgress;

import java.util.Arrays;

public abstract class SignInBaseActivity extends BaseActivity {

    /**
     * Dropbox app key read from resources in onCreate and passed to the OAuth start in
     * startDropboxSignIn.
     */
    private String appKey;
    /**
     * Created in onCreate; onActivityResult forwards every result to it, so it must exist before
     * any result can arrive.
     */
    private CallbackManager facebookCallBackManager;
    /**
     * True from the moment Dropbox OAuth is launched until the next onResume consumes it; it is
     * saved in instance state so the flow still completes if this activity is recreated while the
     * user is away authorizing.
     */
    private boolean dropboxResumePending;

    /**
     * Called from onResume with a token Dropbox returned. Showing a dialog or committing a
     * fragment transaction after state is saved throws IllegalStateException; that is caught and
     * printed, so in that case the backend exchange is never started.
     */
    private void onDropboxLoginSuccess(String accessToken) {
        try {
            DialogFragmentProgress progress = new DialogFragmentProgress();
            progress.setMessage(R.string.progress_login_message);
            progress.show(getSupportFragmentManager(), "sign-in-progress");
            new RetainedLoginFragment().runDropboxLogin(this, getSupportFragmentManager(), accessToken);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Facebook counterpart of onDropboxLoginSuccess, passing both the Facebook access token and
     * the Facebook user id to the backend exchange.
     */
    private void onFacebookLoginSuccess(String accessToken, String facebookId) {
        try {
            DialogFragmentProgress progress = new DialogFragmentProgress();
            progress.setMessage(R.string.progress_login_message);
            progress.show(getSupportFragmentManager(), "sign-in-progress");
            new RetainedLoginFragment().runFacebookLogin(this, getSupportFragmentManager(), accessToken, facebookId);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook SDK delivers its login result through this activity result; without this
        // forwarding FacebookLoginCallBack would never be invoked.
        facebookCallBackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appKey = getResources().getString(R.string.dropbox_consumer_key);

        // Restoring the flag lets a Dropbox flow started before recreation be finished in
        // onResume; a fresh start has nothing pending.
        if (savedInstanceState != null) {
            // Restore saved instance state
            dropboxResumePending = savedInstanceState.getBoolean("dropboxResumePending", false);
        } else {
            dropboxResumePending = false;
        }

        facebookCallBackManager = CallbackManager.Factory.create();
        FacebookLoginCallBack callback = new FacebookLoginCallBack();
        // The callback is registered on the LoginManager singleton against this activity's own
        // callback manager, so results are routed here only when onActivityResult forwards them.
        LoginManager.getInstance().registerCallback(facebookCallBackManager, callback);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared before reading the token so a later resume does not repeat the
        // exchange; a null token ends the flow with no dialog ever shown.
        if (dropboxResumePending == true) {
            dropboxResumePending = false;

            // Completes the Dropbox authentication started by startDropboxSignIn()
            // once the user returns to this activity.
            String oAuth2Token = Auth.getOAuth2Token();
            if (oAuth2Token != null) {
                onDropboxLoginSuccess(oAuth2Token);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Written before calling super so the flag is part of the saved bundle.
        savedInstanceState.putBoolean("dropboxResumePending", dropboxResumePending);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Picks the message by priority: a password error first, then an email error, else the generic
     * text. For example, with both errors set only the password error is shown. The stored user is
     * then cleared through the DbHelper.
     */
    public void onSignInFailed(final Throwable t, ErrorSignIn errorSignIn) {
        dismissDialog(getSupportFragmentManager(), "sign-in-progress");

        DialogFragmentAlert dialog = new DialogFragmentAlert();
        dialog.setTitle(R.string.dialog_login_failed_title);
        if (errorSignIn != null && errorSignIn.getPasswordError() != null) {
            dialog.setMessage(errorSignIn.getPasswordError());
        } else if (errorSignIn != null && errorSignIn.getEmailError() != null) {
            dialog.setMessage(errorSignIn.getEmailError());
        } else {
            dialog.setMessage(R.string.dialog_login_failed_msg);
        }
        dialog.show(getSupportFragmentManager(), "dialog");
        getDbHelper().clearUser();
    }

    /**
     * Stores the synced user and notifies observers; subclasses override this to also return
     * RESULT_OK and finish.
     */
    public void onSignInSuccess(User user) {
        dismissDialog(getSupportFragmentManager(), "sign-in-progress");
        getUserDao().putUser(user);
        getUserDao().notifyChanges();
    }

    /**
     * Only dismisses the progress dialog here; SignUpActivity overrides it to show the field
     * errors or an alert.
     */
    protected void onSignUpError(final Throwable t, ErrorSignIn errorSignIn) {
        dismissDialog(getSupportFragmentManager(), "sign-in-progress");
    }

    @Override
    protected void onSignedOut() {
        dismissDialog(getSupportFragmentManager(), "sign-out-progress");
    }

    public void startDropboxSignIn() {
        // The flag must be set before leaving for Dropbox, since onResume on return is the only
        // place that completes the sign-in.
        dropboxResumePending = true;
        Auth.startOAuth2Authentication(this, appKey);
    }

    public void startFacebookSignIn() {
        // Asks only for the "email" read permission; the outcome arrives through onActivityResult
        // and then FacebookLoginCallBack.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
    }

    /**
     * The activity is set before run so the fragment holds a reference even before onAttach;
     * callbacks from the request need it.
     */
    public void startSignIn(String email, String password) {
        DialogFragmentProgress progress = new DialogFragmentProgress();
        progress.setMessage(R.string.progress_login_message);
        progress.show(getSupportFragmentManager(), "sign-in-progress");
        RetainedLoginFragment fragment = new RetainedLoginFragment();
        fragment.setActivity(this);
        fragment.run(this, getSupportFragmentManager(), email, password);
    }

    /**
     * Uses the sign-up message but the same "sign-in-progress" tag, so the shared success, failure
     * and sign-up error handlers can all dismiss it.
     */
    public void startSignUp(String fullname, String email, String password) {
        DialogFragmentProgress progress = new DialogFragmentProgress();
        progress.setMessage(R.string.progress_signup_message);
        progress.show(getSupportFragmentManager(), "sign-in-progress");
        RetainedLoginFragment fragment = new RetainedLoginFragment();
        fragment.setActivity(this);
        fragment.appCreate(this, getSupportFragmentManager(), email, password, fullname);
    }

    /**
     * Headless fragment that holds the login request. Every entry method adds it under "login-in",
     * sets restApi, and chains token, then user, then a full sync, reporting results back to the
     * activity.
     */
    public static class RetainedLoginFragment extends RetainedRequestFragment {

        // data object we want to retain
        private SignInBaseActivity signInActivity;
        /**
         * Assigned by each entry method before its request; later steps reuse this instance to set
         * the received token.
         */
        private RestApi restApi;

        /**
         * Retaining the instance keeps the pending request alive through recreation, and onAttach
         * re-points signInActivity at the new activity.
         */
        public RetainedLoginFragment() {
            // this method is only called once for this fragment
            setRetainInstance(true);
        }

        /**
         * Wraps the failure callback in a Runnable handed to report instead of calling the
         * activity directly.
         */
        private void reportSignInFailed(final Throwable error, final ErrorSignIn errorSignIn) {
            report(new Runnable() {
                @Override
                public void run() {
                    signInActivity.onSignInFailed(error, errorSignIn);
                }
            });
        }

        /**
         * Sets the token on the shared RestApi and then requests the user. A failed user fetch is
         * reported with no ErrorSignIn, so the generic failure message appears.
         */
        private void onMarvelTokenReceived(Context context, String token) {
            restApi.setMarvelToken(token);
            restApi.getUser(new ApiListener<User, Error>(context) {
                @Override
                public void onErrorResponse(Throwable error, Error errorResponse, int statusCode) {
                    reportSignInFailed(error, null);
                }

                @Override
                public void onResponse(Context context, DbHelper dbHelper, User response) {
                    resyncProjectList(response);
                }
            });
        }

        /**
         * Puts the user on the sync service and runs a full refresh. A finished sync with
         * shouldRefresh true calls onSignInSuccess directly; false resets the sync service's user
         * to null and reports a failure with no details, giving the generic message and clearing
         * the stored user.
         */
        private void resyncProjectList(final User user) {
            signInActivity.getSyncService().updateUser(user);
            SyncCall syncCall = SyncAllDataCall.createSyncFullRefresh(user, signInActivity);
            syncCall.addSyncCallListener(new SyncCall.SyncCallListener() {
                @Override
                public void onFinished(boolean shouldRefresh) {
                    if (shouldRefresh) {
                        signInActivity.onSignInSuccess(user);
                    } else {
                        signInActivity.getSyncService().updateUser(null);
                        reportSignInFailed(null, null);
                    }
                }
            });
            // The listener is attached before triggering so the completion result is not missed.
            signInActivity.triggerSync(syncCall);
        }

        /**
         * Sign-up route: the response carries both the token and the user, so the separate getUser
         * step is skipped and the flow goes straight to the sync.
         */
        public void appCreate(Context context, FragmentManager fragmentManager, String email, String password, String fullName) {
            addAsLoginFragment(fragmentManager);
            restApi = RestApi.get(context);
            restApi.doAppCreate(email, password, fullName, new ApiListener<UserTokenResponse, ErrorSignIn>(context) {
                @Override
                public void onErrorResponse(final Throwable error, final ErrorSignIn errorResponse, int statusCode) {
                    // Sign-up errors go to onSignUpError rather than onSignInFailed, so
                    // SignUpActivity can show them on its fields.
                    report(new Runnable() {
                        @Override
                        public void run() {
                            signInActivity.onSignUpError(error, errorResponse);
                        }
                    });
                }

                @Override
                public void onResponse(Context context, DbHelper dbHelper, UserTokenResponse response) {
                    restApi.setMarvelToken(response.token);
                    resyncProjectList(response.user);
                }
            });
        }

        /**
         * Adds this fragment under "login-in", in place of the one an earlier attempt left there.
         */
        private void addAsLoginFragment(FragmentManager fragmentManager) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment previous = fragmentManager.findFragmentByTag("login-in");
            // Removing the earlier fragment and adding this one in one transaction means a retried
            // attempt does not leave the old fragment beside the new one.
            if (previous != null) {
                ft.remove(previous);
            }
            ft.add(this, "login-in");
            ft.commit();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The host is cast to SignInBaseActivity in setActivity, so attaching this fragment to
            // any other activity throws ClassCastException.
            setActivity((Activity) context); // re-set the current activity
        }

        /**
         * Email login: the response holds only a token, so the user is fetched through
         * onMarvelTokenReceived before syncing.
         */
        public void run(Context context, FragmentManager fragmentManager, String email, String password) {
            addAsLoginFragment(fragmentManager);

            restApi = RestApi.get(context);
            restApi.doAppLogin(email, password, new ApiListener<TokenResponse, ErrorSignIn>(context) {
                @Override
                public void onErrorResponse(Throwable error, ErrorSignIn errorResponse, int statusCode) {
                    // The ErrorSignIn is passed on so onSignInFailed can show a password or email
                    // message instead of the generic one.
                    reportSignInFailed(error, errorResponse);
                }

                @Override
                public void onResponse(Context context, DbHelper dbHelper, TokenResponse response) {
                    onMarvelTokenReceived(context, response.token);
                }
            });
        }

        /**
         * Sends the Dropbox OAuth token to the backend; the returned app token then follows the
         * same path as email login.
         */
        public void runDropboxLogin(Context context, FragmentManager fragmentManager, String token) {
            addAsLoginFragment(fragmentManager);

            restApi = RestApi.get(context);
            restApi.addDropboxToken(token, new ApiListener<TokenResponse, Error>(context) {
                @Override
                public void onErrorResponse(Throwable error, Error errorResponse, int statusCode) {
                    reportSignInFailed(error, null);
                }

                @Override
                public void onResponse(Context context, DbHelper dbHelper, TokenResponse response) {
                    onMarvelTokenReceived(context, response.token);
                }
            });
        }

        public void runFacebookLogin(Context context, FragmentManager fragmentManager, String accessToken, String facebookId) {
            // The app slug resource is sent alongside the Facebook token and user id.
            String facebookApplicationSlug = context.getString(R.string.app_slug);
            addAsLoginFragment(fragmentManager);
            restApi = RestApi.get(context);
            restApi.addFacebookToken(facebookApplicationSlug, accessToken, facebookId, new ApiListener<TokenResponse, Error>(context) {
                @Override
                public void onErrorResponse(Throwable error, Error errorResponse, int statusCode) {
                    reportSignInFailed(error, null);
                }

                @Override
                public void onResponse(Context context, DbHelper dbHelper, TokenResponse response) {
                    onMarvelTokenReceived(context, response.token);
                }
            });
        }

        public void setActivity(Activity activity) {
            this.signInActivity = (SignInBaseActivity) activity;
        }
    }

    private class FacebookLoginCallBack implements FacebookCallback<LoginResult> {
        /**
         * Nothing to undo on cancel: the progress dialog is shown only after a successful Facebook
         * login.
         */
        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            // Dismisses any progress dialog, then shows the generic I/O error message rather than
            // the exception's text.
            dismissDialog(getSupportFragmentManager(), "sign-in-progress");
            DialogFragmentAlert dialog = new DialogFragmentAlert();
            dialog.setTitle(R.string.dialog_login_failed_title);
            dialog.setMessage(R.string.dialog_signup_io_error_msg);
            dialog.show(getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            // Reads the SDK's current token rather than the one inside loginResult, and sends its
            // token string and user id on.
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            onFacebookLoginSuccess(accessToken.getToken(), accessToken.getUserId());
        }
    }
}
