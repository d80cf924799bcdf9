/*
 * Shows the plans list and, when started with a nonzero target, immediately opens the purchase
 * screen for one plan on top of it. Any OK result from that screen closes this activity with OK as
 * well, so a completed purchase returns straight to the caller.
 */
package com.obtato.pop.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.obtato.pop.ui.fragment.FragmentBase;
import com.obtato.pop.ui.fragment.PlansBillingFragment;
import com.obtato.pop.util.billing.IabManager;

public class PlansListActivity extends PopActivityBase implements FragmentBase.FragmentActions {
    public static final String TAG = PlansListActivity.class.getSimpleName();

    public static Intent createIntent(Context context, int target) {
        Intent intent = new Intent(context, PlansListActivity.class);
        intent.putExtra("target", target);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Target 0, the default, shows only the list; 1 opens the BASIC purchase and any other
        // nonzero value opens PRO.
        int tabPosition = 0;
        Intent intent = getIntent();
        if (intent != null) {
            tabPosition = intent.getIntExtra("target", 0);
        }

        // Guarded so recreation neither relaunches the purchase screen nor replaces the restored
        // fragment.
        if (savedInstanceState == null) {
            PlansBillingFragment fragment = PlansBillingFragment.getFragment(false);
            String tag = PlansBillingFragment.class.getSimpleName();
            if (tabPosition != 0) {

                // A paid plan was requested, so open its purchase screen right away.
                if (tabPosition == 1) {
                    startActivityForResult(PlansPurchaseActivity.createIntent(this, IabManager.Plan.BASIC),
                            0);
                } else {
                    startActivityForResult(PlansPurchaseActivity.createIntent(this, IabManager.Plan.PRO),
                            0);
                }
            }
            // The list fragment is placed even when a purchase screen is launched, so backing out
            // of the purchase leaves the list showing.
            getSupportFragmentManager().beginTransaction().
                    replace(android.R.id.content, fragment, tag).commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public String getActivityName() {
        return TAG;
    }

    @Override
    public void onCloseFragment(String tag) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                result = true;
            } break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, so any child activity returning RESULT_OK finishes this
        // one.
        if (resultCode == Activity.RESULT_OK) {
            //Finish the activity with the result OK.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
