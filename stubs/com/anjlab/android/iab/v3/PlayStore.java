// Stand-in for the Play Store's side of billing: what it lists and what this user owns. Only a
// test's own call puts anything here.
package com.anjlab.android.iab.v3;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayStore {
    public static final Map<String, SkuDetails> products = new ConcurrentHashMap<>();
    public static final Map<String, SkuDetails> subscriptions = new ConcurrentHashMap<>();
    public static final Map<String, TransactionDetails> ownedProducts = new ConcurrentHashMap<>();
    public static final Map<String, TransactionDetails> ownedSubscriptions = new ConcurrentHashMap<>();
}
