// Test helper: a store that records the buy requests it gets and answers like the stand-in's store.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

public class RecordingStore implements IInAppBillingService {

    private static final IInAppBillingService UNPAID = IInAppBillingService.Stub.store;

    public String lastSku, lastPayload;

    /** Makes every bind get a new recording store, and returns it. */
    public static RecordingStore install() {
        RecordingStore store = new RecordingStore();
        IInAppBillingService.Stub.store = store;
        return store;
    }

    /** Puts the stand-in's unpaid store back. */
    public static void uninstall() {
        IInAppBillingService.Stub.store = UNPAID;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
        return UNPAID.isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
        return UNPAID.getSkuDetails(apiVersion, packageName, type, skusBundle);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        lastSku = sku;
        lastPayload = developerPayload;
        return UNPAID.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
        return UNPAID.getPurchases(apiVersion, packageName, type, continuationToken);
    }
}
