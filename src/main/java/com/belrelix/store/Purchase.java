package com.belrelix.store;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase, as Play's billing service describes it in JSON. */
public class Purchase {
    private final String mSku;
    private final int mPurchaseState;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mPurchaseState = o.optInt("purchaseState");
    }

    public String getSku() {
        return mSku;
    }

    /** 0 purchased, 1 cancelled, 2 refunded. */
    public int getPurchaseState() {
        return mPurchaseState;
    }
}
