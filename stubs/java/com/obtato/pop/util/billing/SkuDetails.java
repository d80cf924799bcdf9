// Stand-in for Play in-app billing's SkuDetails (the IabHelper family of the Play billing sample): a product's
// store listing. The stand-in store lists none.
package com.obtato.pop.util.billing;

public class SkuDetails {
    private String mPrice;

    public String getPrice() {
        return mPrice;
    }
}
