package com.belrelix.store;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

/** A product's details, as Play's billing service describes them in JSON. */
public class SkuDetails {
    private final String mSku;
    private final String mType;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final long mPriceMicros;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mType = o.optString("type");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPrice = o.optString("price");
        mPriceMicros = o.optLong("price_amount_micros");
    }

    String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    /** The formatted price, with its currency. */
    public String getPrice() {
        return mPrice;
    }

    /** The price as a plain number, without its currency: 990000 micros give "0.99". */
    public String getPriceWithoutCurr() {
        return BigDecimal.valueOf(mPriceMicros, 6).stripTrailingZeros().toPlainString();
    }
}
