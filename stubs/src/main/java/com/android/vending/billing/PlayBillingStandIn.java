/*
 * Stand-in for Google Play's billing service (a host that can't be had here). It holds a
 * catalogue that a run fills and answers unpaid: nothing is owned, and a buy goes to a checkout
 * that is not here, so it ends without payment. Only a test's own markOwned call owns a product;
 * Play's signing key is not here either, so the purchases it lists carry no signature.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final Context mContext;
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<>();
    private final Map<String, String> mOwned = new LinkedHashMap<>();

    public PlayBillingStandIn(Context context) {
        mContext = context;
    }

    public void addProduct(String sku, String title, String description, long priceMicros, String currency) throws JSONException {
        mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                .put("description", description).put("price", String.format(java.util.Locale.US, "%s%.2f", currency, priceMicros / 1e6))
                .put("price_amount_micros", priceMicros).put("price_currency_code", currency));
    }

    public void markOwned(String sku) throws JSONException {
        mOwned.put(sku, new JSONObject().put("packageName", mContext.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", "token-" + sku).toString());
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" at version 3 or higher gets RESULT_OK, and the package name is never read;
        // Play also answers OK for "subs" where subscriptions are supported.
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(sku)) {
                details.add(mCatalogue.get(sku).toString());
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // The type and developer payload are ignored here, whereas Play carries the payload into
        // the purchase data it later lists.
        Bundle bundle = new Bundle();
        if (mOwned.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else if (!mCatalogue.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else {
            Intent checkout = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
        }
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The type and continuation token are ignored and INAPP_CONTINUATION_TOKEN is never set,
        // so every owned product comes back in one reply, where Play may split a long list across
        // calls.
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < mOwned.size(); i++) {
            signatures.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mOwned.keySet()));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mOwned.values()));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }
}
