package plugin.firebase_performance_monitoring;

import com.google.firebase.perf.FirebasePerformance;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

/**
 * Lua module with one function to switch performance data collection on or off.
 */
public class LuaLoader implements JavaFunction {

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
                new ModuleFunction("setCollectionEnabled", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {return setCollectionEnabled(L);}
                }),
        });
    }

    private int setCollectionEnabled(LuaState L){
        // The first argument must be a boolean; anything else raises a Lua error instead of being
        // coerced.
        boolean enabled = L.checkBoolean(1);
        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(enabled);
        return 0;
    }
}
