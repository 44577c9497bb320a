/*
 * Stand-in for Google Play's in-app billing service, which no registry serves. It answers as a Play
 * account that has bought nothing: billing is supported, no purchase is found and a purchase flow
 * ends as cancelled. Only a test's own call records an owned item (which the query and the purchase
 * then report) or makes billing unavailable.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static InAppBillingService sInstance;
    /**
     * Owned items are kept only in this process's memory, so they are gone after a restart, unlike
     * Google Play, which keeps purchases with the account.
     */
    private final List<String> mOwnedSkus = new ArrayList<String>();
    private boolean mUnavailable;

    public static synchronized InAppBillingService getInstance() {
        if (sInstance == null) {
            sInstance = new InAppBillingService();
        }
        return sInstance;
    }

    public int isBillingSupported() {
        return mUnavailable ? RESULT_BILLING_UNAVAILABLE : RESULT_OK;
    }

    public List<String> getPurchases() {
        return new ArrayList<String>(mOwnedSkus);
    }

    public int purchase(String sku) {
        return mOwnedSkus.contains(sku) ? RESULT_OK : RESULT_USER_CANCELED;
    }

    /** A test's own call: the account now owns sku. */
    public static void recordPurchase(String sku) {
        getInstance().mOwnedSkus.add(sku);
    }

    /** A test's own call: billing cannot be set up, as on a phone without Google Play. */
    public static void setBillingUnavailable() {
        getInstance().mUnavailable = true;
    }
}
