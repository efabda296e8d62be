/*
 * Stand-in for the in-app billing service's helper (no billing service here). It answers unpaid:
 * setup succeeds, the inventory owns nothing, every purchase flow fails and no activity result is
 * its own. Only a test's own call to grantForTesting adds an owned SKU.
 */
package com.fentalix.abeautifulmess.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    private static final List<String> sOwnedSkus = new ArrayList<String>();

    public interface OnIabSetupFinishedListener {
        public void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public static void grantForTesting(String sku) {
        sOwnedSkus.add(sku);
    }

    public static void revokeAllForTesting() {
        sOwnedSkus.clear();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Answers before returning; the billing helper first binds to the store's service and
        // reports later.
        listener.onIabSetupFinished(new IabResult(true));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(true), new Inventory(sOwnedSkus));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        // Ignores activity, SKU and request code; the billing helper opens the store's purchase
        // screen.
        listener.onIabPurchaseFinished(new IabResult(false), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
