/*
 * Hosts a PlansPurchaseFragment for one plan, built from the arguments that createIntent packs
 * into the intent extras. Activity results are forwarded to that fragment. onPurchaseComplete
 * closes with RESULT_OK, which PlansListActivity treats as its signal to close as well.
 */
package com.obtato.pop.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obtato.pop.util.billing.PlanType;
import com.obtato.pop.ui.fragment.FragmentListener;
import com.obtato.pop.ui.fragment.PlansPurchaseFragment;
import com.obtato.pop.ui.fragment.PlansPurchaseListener;

public class PlansPurchaseActivity extends BaseActivity implements PlansPurchaseListener, FragmentListener {

    private static final String TAG = PlansPurchaseActivity.class.getSimpleName();

    public static Intent createIntent(Context context, PlanType plan) {
        Intent intent = new Intent(context, PlansPurchaseActivity.class);
        // The extras are the fragment's own argument bundle, so onCreate can hand them to
        // newInstance unchanged.
        intent.putExtras(PlansPurchaseFragment.createArguments(plan));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            PlansPurchaseFragment fragment = PlansPurchaseFragment.newInstance(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().
                    replace(android.R.id.content, fragment, PlansPurchaseFragment.class.getSimpleName()).
                    commit();
        }
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        PlansPurchaseFragment fragment = (PlansPurchaseFragment)getSupportFragmentManager().
                findFragmentByTag(PlansPurchaseFragment.class.getSimpleName());

        // Forwarded here so the fragment sees results of requests started from this activity; the
        // fragment must be present under its tag.
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPurchaseComplete() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onFinishRequested(String s) {
        // Closes without setting a result, so the caller sees RESULT_CANCELED unless a result was
        // set earlier.
        finish();
    }
}
