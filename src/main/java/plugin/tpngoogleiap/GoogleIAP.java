/*
 * Connects an in-app billing library to Lua-side callbacks, and every event it sends is a map.
 * init must run first: it stores the module callback and builds a BillingProcessor from the
 * current activity and a license key. purchase, purchaseSubscription, consumePurchase and restore
 * run on AsyncTask's background executor, and several of them use billingProcessor without a null
 * check. Purchase results come back through onActivityResult into the IBillingHandler methods,
 * while restore and consumePurchase report directly, all as "storeTransaction" events.
 * loadProducts answers its own callback with a "products" list, and onDestroy releases the
 * processor and clears both fields.
 */
package plugin.tpngoogleiap;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenvedor.android.Callback;

public class GoogleIAP implements TPNActivityListener, BillingProcessor.IBillingHandler {

    /**
     * Created by init and set to null by onDestroy; loadProducts, buildListingDetails and
     * onActivityResult check for null, the other public methods assume init has run.
     */
    private BillingProcessor billingProcessor;
    /**
     * Target of every "storeTransaction" event; loadProducts results go to a separate callback
     * instead.
     */
    private Callback moduleListener;

    public GoogleIAP() {
        // Registering here is what makes the lifecycle methods and onActivityResult below get
        // called.
        TPNEnvironment.registerActivityListeners(this);
    }

    @Override
    public void onCreate() { }

    @Override
    public void onStart() { }

    @Override
    public void onResume() { }

    @Override
    public void onPause() { }

    @Override
    public void onStop() { }

    @Override
    public void onDestroy() {
        if (billingProcessor != null)
            billingProcessor.release();
        // Cleared after release so the null checks elsewhere see that no processor exists.
        billingProcessor = null;
        moduleListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingProcessor != null) {
            // The billing flow's result comes back as an activity result, and forwarding it lets
            // the processor call onProductPurchased or onBillingError.
            billingProcessor.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails transactionDetails) {
        // The transaction map gets its state from purchaseStateToString, because no custom state
        // is passed here.
        HashMap<String, Object> event = new HashMap<>();
        event.put("name", "storeTransaction");
        event.put("transaction", this.transactionDetailsToMap(transactionDetails));
        moduleListener.invokeWith(event);
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // The numeric code appears both as errorType and inside the message; for example, code 3
        // gives "An error has occurred during your purchase. Code: 3".
        HashMap<String, Object> transaction = new HashMap<>();
        transaction.put("state", "failed");
        transaction.put("errorType", errorCode);
        transaction.put("errorString", "An error has occurred during your purchase. Code: " + errorCode);
        HashMap<String, Object> event = new HashMap<>();
        event.put("name", "storeTransaction");
        event.put("transaction", transaction);
        moduleListener.invokeWith(event);
    }

    @Override
    public void onBillingInitialized() {

    }

    /**
     * Requests listing details in batches of at most 20 ids, asking for in-app and subscription
     * details for each batch and appending both. For example, 45 ids give batches 0–19, 20–39 and
     * 40–44, which makes six requests. An empty list skips the loop and returns an empty list.
     */
    @NonNull
    private List<SkuDetails> buildListingDetails(ArrayList<String> productList) {

        List<SkuDetails> list = new ArrayList<>();

        ArrayList<String> oldGoogleProductKeys = new ArrayList<>();

        for (int i = 0; i < productList.size(); ) {

            // One key list is reused for every batch, so it is cleared before the next batch is
            // copied in.
            oldGoogleProductKeys.clear();

            // maximum of 20 products requested per fetch
            int tempLength = 0;
            if(productList.size() - i > 20)
                tempLength = 20;
            else
                tempLength = productList.size() - i;

            oldGoogleProductKeys.addAll(productList.subList(i, i + tempLength));
            List<SkuDetails> oldGoogleDetails = null;

            // This runs off the main thread, and onDestroy can clear the field meanwhile; the
            // details gathered so far are returned.
            if (billingProcessor == null)
                return list;

            oldGoogleDetails = billingProcessor.getPurchaseListingDetails(oldGoogleProductKeys);

            if (oldGoogleDetails != null)
                list.addAll(oldGoogleDetails);

            if (billingProcessor == null)
                return list;

            oldGoogleDetails = billingProcessor.getSubscriptionListingDetails(oldGoogleProductKeys);

            if (oldGoogleDetails != null)
                list.addAll(oldGoogleDetails);

            // Increase the initial position !!!!!
            i += tempLength;
        }

        return list;
    }


    /**
     * The activity is taken from TPNEnvironment at call time; the license comes from the Lua
     * config value read in LuaLoader.
     */
    public void init(Callback listener, String license) {
        moduleListener = listener;
        billingProcessor = new BillingProcessor(TPNEnvironment.getActivity(), license, this);
    }

