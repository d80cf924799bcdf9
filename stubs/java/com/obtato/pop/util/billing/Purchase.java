// Stand-in for Play in-app billing's Purchase (the IabHelper family of the Play billing sample): an order.
// The stand-in store never makes one.
package com.obtato.pop.util.billing;

public class Purchase {
    private String mOrderId;
    private String mSku;
    private String mToken;

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
