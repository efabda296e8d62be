/*
 * Stand-in for the billing helper's purchase record (see IabHelper; it never makes one).
 */
package com.fentalix.abeautifulmess.util;

public class Purchase {
    private final String mSku;

    /**
     * Only a SKU; the billing purchase is parsed from the store's signed JSON.
     */
    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
