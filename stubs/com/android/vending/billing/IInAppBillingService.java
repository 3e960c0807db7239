/*
 * Stand-in for the Play Store's old in-app billing service interface, written for this project
 * from XCInAppPurchaseHandler's one call; the Play Store is not run here.
 */
package com.android.vending.billing;

import android.os.RemoteException;

public interface IInAppBillingService {

    /** Returns 0 when the purchase with that token was consumed. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
