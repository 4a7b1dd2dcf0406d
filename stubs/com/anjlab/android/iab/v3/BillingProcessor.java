// Stand-in for the anjlab billing library (billing is not rebuilt; the served 1.0.44 also lacks
// the API called here). It answers unpaid: a purchase or subscription ends in onBillingError, and
// only what a test's own call puts in PlayStore is listed or owned. The license key is not checked.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BillingProcessor {
    /** Google answers no listing for more ids than this at once. */
    private static final int MAX_SKUS_PER_REQUEST = 20;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private final IBillingHandler handler;

    public BillingProcessor(Context context, String licenseKey, final IBillingHandler handler) {
        this.handler = handler;
        // The library calls onBillingInitialized once its billing service is bound; this stub just
        // posts the call to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onBillingInitialized();
            }
        });
    }

    public void release() {
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false, where the library returns true for its own purchase request code.
        return false;
    }

    private static List<SkuDetails> listing(Map<String, SkuDetails> store, ArrayList<String> productIds) {
        if (productIds.size() > MAX_SKUS_PER_REQUEST) return null;
        List<SkuDetails> details = new ArrayList<>();
        for (String id : productIds) {
            if (store.containsKey(id)) details.add(store.get(id));
        }
        return details;
    }

    public List<SkuDetails> getPurchaseListingDetails(ArrayList<String> productIds) {
        return listing(PlayStore.products, productIds);
    }

    public List<SkuDetails> getSubscriptionListingDetails(ArrayList<String> productIds) {
        return listing(PlayStore.subscriptions, productIds);
    }

    private boolean unpaid(String productId) {
        handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                new IllegalStateException("No payment can be made for " + productId));
        return false;
    }

    public boolean purchase(Activity activity, String productId) {
        return unpaid(productId);
    }

    public boolean subscribe(Activity activity, String productId) {
        return unpaid(productId);
    }

    public boolean consumePurchase(String productId) {
        return PlayStore.ownedProducts.remove(productId) != null;
    }

    public boolean loadOwnedPurchasesFromGoogle() {
        // Loads nothing and answers true, where the library queries Google and answers whether
        // that worked.
        return true;
    }

    public List<String> listOwnedProducts() {
        return new ArrayList<>(PlayStore.ownedProducts.keySet());
    }

    public List<String> listOwnedSubscriptions() {
        return new ArrayList<>(PlayStore.ownedSubscriptions.keySet());
    }

    public TransactionDetails getPurchaseTransactionDetails(String productId) {
        return PlayStore.ownedProducts.get(productId);
    }

    public TransactionDetails getSubscriptionTransactionDetails(String productId) {
        return PlayStore.ownedSubscriptions.get(productId);
    }
}
