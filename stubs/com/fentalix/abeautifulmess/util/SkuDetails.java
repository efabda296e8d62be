/*
 * Stand-in for the billing helper's store details of a SKU (see IabHelper; it has none).
 */
package com.fentalix.abeautifulmess.util;

public class SkuDetails {
    private final String mPrice;
    private final String mTitle;

    /**
     * Set directly; the billing helper parses store JSON into these.
     */
    public SkuDetails(String price, String title) {
        mPrice = price;
        mTitle = title;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }
}
