/*
 * Gives Lua access to Facebook app event logging and deferred app link lookup through a logger
 * bound to the context passed in. Each public method reads its arguments from the Lua stack and
 * returns 0, so it pushes no values back. fetchDeferredAppLink is asynchronous: it returns at
 * once, and the Lua callback later receives the target link broken into its URI parts, or no
 * arguments when there is no link.
 */
package plugin.tpnfacebook;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.fenvedor.android.LuaCallback;

public class LuaAppEvents {
    private final AppEventsLogger logger;

    public LuaAppEvents(Context context) {
        logger = AppEventsLogger.newLogger(context);
    }

    private Map<String, Object> uriToMap(Uri uri) {
        Map<String, Object> table = new HashMap<>();
        table.put("scheme", uri.getScheme());
        table.put("host", uri.getHost());
        table.put("path", uri.getPath());
        table.put("query", uri.getQuery());
        table.put("fragment", uri.getFragment());
        table.put("original", uri.toString());
        int port = uri.getPort();
        // Uri.getPort returns -1 when the URI has no port, so the key is left out instead of set
        // to -1.
        if(port != -1)
            table.put("port", port);
        return table;
    }

    public int track(LuaState lua) {
        String name = lua.checkString(1);
        // Stack index 2 holds the event parameters, converted to a Bundle.
        Bundle params = lua.checkBundle(2);

        logger.logEvent(name, params);
        return 0;
    }

    public int logPurchase(LuaState lua) {
        // Price and currency are read from stack positions 2 and 3.
        final double price = lua.checkNumber(2);
        final String currency = lua.checkString(3);

        // BigDecimal.valueOf goes through Double.toString, so 0.99 is logged as exactly 0.99.
        // Currency.getInstance throws for anything that is not a known ISO 4217 code.
        logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency));
        return 0;
    }

    public int fetchDeferredAppLink(LuaState lua) {
        // Trims or pads the stack to exactly one slot, so extra arguments are discarded before the
        // type check.
        lua.setTop(1);
        lua.checkType(1, LuaType.FUNCTION);
        // The callback is captured now because the completion handler runs later, after this call
        // has returned.
        final LuaCallback callback = LuaCallback.fromLua(lua, 1);

        AppLinkData.fetchDeferredAppLinkData(TPNEnvironment.getActivity().getApplicationContext(), new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                if(appLinkData != null) {
                    callback.invokeWith(uriToMap(appLinkData.getTargetUri()));
                } else {
                    callback.invokeWith();
                }
            }
        });
        return 0;
    }
}
