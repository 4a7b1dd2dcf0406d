// Stand-in for a billing purchase: the store's signed JSON, and that JSON read into ResponseData.
package com.anjlab.android.iab.v3;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class PurchaseInfo {
    public enum PurchaseState { PurchasedSuccessfully, Canceled, Refunded, SubscriptionExpired }

    /**
     * Fewer fields than the library's ResponseData, which also carries developerPayload and
     * autoRenewing.
     */
    public static class ResponseData {
        public String orderId;
        public String packageName;
        public String productId;
        public Date purchaseTime;
        public PurchaseState purchaseState;
        public String purchaseToken;
    }

    public final String responseData;
    public final String signature;

    public PurchaseInfo(String responseData, String signature) {
        this.responseData = responseData;
        this.signature = signature;
    }

    /** Null when the JSON can not be read. */
    public ResponseData parseResponseData() {
        try {
            JSONObject json = new JSONObject(responseData);
            ResponseData data = new ResponseData();
            data.orderId = json.optString("orderId");
            data.packageName = json.optString("packageName");
            data.productId = json.optString("productId");
            long purchaseTime = json.optLong("purchaseTime", 0);
            data.purchaseTime = purchaseTime != 0 ? new Date(purchaseTime) : null;
            data.purchaseState = PurchaseState.values()[json.optInt("purchaseState", 1)];
            data.purchaseToken = json.optString("purchaseToken");
            return data;
        } catch (JSONException e) {
            return null;
        }
    }
}
