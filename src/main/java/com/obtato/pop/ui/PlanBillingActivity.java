/*
 * Shows the list of billing plans and, when launched with a BASIC or PRO target, also opens the
 * detail screen for that plan on top of it. getIntent stores the target as an int extra, and
 * onCreate reads it with LIST as the default.
 */
package com.obtato.pop.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.obtato.pop.ui.fragment.PlansBillingFragment;
import com.obtato.pop.util.billing.IabManager;

/**
 * Plan & Billing Activity.
 */
public class PlanBillingActivity extends PopActivityBase {

    public static final String TAG = PlanBillingActivity.class.getSimpleName();

    /**
     * Target codes for getIntent: LIST shows only the plan list, while BASIC and PRO also open
     * that plan's detail screen.
     */
    public static final int LIST = 0;
    public static final int BASIC = 1;
    public static final int PRO = 2;

    private static final String DATA_TARGET = "target";

    public static Intent getIntent(Context context, int target) {
        Intent intent = new Intent(context, PlanBillingActivity.class);
        intent.putExtra(DATA_TARGET, target);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int target = LIST;
        final Intent intent = getIntent();
        if (intent != null) {
            target = intent.getIntExtra(DATA_TARGET, LIST);
        }

        // The detail launch sits inside this check, so recreating the activity after rotation or
        // process restore does not open the detail screen again.
        if (savedInstanceState == null) {
            Fragment fragment = PlansBillingFragment.getFragment(false);
            String tag = PlansBillingFragment.class.getSimpleName();
            // Any target other than LIST or BASIC, including an unknown code such as 7, falls to
            // the default branch and opens the PRO detail.
            if (target != LIST) {
                switch (target) {
                    case BASIC:
                        Intent intentDetail = PlanActivity.getIntent(this, IabManager.Plan.BASIC);
                        startActivity(intentDetail);
                        break;
                    case PRO:
                    default:
                        intentDetail = PlanActivity.getIntent(this, IabManager.Plan.PRO);
                        startActivity(intentDetail);
                        break;
                }
            }
            // The list fragment is added even when a detail screen was started, so leaving the
            // detail returns to the list.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, tag).commit();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public String getActivityName() {
        return TAG;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
        }
        // Items not handled here go to the superclass so its own menu handling still runs.
        return ret || super.onOptionsItemSelected(item);
    }
}
