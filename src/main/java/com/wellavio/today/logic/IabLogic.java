/*
 * Wraps InAppBillingService for one item. Every call is synchronous, so listener methods run on
 * the caller's thread before the constructor or purchase returns.
 */
package com.wellavio.today.logic;

import com.android.vending.billing.InAppBillingService;

/**
 * In-app billing of the single "remove ads" item: setting up billing and asking whether the item
 * was bought start at once, and the listener hears each result.
 */
public class IabLogic {
    public static final String SKU_REMOVE_AD = "remove_ad";
    private InAppBillingService mService;
    private IabListener mListener;

    public interface IabListener {
        void onSetupCompleted(boolean result);

        void onPurchaseCompleted();

        void onQueryCompleted(boolean isPurchased);
    }

    public IabLogic(IabListener listener) {
        mListener = listener;
        mService = InAppBillingService.getInstance();
        // When billing is not supported, the purchase query is never made and onQueryCompleted is
        // not called.
        boolean isSupported = mService.isBillingSupported() == InAppBillingService.RESULT_OK;
        mListener.onSetupCompleted(isSupported);
        if (isSupported) {
            // The item counts as bought when its id is among the returned purchases.
            mListener.onQueryCompleted(mService.getPurchases().contains(SKU_REMOVE_AD));
        }
    }

    /**
     * A cancelled or failed purchase changes nothing.
     */
    public void purchase() {
        if (mService.purchase(SKU_REMOVE_AD) == InAppBillingService.RESULT_OK) {
            mListener.onPurchaseCompleted();
        }
    }
}
