/*
 * Exposes the billing functions to Lua as a module table, and each function forwards to one
 * GoogleIAP created with the loader. Each wrapper reads its arguments from the Lua stack, calls
 * the matching GoogleIAP method and returns 0, so Lua receives no values. Results reach Lua only
 * later, through the callbacks passed to init and loadProducts, and finishTransaction does
 * nothing.
 */
package plugin.tpngoogleiap;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import java.util.ArrayList;

import org.fenvedor.android.LuaCallback;

public class LuaLoader implements JavaFunction {

    /**
     * Created once per loader; constructing it registers the GoogleIAP for activity lifecycle
     * calls.
     */
    private GoogleIAP iap;

    public LuaLoader() {
        this.iap = new GoogleIAP();
    }

    @Override
    public int invoke(LuaState L) {

        // pushModuleTable builds the table from these name/function pairs, and its return value
        // becomes the count of Lua results.
        return L.pushModuleTable(new ModuleFunction[] {
                new ModuleFunction("init", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return init(L);
                    }
                }),
                new ModuleFunction("loadProducts", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return loadProducts(L);
                    }
                }),
                new ModuleFunction("purchase", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return purchase(L);
                    }
                }),
                new ModuleFunction("purchaseSubscription", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return purchaseSubscription(L);
                    }
                }),
                new ModuleFunction("consumePurchase", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return consumePurchase(L);
                    }
                }),
                new ModuleFunction("restore", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return restore(L);
                    }
                }),
                new ModuleFunction("finishTransaction", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return 0;
                    }
                })});
    }

    /**
     * Argument 1 is the event callback. The license key is read from the global
     * application.license.google.key after the "config" module has been required.
     */
    private int init(LuaState L) {

        L.getGlobal("require");
        L.pushString("config");
        // call(1,0) keeps no results from require, so the stack is unchanged before the lookups
        // below.
        L.call(1,0);

        L.getGlobal("application");
        L.getField(-1, "license");
        L.getField(-1, "google");
        L.getField(-1, "key");

        String licenseKey = L.toString(-1);

        // Removes the four values pushed by the lookups (application, license, google, key), which
        // restores the stack.
        L.pop(4);

        iap.init(LuaCallback.fromLua(L, 1), licenseKey);

        return 0;
    }

    private int loadProducts(LuaState L) {

        // Argument 1 must be an array of product id strings, and argument 2 is the callback that
        // receives the products event.
        ArrayList<String> productList = L.checkArray(1, String.class);
        LuaCallback callback = LuaCallback.fromLua(L, 2);

        iap.loadProducts(productList, callback);

        return 0;
    }

    private int purchase(LuaState L) {

        String productId = L.checkString(1);

        iap.purchase(productId);

        return 0;
    }

    private int purchaseSubscription(LuaState L) {

        String productId = L.checkString(1);

        iap.purchaseSubscription(productId);

        return 0;
    }

    private int consumePurchase(LuaState L) {

        String productId = L.checkString(1);

        iap.consumePurchase(productId);

        return 0;
    }

    private int restore(LuaState L) {

        iap.restore();

        return 0;
    }
}
