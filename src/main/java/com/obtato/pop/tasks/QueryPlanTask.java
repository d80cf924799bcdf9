/*
 * Fetches the signed-in user's current subscription plan from the server in the background and
 * writes it to the local database when it differs from the stored one. A token saved in shared
 * preferences is required; without it no request is made. The server's JSON is parsed into a Plan,
 * and its plan name is compared with the stored PlanType's string form before
 * DatabaseUtils.updatePlan is called.
 */
package com.obtato.pop.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.api.ReadServerObject;
import com.obtato.pop.popapp.data.PlanType;
import com.obtato.pop.popapp.model.Plan;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;

/**
 * Async check current plan and update
 */
public class QueryPlanTask extends AsyncTask<Void, Void, Void> {

    public static final String TAG = QueryPlanTask.class.getSimpleName();

    private Context mContext;

    public QueryPlanTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ReadServerObject readServerObject = new ReadServerObject(ApiConfig.SUBSCRIPTION_CURRENT_API());
        String token = PreferenceUtils.getStringSharePreference(mContext, "com.obtato.pop.pref.TOKEN");
        // An empty or missing token means there is no session, so the request is skipped and only
        // a debug line is logged.
        if (TextUtils.isEmpty(token)) {
            Log.d(TAG, "not login yet");
        } else {
            try {
                String result = readServerObject.read(token);
                Gson gson = new Gson();
                Plan plan = gson.fromJson(result, Plan.class);
                if (plan != null) {
                    PlanType currentPlan = DatabaseUtils.getCurrentPlan(mContext);
                    // Only the plan name is compared, so a response whose end value changed but
                    // whose name matches leaves the database untouched. A null stored plan always
                    // leads to a write.
                    if (currentPlan == null || !currentPlan.toString().equals(plan.currentPlan)) {
                        Log.d(TAG, "update current plan");
                        // plan.end must be a decimal number string. A non-numeric value throws
                        // NumberFormatException, which the generic catch below logs.
                        DatabaseUtils.updatePlan(mContext, plan.currentPlan, Long.parseLong(plan.end));
                    }
                }
            } catch (ApiCallException e) {
                Log.e(TAG, "get current plan fail");
            } catch (Exception e) {
                Log.e(TAG, "unknown exception", e);
            }
        }
        return null;
    }
}
