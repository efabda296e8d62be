/*
 * Stand-in for the billing helper's inventory (see IabHelper): the SKUs owned when it was queried,
 * with no store details.
 */
package com.fentalix.abeautifulmess.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final List<String> mOwnedSkus;

    public Inventory(List<String> ownedSkus) {
        mOwnedSkus = new ArrayList<String>(ownedSkus);
    }

    public List<String> getAllSkus() {
        return new ArrayList<String>(mOwnedSkus);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mOwnedSkus);
    }

    public SkuDetails getSkuDetails(String sku) {
        // Always null, whereas the billing helper's inventory returns whatever store details its
        // query fetched.
        return null;
    }

    public boolean hasPurchase(String sku) {
        return mOwnedSkus.contains(sku);
    }

    @Override
    public String toString() {
        return "Inventory" + mOwnedSkus;
    }
}
