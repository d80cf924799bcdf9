/*
 * Drives the sign-up, sign-in, forgot-password, Facebook and Dropbox sign-in screens under
 * Robolectric against a local HTTP server started by StubServer. Each test then checks the outcome
 * in two places: the app's database, and the server itself, queried through http() with the token
 * RestApi keeps. Before each test, setUp starts the server, empties the database and drops the
 * token. After each test, tearDown signs out, because RestApi and SyncService live on across
 * tests. Asynchronous answers are awaited with AppJobsTest.idleUntil, which runs the main looper
 * until a condition holds.
 */
package com.dorvoto.app;

import static com.dorvoto.app.AppJobsTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.api.RestApi;
import com.dorvoto.app.activities.SignInEmailActivity;
import com.dorvoto.app.activities.SignInForgotPassActivity;
import com.dorvoto.app.activities.SignUpActivity;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.SyncService;
import com.dorvoto.ui.widgets.InputField;
import com.dropbox.core.android.AuthActivity;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import stubserver.StubServer;

/** Sign up, sign in, forgot password, Dropbox and Facebook sign-in against the stand-in REST server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private Application app;
    /**
     * Helper emptied in setUp, so queryForAll().get(0) in the tests reads the one user the screen
     * under test stored.
     */
    private DbHelper db;

    /** A call to the stand-in REST server; answers "code body". */
    static String http(String method, String path, String token, String body) throws Exception {
        // The path is appended to a fixed loopback base on port 8480, so it must begin with "/".
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8480" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            // The server expects the "Token " prefix before the raw token; with a null token the
            // call is unauthenticated, as for account creation.
            c.setRequestProperty("Authorization", "Token " + token);
        }
        if (body != null) {
            // Output must be enabled before getOutputStream, or HttpURLConnection refuses to hand
            // out the stream.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the status first sends the request and decides which stream holds the body.
        int code = c.getResponseCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For 4xx and 5xx codes getInputStream throws, so the body is read from the error stream
        // instead, which may be null when the answer has no body.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            if (in != null) {
                in.transferTo(out);
            }
        }
        // The status is always three digits, so callers can skip "NNN " with substring(4); for
        // example "201 {\"token\":\"abc\"}" yields the JSON after the space.
        return code + " " + out.toString("UTF-8");
    }

    /** A new account made on the server; answers its token. */
    static String signUp(String email, String password) throws Exception {
        // The JSON is built by concatenation with no escaping, so email and password must not
        // contain quotes or backslashes.
        String answer = http("POST", "/api/account/appCreate/", null,
                "{\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"name\":\"Ann Lee\"}");
        // If creation fails, the error body has no "token" member, get returns null, and
        // getAsString throws, failing the calling test at this point.
        return JsonParser.parseString(answer.substring(4)).getAsJsonObject().get("token").getAsString();
    }

    static String unique(String name) {
        // The nanoTime suffix gives every call a different address, e.g. "new" plus a long number,
        // so a test never collides with an account another test made.
        return name + System.nanoTime() + "@example.com";
    }

    /** Starts the stand-in servers and answers the app's emptied database, signed out. */
    static DbHelper signedOutApp() throws Exception {
        StubServer.start();
        DbHelper db = DbHelper.get(RuntimeEnvironment.getApplication());
        // The database and the stored token are both reset, so every test begins signed out with
        // no local rows.
        db.clearAll();
        RestApi.get(RuntimeEnvironment.getApplication()).setMarvelToken(null);
        return db;
    }

    /** Signs the app out again: its RestApi and SyncService are process-wide and outlive the test. */
    static void signOut() {
        // The sync service forgets the user before RestApi drops its token.
        SyncService.getInstance(RuntimeEnvironment.getApplication()).updateUser(null);
        RestApi.get(RuntimeEnvironment.getApplication()).onSignOut();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = signedOutApp();
    }

    @After
    public void tearDown() {
        signOut();
    }

    /** The token the app signs its calls with (RestApi keeps it, and its preference, from the first context). */
    static String storedToken() {
        // Reads RestApi's private field by name, so renaming marvelToken there makes getField fail
        // here.
        return ReflectionHelpers.getField(RestApi.get(RuntimeEnvironment.getApplication()), "marvelToken");
    }

    /**
     * The id must name an InputField in the screen's layout, or the cast fails.
     */
    private static void type(Activity screen, int field, String text) {
        ((InputField) screen.findViewById(field)).setText(text);
    }

    @Test
    public void signUpMakesTheAccountAndSignsIn() throws Exception {
        // setup() runs create, start and resume, so the form is ready to take input.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        String email = unique("new");
        type(signUp, R.id.full_name_field, "Ann Lee");
        type(signUp, R.id.email_field, email);
        type(signUp, R.id.password_field, "secret1");
        signUp.findViewById(R.id.signup_btn_create).performClick();
        // Sign-up answers asynchronously, so the looper is run until the screen finishes itself,
        // or for at most 10 seconds.
        idleUntil(signUp::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // The server's user record for the stored token contains the typed email, which shows the
        // token belongs to the new account.
        assertTrue(http("GET", "/api/user/", storedToken(), null).contains(email));
        User user = db.getUserDao().queryForAll().get(0);
        assertEquals(email, user.email);
        // The first name kept locally is the first word of the full name typed into the form.
        assertEquals("Ann", user.firstName);
    }

    @Test
    public void signUpWithATakenEmailShowsTheServersMessageOnTheField() throws Exception {
        String email = unique("taken");
        // The account is made directly on the server first, so the form's attempt is a duplicate.
        signUp(email, "secret1");
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.full_name_field, "Ann Lee");
        type(signUp, R.id.email_field, email);
        type(signUp, R.id.password_field, "secret1");
        signUp.findViewById(R.id.signup_btn_create).performClick();
        // The error line is the additional_text view inside the email InputField, not a separate
        // view.
        TextView error = signUp.findViewById(R.id.email_field).findViewById(R.id.additional_text);
        // Waits until the server's refusal has been written to the field.
        idleUntil(() -> error.getText().length() > 0);

        assertEquals("An account with this e-mail already exists.", error.getText().toString());
    }

    @Test
    public void signInChecksThePasswordThenBringsTheAccountsProjectsBack() throws Exception {
        String email = unique("back");
        String project = UUID.randomUUID().toString();
        String screen = UUID.randomUUID().toString();
        // Seeds the account on the server with one project holding one screen at key "0"; signing
        // in should bring both back.
        http("POST", "/api/project/offline/", signUp(email, "secret1"), "[{\"uuid\":\"" + project
                + "\",\"name\":\"Kept\",\"images\":{\"0\":{\"uuid\":\"" + screen + "\",\"seq\":0}}}]");
        SignInEmailActivity signIn = Robolectric.buildActivity(SignInEmailActivity.class).setup().get();
        type(signIn, R.id.email_field, email);
        // A wrong password is tried first; the refusal appears as a fragment tagged "dialog", and
        // the screen stays open.
        type(signIn, R.id.password_field, "secret2");
        signIn.findViewById(R.id.signin_btn).performClick();
        idleUntil(() -> signIn.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        assertNotNull(signIn.getSupportFragmentManager().findFragmentByTag("dialog"));

        // The same activity instance then signs in with the right password.
        type(signIn, R.id.password_field, "secret1");
        signIn.findViewById(R.id.signin_btn).performClick();
        idleUntil(signIn::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals(email, db.getUserDao().queryForAll().get(0).email);
        assertTrue(http("GET", "/api/user/", storedToken(), null).startsWith("200"));
        // The project row exists locally with the name stored on the server.
        assertEquals("Kept", db.getProjectDao().queryForId(project).name);
        // A positive id shows the screen was written to the content table, not just parsed.
        assertTrue(db.getContentDao().queryForId(screen).id > 0);
    }

    @Test
    public void forgotPasswordAnswersAKnownEmailAndFlagsAnUnknownOne() throws Exception {
        String email = unique("forgot");
        signUp(email, "secret1");
        SignInForgotPassActivity forgot = Robolectric.buildActivity(SignInForgotPassActivity.class).setup().get();
        // An address never signed up gets an error on the email field.
        type(forgot, R.id.email_field, unique("nobody"));
        forgot.findViewById(R.id.forgot_pass_btn).performClick();
        TextView error = forgot.findViewById(R.id.email_field).findViewById(R.id.additional_text);
        idleUntil(() -> error.getText().length() > 0);
        assertEquals("No account has this e-mail address.", error.getText().toString());

        type(forgot, R.id.email_field, email);
        forgot.findViewById(R.id.forgot_pass_btn).performClick();
        // A known address gets a "reset-success" dialog fragment instead.
        idleUntil(() -> forgot.getSupportFragmentManager().findFragmentByTag("reset-success") != null);
        assertNotNull(forgot.getSupportFragmentManager().findFragmentByTag("reset-success"));
    }

    /** Stops the screen as when the user leaves the app, runs the answer that comes meanwhile, and brings it back. */
    private static void awayUntilAnswered(ActivityController<?> screen) throws Exception {
        // After saveInstanceState, a plain fragment-transaction commit throws, so the screen must
        // hold any answer that arrives until it is running again.
        screen.pause().saveInstanceState(new Bundle()).stop();
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, for up to 10 seconds, until the answer has been posted to the main
        // looper; isIdle turns false once a task is waiting.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Runs the posted answer while the screen is still stopped.
        shadowOf(Looper.getMainLooper()).idle();
        screen.restart().resume();
    }

    @Test
    public void answersThatComeWhileTheScreenIsAwayAreShownOnReturn() throws Exception {
        String email = unique("away");
        signUp(email, "secret1");
        ActivityController<SignInForgotPassActivity> forgotScreen =
                Robolectric.buildActivity(SignInForgotPassActivity.class).setup();
        SignInForgotPassActivity forgot = forgotScreen.get();
        type(forgot, R.id.email_field, email);
        forgot.findViewById(R.id.forgot_pass_btn).performClick();
        awayUntilAnswered(forgotScreen);
        // The reset dialog must still appear once the screen has resumed.
        idleUntil(() -> forgot.getSupportFragmentManager().findFragmentByTag("reset-success") != null);
        assertNotNull(forgot.getSupportFragmentManager().findFragmentByTag("reset-success"));

        ActivityController<SignInEmailActivity> signInScreen = Robolectric.buildActivity(SignInEmailActivity.class).setup();
        SignInEmailActivity signIn = signInScreen.get();
        type(signIn, R.id.email_field, email);
        type(signIn, R.id.password_field, "secret2");
        signIn.findViewById(R.id.signin_btn).performClick();
        awayUntilAnswered(signInScreen);
        idleUntil(() -> signIn.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        // The wrong-password dialog likewise survives an answer that arrived while the screen was
        // stopped.
        assertNotNull(signIn.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void facebookSignInReachesTheServersAccount() throws Exception {
        SignInEmailActivity signIn = Robolectric.buildActivity(SignInEmailActivity.class).setup().get();
        signIn.findViewById(R.id.signin_with_facebook).performClick();
        idleUntil(signIn::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        String user = http("GET", "/api/user/", storedToken(), null);
        // The message argument prints the server's whole answer when the check fails.
        assertTrue(user, user.startsWith("200") && user.contains("\"first_name\":\"Facebook\""));
        // Exactly one local user row shows the sign-in stored the account once.
        assertEquals(1, db.getUserDao().queryForAll().size());
    }

    @Test
    public void dropboxSignInHandsTheDropboxTokenToTheServer() throws Exception {
        ActivityController<SignInEmailActivity> signIn = Robolectric.buildActivity(SignInEmailActivity.class).setup();
        signIn.get().findViewById(R.id.signin_with_dropbox).performClick();
        // The Dropbox button starts the SDK's AuthActivity; its intent is captured so the activity
        // can be built by hand.
        Intent auth = shadowOf(signIn.get()).getNextStartedActivity();
        // Sign-in goes to the background while the authorization screen covers it.
        signIn.pause().stop();
        ActivityController<AuthActivity> dropbox = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        // AuthActivity opens the authorization URL; its state query parameter is read back for the
        // reply.
        Uri request = shadowOf(dropbox.get()).getNextStartedActivity().getData(); // no Dropbox app here: its web page

        // the Dropbox app's answer, with the state the SDK sent out
        String token = "dbx-" + System.nanoTime();
        // The reply arrives as a new intent to AuthActivity, carrying the OAuth 2 token in the
        // secret extra and the state taken from the request.
        dropbox.newIntent(new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token).putExtra(AuthActivity.EXTRA_UID, "42")
                .putExtra(AuthActivity.EXTRA_AUTH_STATE, request.getQueryParameter("state")));
        // Sign-in resumes, takes the Dropbox result, and sends the token to the server.
        signIn.restart().resume();
        idleUntil(signIn.get()::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(signIn.get()).getResultCode());
        String user = http("GET", "/api/user/", storedToken(), null);
        assertTrue(user, user.contains("\"dropbox_connected\":true"));
        // The server's account id equals the id of the user stored locally.
        assertTrue(user.contains("\"id\":\"" + db.getUserDao().queryForAll().get(0).id + "\""));
    }
}
