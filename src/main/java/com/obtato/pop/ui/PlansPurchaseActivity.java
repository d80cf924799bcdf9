/*
 * Hosts a PlansDetailFragment for one plan, built from the arguments that createIntent packs
 * into the intent extras. Activity results are forwarded to that fragment. onPurchaseComplete
 * closes with RESULT_OK, which PlansListActivity treats as its signal to close as well.
 */
package com.obtato.pop.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obtato.pop.util.billing.IabManager;
import com.obtato.pop.ui.fragment.FragmentBase;
import com.obtato.pop.ui.fragment.PlansDetailFragment;

public class PlansPurchaseActivity extends PopActivityBase implements FragmentBase.FragmentActions {

    private static final String TAG = PlansPurchaseActivity.class.getSimpleName();

    public static Intent createIntent(Context context, IabManager.Plan plan) {
        Intent intent = new Intent(context, PlansPurchaseActivity.class);
        // The extras are the fragment's own argument bundle, so onCreate can hand them to
        // getFragmentByBundle unchanged.
        intent.putExtras(PlansDetailFragment.getFragmentBundle(plan));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            PlansDetailFragment fragment = PlansDetailFragment.getFragmentByBundle(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().
                    replace(android.R.id.content, fragment, PlansDetailFragment.class.getSimpleName()).
                    commit();
        }
    }

    @Override
    public String getActivityName() {
        return TAG;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        PlansDetailFragment fragment = (PlansDetailFragment)getSupportFragmentManager().
                findFragmentByTag(PlansDetailFragment.class.getSimpleName());

        // Forwarded here so the fragment sees results of requests started from this activity; the
        // fragment must be present under its tag.
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    public void onPurchaseComplete() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onCloseFragment(String s) {
        // Closes without setting a result, so the caller sees RESULT_CANCELED unless a result was
        // set earlier.
        finish();
    }
}
