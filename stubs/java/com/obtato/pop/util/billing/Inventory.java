// Stand-in for Play in-app billing's Inventory (the IabHelper family of the Play billing sample): the
// listings and purchases a store query returned. The stand-in store lists nothing and holds no purchase.
package com.obtato.pop.util.billing;

public class Inventory {

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }

    public boolean hasPurchase(String sku) {
        return false;
    }
}
