// Stand-in for the Play Store billing service (an AIDL interface that apps copy in): a local store
// that answers unpaid. Only a test in this package can swap in another store (Stub.store).
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub implements IInAppBillingService {

        // The store every bind gets. Package-private on purpose: tests in this package may replace it.
        static IInAppBillingService store = new UnpaidStore();

        public static IInAppBillingService asInterface(IBinder binder) {
            return store;
        }

        // Billing supported, nothing owned, a price for each SKU asked, a buy intent that leads
        // nowhere.
        private static class UnpaidStore implements IInAppBillingService {

            // Prices in micros, by the position of the SKU in the request (later ones get the last).
            private static final long[] PRICE_MICROS = {4990000L, 19990000L, 29990000L};

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
                ArrayList<String> details = new ArrayList<>();
                try {
                    for (int i = 0; i < skus.size(); i++) {
                        long micros = PRICE_MICROS[Math.min(i, PRICE_MICROS.length - 1)];
                        JSONObject json = new JSONObject();
                        json.put("productId", skus.get(i));
                        json.put("type", type);
                        json.put("price", String.format(Locale.US, "$%.2f", micros / 1000000.0));
                        json.put("price_amount_micros", micros);
                        json.put("price_currency_code", "USD");
                        details.add(json.toString());
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putStringArrayList("DETAILS_LIST", details);
                return bundle;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Intent intent = new Intent();
                intent.setPackage(packageName);
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0, intent, PendingIntent.FLAG_IMMUTABLE));
                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return bundle;
            }
        }
    }
}
