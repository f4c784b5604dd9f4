package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;

/** For tests: a store that owns a subscription to one product and otherwise answers as the one it replaces. */
public class SubscribedStore implements IInAppBillingService {

    private final IInAppBillingService previous;
    private final String sku;

    private SubscribedStore(IInAppBillingService previous, String sku) {
        this.previous = previous;
        this.sku = sku;
    }

    /** Every bind from now on gets a store owning sku; returns the store it replaces. */
    public static IInAppBillingService install(String sku) {
        IInAppBillingService old = Stub.store;
        Stub.store = new SubscribedStore(old, sku);
        return old;
    }

    public static void restore(IInAppBillingService store) {
        Stub.store = store;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
        return previous.isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
        return previous.getSkuDetails(apiVersion, packageName, type, skusBundle);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        return previous.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", list(sku));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}"));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", list("signature"));
        return bundle;
    }

    private static ArrayList<String> list(String item) {
        return new ArrayList<String>(Collections.singletonList(item));
    }
}
