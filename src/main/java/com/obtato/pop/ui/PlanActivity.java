/*
 * Hosts a PlansDetailFragment for one billing plan, built from the Intent extras that getIntent
 * packs from an IabManager.Plan. The fragment is added under its class-name tag, and that same tag
 * lets onActivityResult find it and forward results. onCloseFragment finishes the activity.
 */
package com.obtato.pop.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.obtato.pop.ui.fragment.FragmentBase;
import com.obtato.pop.ui.fragment.PlansDetailFragment;
import com.obtato.pop.util.billing.IabManager;

/**
 * Plan Detail Activity.
 */
public class PlanActivity extends PopActivityBase implements FragmentBase.FragmentActions {

    private static final String TAG = PlanActivity.class.getSimpleName();

    public static Intent getIntent(Context context, IabManager.Plan plan) {
        Intent intent = new Intent(context, PlanActivity.class);
        intent.putExtras(PlansDetailFragment.getFragmentBundle(plan));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            PlansDetailFragment f = PlansDetailFragment.getFragmentByBundle(getIntent().getExtras());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(android.R.id.content, f, PlansDetailFragment.class.getSimpleName()).commit();
        }
    }

    @Override
    public String getActivityName() {
        return TAG;
    }

    @Override
    public void onCloseFragment(String fragmentName) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded by hand to the fragment found under the tag used in onCreate, so
        // the two tags must stay identical for the lookup to work.
        PlansDetailFragment f = (PlansDetailFragment) getSupportFragmentManager()
                .findFragmentByTag(PlansDetailFragment.class.getSimpleName());
        f.onActivityResult(requestCode, resultCode, data);
    }
}
