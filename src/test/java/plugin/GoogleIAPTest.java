/*
 * Checks the Google billing plugin against the billing stub and its static PlayStore maps. Before
 * each test a config module holding a license key is preloaded, and the listener records each
 * event as its name, the transaction state and the product id or else the error type. After each
 * test the maps are emptied so nothing carries into the next test.
 */
package plugin;

import br.com.draderex.love.GameTestCase;

import com.anjlab.android.iab.v3.PlayStore;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GoogleIAPTest extends GameTestCase {
	@Before
	public void init() {
		recordEvents();
		lua("package.preload.config = function() application = {license = {google = {key = 'PLACEHOLDER_LICENSE_KEY'}}} end"
				+ " iap = require('plugin.tpngoogleiap') iap.init(function(e) local t = e.transaction"
				+ " events[#events + 1] = e.name .. ' ' .. t.state .. ' ' .. tostring(t.productIdentifier or t.errorType) end)");
	}

	@After
	public void emptyTheStore() {
		PlayStore.products.clear();
		PlayStore.subscriptions.clear();
		PlayStore.ownedProducts.clear();
	}

	@Test
	public void purchasesFailUnpaid() {
		lua("iap.purchase('gems') iap.purchaseSubscription('vip') iap.finishTransaction({})");
		// Both the purchase and the subscription end as failed with error type 3, the code the
		// stub's unpaid answer uses.
		assertEquals("storeTransaction failed 3, storeTransaction failed 3", awaitEvents(2));
	}

	@Test
	public void productsAreListedInBatchesFromTheStore() throws Exception {
		StringBuilder ids = new StringBuilder();
		// Ids p1 to p45 are asked for, but only the 23 odd ones are listed: p1 to p43 as products
		// and p45 as a subscription.
		for (int i = 1; i <= 45; i++) {
			ids.append("'p").append(i).append("', ");
			if (i % 2 == 0) continue;
			JSONObject listing = new JSONObject().put("productId", "p" + i).put("title", "Pack " + i).put("description", "Gems")
					.put("price_currency_code", "USD").put("price_amount_micros", 990000 * i).put("price", "$" + 0.99 * i);
			(i == 45 ? PlayStore.subscriptions : PlayStore.products).put("p" + i, new SkuDetails(listing));
		}
		// 45 ids exceed the stub's 20 per request, so all 23 listings only come back if the plugin
		// asks in batches. The last is p45, after the products, with micros 990000 * 45 = 44550000
		// and price 44.55, that amount over a million.
		lua("iap.loadProducts({" + ids + "}, function(e) local last = e.products[#e.products]"
				+ " listed = #e.products .. ' ' .. last.productIdentifier .. ' ' .. last.price .. ' ' .. last.priceAmountMicros end)");
		await("listed");
		assertEquals("23 p45 44.55 44550000", lua("return listed"));
	}

	@Test
	public void restoreAndConsumeOwnedPurchases() throws Exception {
		String json = new JSONObject().put("orderId", "GPA.1").put("packageName", "br.com.draderex.love").put("productId", "gems")
				.put("purchaseTime", 1700000000000L).put("purchaseState", 0).put("purchaseToken", "tok").toString();
		PlayStore.ownedProducts.put("gems", new TransactionDetails(new PurchaseInfo(json, "sig")));
		lua("iap.restore()");
		assertEquals("storeTransaction restored gems", awaitEvents(1));
		lua("iap.consumePurchase('gems')");
		awaitEvents(2);
		lua("iap.consumePurchase('gems') iap.restore() iap.purchase('gems')");
		// The consumed event has no product id. The third entry being the failed purchase shows
		// the second consume and the restore, with nothing owned, reported nothing before it.
		assertEquals("storeTransaction restored gems, storeTransaction consumed nil, storeTransaction failed 3", awaitEvents(3));
	}
}
