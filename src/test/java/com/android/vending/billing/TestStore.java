// Test helper: a store that records the buy requests it gets and, when given a product, owns a
// subscription to it; otherwise it answers like the stand-in's unpaid store.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;

public class TestStore implements IInAppBillingService {

    public static final IInAppBillingService UNPAID = IInAppBillingService.Stub.store;

    private final String ownedSku;
    public String lastSku, lastPayload;

    private TestStore(String ownedSku) {
        this.ownedSku = ownedSku;
    }

    /** Makes every bind get this store, owning ownedSku (null: nothing), and returns it. */
    public static TestStore install(String ownedSku) {
        TestStore store = new TestStore(ownedSku);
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
        if (ownedSku == null) {
            return UNPAID.getPurchases(apiVersion, packageName, type, continuationToken);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", list(ownedSku));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list("{\"productId\":\"" + ownedSku + "\",\"purchaseToken\":\"token-" + ownedSku + "\"}"));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", list("signature"));
        return bundle;
    }

    private static ArrayList<String> list(String item) {
        return new ArrayList<String>(Collections.singletonList(item));
    }
}
