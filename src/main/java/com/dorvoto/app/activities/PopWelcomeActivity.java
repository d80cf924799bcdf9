/*
 * Shows a welcome screen with a tappable terms link. Continuing records that the terms were
 * accepted, opens HomeActivity with first-time sign-in requested and the email stored by
 * MigrationUtil prefilled, and closes this screen.
 */
package com.dorvoto.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.toolbox.AppPreferences;
import com.dorvoto.obtato.MigrationUtil;

public class PopWelcomeActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_welcome);

        TextView termsLink = (TextView) findViewById(R.id.terms_text);
        // LinkMovementMethod makes links in the terms text respond to taps.
        termsLink.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppPreferences.setPopMigrationTermsAccepted(PopWelcomeActivity.this, true);
                String email = MigrationUtil.getStoredUserEmail(PopWelcomeActivity.this);
                Intent intent = new Intent(PopWelcomeActivity.this, HomeActivity.class);
                intent.putExtra("show-firsttime-signin", true);
                intent.putExtra("email-address", email);
                startActivity(intent);
                // finish removes the welcome screen, so going back from home does not return to
                // it.
                finish();
            }
        });
    }
}
