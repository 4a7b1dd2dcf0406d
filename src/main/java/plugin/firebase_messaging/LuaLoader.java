package plugin.firebase_messaging;

import android.content.Context;
import android.content.Intent;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

/**
 * Lua module that starts the token registration service; it exposes only init.
 */
public class LuaLoader implements JavaFunction {
    
    private void startRegistrationIntentService() {
        // Without available Play Services the service is not started and no registration event is
        // ever sent. init still returns true.
        if (checkPlayServices()) {
            Context context = TPNEnvironment.getActivity().getApplicationContext();
            Intent intent = new Intent(context, RegistrationIntentService.class);
            context.startService(intent);
        }
    }

    /**
     * True only for SUCCESS; states such as an update being required count as unavailable.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(TPNEnvironment.getActivity().getApplicationContext());
        return resultCode == ConnectionResult.SUCCESS;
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
        });
    }

    /**
     * Always returns true to Lua; the token arrives later as a runtime event, not as this return
     * value.
     */
    private int init(LuaState L) {
        startRegistrationIntentService();
        L.pushBoolean(true);
        return 1;
    }
}
