/*
 * Each source fetches statuses for the given dates and reports its source number when it is done.
 */
package com.wellavio.today.logic;

/**
 * One source of statuses. StatusLogic keys each logic by getStatusSource and waits for every
 * registered one to report through the callback.
 */
public interface IStatusesLogic {

    void requestStatuses(String[] dates, RequestStatusesCallback callback);

    int getStatusSource();

    interface RequestStatusesCallback {
        /**
         * source is the value of getStatusSource, which tells the waiter which logic finished.
         */
        void onCompleted(int source);
    }
}
