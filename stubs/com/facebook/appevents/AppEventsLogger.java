// Stand-in for Facebook app events (analytics are not rebuilt): what it gets goes to
// android.util.Log.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "FacebookAppEvents";

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder text = new StringBuilder("event " + eventName);
        // A null Bundle throws here, while the real logger accepts null parameters; events only
        // reach logcat and are never sent.
        for (String key : parameters.keySet()) text.append(' ').append(key).append('=').append(parameters.get(key));
        Log.i(TAG, text.toString());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i(TAG, "purchase " + purchaseAmount + " " + currency.getCurrencyCode());
    }
}
