package com.dorvoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.app.activities.CreateActivity;
import com.dorvoto.app.activities.ProjectActivity;
import com.dorvoto.app.activities.SignInEmailActivity;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.ui.widgets.InputField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Signing in with e-mail (its form checks) and creating a project, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long until = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < until) {
            SystemClock.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void signInFormRejectsAShortPasswordAndSendsNothing() {
        SignInEmailActivity signIn = Robolectric.buildActivity(SignInEmailActivity.class).setup().get();
        InputField email = (InputField) signIn.findViewById(R.id.email_field);
        InputField password = (InputField) signIn.findViewById(R.id.password_field);
        email.setText("ann@example.com");
        password.setText("abc");

        signIn.findViewById(R.id.signin_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(signIn.getString(R.string.signup_input_error_pass),
                ((TextView) password.findViewById(R.id.additional_text)).getText().toString());
        assertNull(signIn.getSupportFragmentManager().findFragmentByTag("login-in"));

        password.setText("abcdef");
        signIn.findViewById(R.id.signin_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(signIn.getSupportFragmentManager().findFragmentByTag("login-in"));
    }

    @Test
    public void createdProjectOpensWithItsFirstScreenHint() throws Exception {
        final CreateActivity create = Robolectric.buildActivity(CreateActivity.class).setup().get();
        ((TextView) create.findViewById(R.id.project_name_input)).setText("Trip");
        final ShadowActivity shadow = shadowOf(create);
        shadow.clickMenuItem(R.id.action_accept);
        idleUntil(() -> create.isFinishing());

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String uuid = shadow.getResultIntent().getStringExtra("project-uid");
        DbHelper db = DbHelper.get(RuntimeEnvironment.getApplication());
        Project project = db.getProjectDao().queryForId(uuid);
        assertEquals("Trip", project.name);

        // one screen, as after the first crop
        Content screen = new Content();
        screen.setParent(project);
        db.getContentDao().createContent(new Content[] {screen}, project);

        final ProjectActivity open = Robolectric.buildActivity(ProjectActivity.class,
                new Intent().putExtra("project-uid", uuid)).setup().get();
        final TextView pill = (TextView) open.findViewById(R.id.header_help_pill);
        final String hint = open.getString(R.string.project_help_single_screen);
        idleUntil(() -> hint.equals(pill.getText().toString()));
        assertEquals(hint, pill.getText().toString());
    }
}
