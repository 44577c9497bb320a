package com.wellavio.today.logic;

public class IabLogic {
    public interface IabListener {
        void onSetupCompleted(boolean result);

        void onPurchaseCompleted();

        void onQueryCompleted(boolean isPurchased);
    }
}
