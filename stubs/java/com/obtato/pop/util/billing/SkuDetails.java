// Stand-in for Play in-app billing's SkuDetails (the IabHelper family of the Play billing sample): a product's
// store listing, read from the store's JSON.
package com.obtato.pop.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