    public void loadProducts(final ArrayList<String> productList, final Callback callback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                // The blocking listing requests happen here, on the background thread.
                List<SkuDetails> productsList = buildListingDetails(productList);

                ArrayList<Map<String, Object>> products = new ArrayList<>();

                for(SkuDetails details : productsList)
                    products.add(skuDetailsToMap(details));

                HashMap<String, Object> event = new HashMap<>();
                event.put("products", products);
                // The reply is {"products": [map, ...]}, with one map per SkuDetails the store
                // returned.
                callback.invokeWith(event);
            }
        });

    }

    /**
     * Only starts the purchase flow; the outcome arrives later through onActivityResult, then
     * onProductPurchased or onBillingError.
     */
    public void purchase(final String productId) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                billingProcessor.purchase(TPNEnvironment.getActivity(), productId);
            }
        });
    }

    public void purchaseSubscription(final String productId) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                billingProcessor.subscribe(TPNEnvironment.getActivity(), productId);
            }
        });
    }

    /**
     * A "consumed" event is sent only when consumption returns true, and it carries no product id;
     * on false nothing is sent.
     */
    public void consumePurchase(final String productId) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (billingProcessor.consumePurchase(productId))
                {
                    HashMap<String, Object> transaction = new HashMap<>();
                    transaction.put("state", "consumed");
                    HashMap<String, Object> event = new HashMap<>();
                    event.put("name", "storeTransaction");
                    event.put("transaction", transaction);
                    moduleListener.invokeWith(event);
                }
            }
        });
    }

    public void restore() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Owned purchases are refreshed from Google first, so the owned lists below
                // reflect the server rather than only the local cache.
                billingProcessor.loadOwnedPurchasesFromGoogle();

                ArrayList<TransactionDetails> transactionDetailsList = new ArrayList<>();

                for (String productId : billingProcessor.listOwnedProducts()) {
                    TransactionDetails transactionDetails = billingProcessor.getPurchaseTransactionDetails(productId);
                    if (transactionDetails != null) {
                        transactionDetailsList.add(transactionDetails);
                    }
                }

                for (String productId : billingProcessor.listOwnedSubscriptions()) {
                    TransactionDetails transactionDetails = billingProcessor.getSubscriptionTransactionDetails(productId);
                    if (transactionDetails != null) {
                        transactionDetailsList.add(transactionDetails);
                    }
                }

                // Sends one event per owned product, then per subscription, each with state
                // "restored"; with nothing owned, no event is sent at all.
                for (TransactionDetails transactionDetails : transactionDetailsList) {
                    HashMap<String, Object> event = new HashMap<>();
                    event.put("name", "storeTransaction");
                    event.put("transaction", transactionDetailsToMap(transactionDetails, "restored"));
                    moduleListener.invokeWith(event);
                }
            }
        });
    }

    @NonNull
    private Map<String, Object> skuDetailsToMap(SkuDetails skuDetails) {
        HashMap<String, Object> data = new HashMap<>();

        data.put("title", skuDetails.title);
        data.put("description",skuDetails.description);
        data.put("price",skuDetails.priceValue);
        data.put("localizedPrice", skuDetails.priceText);
        data.put("productIdentifier", skuDetails.productId);
        data.put("priceAmountMicros", skuDetails.priceLong);
        data.put("priceCurrencyCode", skuDetails.currency);

        return data;
    }

    @NonNull
    private Map<String, Object> transactionDetailsToMap(TransactionDetails transactionDetails, String customState) {
        HashMap<String, Object> data = new HashMap<>();

        PurchaseInfo.ResponseData responseData = transactionDetails.purchaseInfo.parseResponseData();

        data.put("identifier", responseData.orderId);
        data.put("packageName", responseData.packageName);
        data.put("productIdentifier", responseData.productId);

        if (responseData.purchaseTime != null)
            data.put("date", responseData.purchaseTime.getTime());

        if (customState != null)
            data.put("state", customState);
        else
            data.put("state", this.purchaseStateToString(responseData.purchaseState));

        data.put("token", responseData.purchaseToken);
        data.put("originalJson", transactionDetails.purchaseInfo.responseData);
        data.put("receipt", transactionDetails.purchaseInfo.responseData);
        data.put("signature", transactionDetails.purchaseInfo.signature);

        return data;
    }

    @NonNull
    private Map<String, Object> transactionDetailsToMap(TransactionDetails transactionDetails) {
        return transactionDetailsToMap(transactionDetails, null);
    }

    @NonNull
    private String purchaseStateToString(PurchaseInfo.PurchaseState purchaseState) {

        String stringPurchaseState;

        switch(purchaseState) {
            case PurchasedSuccessfully:
                stringPurchaseState = "purchased";
                break;
            case Canceled:
                stringPurchaseState = "cancelled";
                break;
            case Refunded:
                stringPurchaseState = "refunded";
                break;
            default:
                stringPurchaseState = "unknown";
                break;
        }

        return stringPurchaseState;
    }
}
