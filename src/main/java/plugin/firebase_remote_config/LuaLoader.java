/*
 * Exposes Firebase Remote Config to Lua. init caches the FirebaseRemoteConfig instance and reports
 * whether the last fetch succeeded or was throttled. fetch starts a fetch and reports its success
 * to a Lua callback, activateFetched applies the fetched values, and the three getters each read
 * one key. fetch, activateFetched and the getters all use the remoteConfig field, so init must run
 * before them; setDeveloperMode gets the instance itself.
 */
package plugin.firebase_remote_config;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import org.fenvedor.android.LuaCallback;

public class LuaLoader implements JavaFunction {

    /**
     * Null until init assigns the shared instance returned by getInstance.
     */
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Reads the key from Lua argument 1; checkString raises a Lua error if that argument is not a
     * string. A value whose source is VALUE_SOURCE_STATIC has neither a fetched nor a default
     * entry. In that case nil is pushed here and null is returned, so the caller pushes nothing
     * and its return count of 1 hands that nil to Lua.
     */
    private FirebaseRemoteConfigValue getValueOrPushNil(LuaState L) {
        String key = L.checkString(1);
        FirebaseRemoteConfigValue value = remoteConfig.getValue(key);
        if(value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
            L.pushNil();
            value = null;
        }
        return value;
    }

    /**
     * Called when this object is invoked using the `require` function. This method function loads the provided Java
     * package and registers the export functions.
     * @param L Reference to the L states.
     * @return Returns the number of values to be returned by the `require` function in the Lua code.
     */
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        return L.pushModuleTable(new ModuleFunction[]{
            new ModuleFunction("init", new JavaFunction() {

                @Override
                public int invoke(LuaState L) {
                    return init(L);
                }
            }),
            new ModuleFunction("setDeveloperMode", new JavaFunction() {

                @Override
                public int invoke(LuaState L) {
                    return setDeveloperMode(L);
                }
            }),
            new ModuleFunction("fetch", new JavaFunction() {

                @Override
                public int invoke(LuaState L) {
                    return fetch(L);
                }
            }),
            new ModuleFunction("activateFetched", new JavaFunction() {

                @Override
                public int invoke(LuaState L) {
                    return activateFetched(L);
                }
            }),
            new ModuleFunction("getBoolean", new JavaFunction() {

                @Override
                public int invoke(LuaState L) {
                    return getBoolean(L);
                }
            }),
            new ModuleFunction("getNumber", new JavaFunction() {

                @Override
                public int invoke(LuaState L) {
                    return getNumber(L);
                }
            }),
            new ModuleFunction("getString", new JavaFunction() {

                @Override
                public int invoke(LuaState L) {
                    return getString(L);
                }
            }),
        });
    }

    private int init(LuaState state) {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        //Set result
        int status = remoteConfig.getInfo().getLastFetchStatus();
        // Pushes true for LAST_FETCH_STATUS_SUCCESS or LAST_FETCH_STATUS_THROTTLED, and false for
        // any other status, such as a failed fetch or no fetch yet.
        state.pushBoolean(status == FirebaseRemoteConfig.LAST_FETCH_STATUS_THROTTLED || status == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS);

        return 1; //result on stack
    }

    private int setDeveloperMode(LuaState L) {
        // Always enables developer mode; any Lua arguments are ignored, so this call cannot turn
        // developer mode off.
        FirebaseRemoteConfig.getInstance().setConfigSettings(new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(true).build());
        return 0;
    }

    private int fetch(LuaState L) {
        // Keeps only the first argument, so the callback is read from index 1.
        L.setTop(1);
        final LuaCallback fetchCallback = LuaCallback.fromLua(L, 1);
        // A cache expiration of 0 seconds asks for fresh values from the server instead of values
        // still cached from an earlier fetch.
        Task<Void> fetchTask = remoteConfig.fetch(0);

        fetchTask.addOnCompleteListener(new OnCompleteListener<Void>() {

            @Override
            public void onComplete(@NonNull Task<Void> t) {
                // Only true or false reaches Lua; the cause of a failure is not forwarded.
                fetchCallback.invokeWith(t.isSuccessful());
            }
        });

        return 0;
    }

    private int activateFetched(LuaState L) {
        // Fetched values become visible to the getters only after activation. Returns false when
        // there was no fetched set to activate.
        boolean result = remoteConfig.activateFetched();
        L.pushBoolean(result);
        return 1;
    }

    private int getBoolean(LuaState L) {
        FirebaseRemoteConfigValue value = getValueOrPushNil(L);
        if(value != null) {
            L.pushBoolean(value.asBoolean());
        }
        return 1;
    }

    private int getNumber(LuaState L) {
        FirebaseRemoteConfigValue value = getValueOrPushNil(L);
        if(value != null) {
            // asDouble parses the stored value, so for example a config string of "2.5" reaches
            // Lua as the number 2.5.
            L.pushNumber(value.asDouble());
        }
        return 1;
    }

    private int getString(LuaState L) {
        FirebaseRemoteConfigValue value = getValueOrPushNil(L);
        if(value != null) {
            L.pushString(value.asString());
        }
        return 1;
    }

}
