package com.obtato.pop.ui;

import static com.obtato.pop.ui.LegacyEntryScreensTest.hosted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obtato.pop.R;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.sync.SyncHelper;
import com.obtato.pop.ui.fragment.ForgetPasswordFragment;
import com.obtato.pop.ui.fragment.SignInFragment;
import com.obtato.pop.ui.fragment.SignUpFragment;
import com.obtato.pop.ui.widget.LogInSignUpActivity;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.Result2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The legacy account jobs against the legacy REST stand-in: log in, sign up, password reset, plans, log out. */
@RunWith(RobolectricTestRunner.class)
public class LegacyAccountJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void servers() throws Exception {
        StubServer.start();
    }

    static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A new account on the server, made by the app's own sign-up call; gives its e-mail. */
    static String account(String name) {
        String email = name.toLowerCase() + "-" + UUID.randomUUID() + "@example.com";
        assertTrue(SyncHelper.signUp(name, email, "secret1"));
        return email;
    }

    /** Signs in as the login task does: token and ids in the prefs, the user row from the server. */
    static String signIn(String email) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Result2<String, String> login = SyncHelper.getTokenFromServer(app, email, "secret1");
        String id = login.getFirst("user_server_id");
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID", id);
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.TOKEN", login.getSecond("token"));
        PreferenceUtils.setStringSharePreference(app, "com.obtato.pop.pref.EMAIL", email);
        AccountManager.get(app).addAccountExplicitly(new android.accounts.Account(email, "in.obtato.pop"), "secret1", null);
        SyncHelper.syncUser(app, login.getSecond("token"), id);
        return id;
    }

    static String one(Uri uri, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {column}, null,
                null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private LogInSignUpActivity open(String extra) {
        Intent intent = new Intent(app, LogInSignUpActivity.class).putExtra(extra, true);
        return Robolectric.buildActivity(LogInSignUpActivity.class, intent).setup().get();
    }

    private static String shownText() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        return dialog == null || dialog.getContentView() == null ? null : dialog.getContentView().getText().toString();
    }

    private void logIn(LogInSignUpActivity activity, String email, String password) {
        hosted(activity, SignInFragment.class);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.signin).performClick();
    }

    @Test
    public void logInWithEmailAddsTheAccountAndTheUser() throws Exception {
        String email = account("Ann");
        LogInSignUpActivity activity = open("data.go_log_in");
        logIn(activity, email, "secret1");
        until(() -> activity.isFinishing());

        String id = PreferenceUtils.getStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID");
        assertEquals(email, AccountManager.get(app).getAccountsByType("in.obtato.pop")[0].name);
        assertEquals("Ann", one(PopContract.Users.buildUserUri(id), "name"));
        assertEquals("free", one(PopContract.Users.buildUserUri(id), "plan"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logInWithAWrongPasswordIsShown() throws Exception {
        String email = account("Bob");
        LogInSignUpActivity activity = open("data.go_log_in");
        logIn(activity, email, "wrong");
        until(() -> shownText() != null);

        assertEquals(app.getString(R.string.error_no_authentication_challenge), shownText());
        assertEquals(0, AccountManager.get(app).getAccountsByType("in.obtato.pop").length);
        assertEquals(null, PreferenceUtils.getStringSharePreference(app, "com.obtato.pop.pref.TOKEN"));
    }

    private void signUp(LogInSignUpActivity activity, String email) {
        hosted(activity, SignUpFragment.class);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.username)).setText("Cat");
        ((EditText) activity.findViewById(R.id.password)).setText("secret1");
        activity.findViewById(R.id.signup).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void signUpMakesTheAccountAndAsksToCheckTheInbox() throws Exception {
        String email = "cat-" + UUID.randomUUID() + "@example.com";
        LogInSignUpActivity activity = open("data.go_sign_up");
        signUp(activity, email);
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.email_sent) != null);

        TextView sent = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.email_sent);
        assertEquals(app.getString(R.string.email_sent, email), sent.getText().toString());
        String id = PreferenceUtils.getStringSharePreference(app, "com.obtato.pop.pref.CURRENT_USER_ID");
        assertEquals(email, one(PopContract.Users.buildUserUri(id), "email"));
        assertEquals(email, AccountManager.get(app).getAccountsByType("in.obtato.pop")[0].name);
        // a new account gets the sample project, made in the background
        until(() -> PreferenceUtils.getBooleanSharePreference(app, "com.obtato.pop.pref.SAMPLE_PROJECT_CREATED"));
    }

    @Test
    public void signUpWithATakenEmailIsRefused() throws Exception {
        String email = account("Dan");
        LogInSignUpActivity activity = open("data.go_sign_up");
        signUp(activity, email);
        until(() -> app.getString(R.string.error_msg_41).equals(shownText()));

        assertEquals(null, PreferenceUtils.getStringSharePreference(app, "com.obtato.pop.pref.TOKEN"));
    }

    @Test
    public void forgotPasswordSendsTheResetMail() throws Exception {
        String email = account("Eve");
        LogInSignUpActivity activity = open("data.go_log_in");
        hosted(activity, SignInFragment.class);
        activity.findViewById(R.id.forget_password).performClick();
        hosted(activity, ForgetPasswordFragment.class);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        activity.findViewById(R.id.send).performClick();

        until(() -> app.getString(R.string.EMAIL_RESET_SENT, email).equals(shownText()));
    }
}
