// Stand-in for a billing product listing, read from the store's JSON.
package com.anjlab.android.iab.v3;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    public final String productId;
    public final String title;
    public final String description;
    public final String currency;
    public final Double priceValue;
    public final String priceText;
    public final long priceLong;

    /**
     * The listing's type is not read, so unlike the library no isSubscription is set.
     */
    public SkuDetails(JSONObject source) throws JSONException {
        productId = source.getString("productId");
        title = source.getString("title");
        description = source.getString("description");
        currency = source.getString("price_currency_code");
        priceLong = source.getLong("price_amount_micros");
        priceValue = priceLong / 1000000d;
        priceText = source.getString("price");
    }
}
