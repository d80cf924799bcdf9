/*
 * Confirms a store purchase with the server in the background and hands the resulting plan details
 * back to a listener on the UI thread. doInBackground posts the product id and purchase token with
 * the saved auth token and reads the plan name, start and end from the JSON reply into fields. It
 * then resyncs the user whatever the outcome. onPostExecute passes those fields and the success
 * flag to the listener.
 */
package com.obtato.pop.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.api.CreateServerObject;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.SyncUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FinishPurchaseTask extends AsyncTask<String, Void, Boolean> {
    public static final String TAG = FinishPurchaseTask.class.getSimpleName();
    private Context mContext;
    /**
     * May be null, in which case the result is dropped.
     */
    private FinishPurchaseListener mListener = null;
    private String mToken;
    /**
     * The plan fields stay null unless the server reply is parsed.
     */
    private String mCurrentPlan;
    private String mSku;
    private String mStart;
    private String mEnd;

    public interface FinishPurchaseListener {
        public void purchaseResult(String requestId, String sku, String currentPlan, String start, String end, boolean success);
    }

    public FinishPurchaseTask(Context context, FinishPurchaseListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean result = false;
        JSONObject data;
        String userAuth = PreferenceUtils.getStringSharePreference(mContext, "com.obtato.pop.pref.TOKEN");
        // Execute arguments are the SKU first and the purchase token second.
        mSku = params[0];
        mToken = params[1];
        data = new JSONObject();
        try {

            data.put("product_id", mSku);
            data.put("token", mToken);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        CreateServerObject purchase;
        purchase = new CreateServerObject(ApiConfig.SUBSCRIPTION_PURCHASE_API(),
                new CreateServerObject.CreateParam(data));
        try {
            JSONObject confirmation = (JSONObject) purchase.process(userAuth, null);
            mCurrentPlan = confirmation.getString("current_plan");
            mStart = confirmation.getString("start");
            mEnd = confirmation.getString("end");
            Log.d(TAG, "purchase success " +  mCurrentPlan + ": " + mStart + "/" + mEnd);
            // After a confirmed purchase, the flag stored under EXTEND_PURCHASE_SHOWED is reset to
            // false.
            PreferenceUtils.setBooleanSharePreference(mContext, "com.obtato.pop.pref.EXTEND_PURCHASE_SHOWED", false);
            result = true;
        } catch (ApiCallException e) {
            ApiCallException.handleError(mContext, e);
            Log.d(TAG, "fail", e);
        } catch (JSONException e) {
            // If the reply is missing any of the three keys, result stays false, though fields
            // read before the missing key keep their values.
            Log.d(TAG, "fail", e);
        }
        // Runs whether the purchase call succeeded or failed.
        SyncUtils.syncUser(mContext);
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mListener != null) {
            // The purchase token is passed as the request id argument.
            mListener.purchaseResult(mToken, mSku, mCurrentPlan, mStart, mEnd, result);
        }
    }

}
