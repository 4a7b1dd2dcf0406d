/*
 * Registers a Lua library, named by the loader's first argument, whose functions wrap Firebase
 * Analytics. init gets the FirebaseAnalytics instance for the current activity and stores it in
 * the shared field that logEvent, setUserProperty and setUserId read, so init has to be called
 * before those three. getInstanceId works without it.
 */
package plugin.firebase_analytics;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class LuaLoader implements JavaFunction
{
    /**
     * Stays null until init runs, so logEvent, setUserProperty and setUserId throw
     * NullPointerException if called before it.
     */
    private FirebaseAnalytics analytics;

    public int invoke(LuaState L)
    {
        // Get the name of the library.
        String libName = L.toString(1);

        // Register the library functions under that name.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new initFunction(),
                new logEventFunction(),
                new setUserPropertyFunction(),
                new setUserIdFunction(),
                new getInstanceIdFunction()
        };

        // jnlua's register puts the functions in a table under libName and leaves that table on
        // the stack, and the returned 1 hands it back to the caller.
        L.register(libName, luaFunctions);

        return 1;
    }

    // [Lua] init()
    private class initFunction implements NamedJavaFunction
    {
        @Override
        public String getName()
        {
            return "init";
        }

        @Override
        public int invoke(LuaState L)
        {
            analytics = FirebaseAnalytics.getInstance(TPNEnvironment.getActivity());
            // Returns true to Lua once the instance is stored; this function never pushes a
            // failure value.
            L.pushBoolean(true);
            return 1;
        }
    }

    // [Lua] logEvent(name, params)
    private class logEventFunction implements  NamedJavaFunction
    {
        @Override
        public String getName() {
            return "logEvent";
        }

        @Override
        public int invoke(LuaState L) {
            String name = L.checkString(1);

            // checkBundle converts argument 2 to a Bundle, which is passed as the event
            // parameters.
            analytics.logEvent(name, L.checkBundle(2));
            return 0;
        }
    }

    // [Lua] setUserProperty(name, value)
    private class setUserPropertyFunction implements NamedJavaFunction
    {
        @Override
        public String getName() {
            return "setUserProperty";
        }

        @Override
        public int invoke(LuaState L) {
            String name = L.checkString(1);
            // A nil or absent second argument passes null, which Firebase treats as clearing the
            // property. Any other value must be a string.
            String value = null;
            if(!L.isNil(2)){
                value = L.checkString(2);
            }
            analytics.setUserProperty(name, value);
            return 0;
        }
    }

    // [Lua] setUserId(value)
    private class setUserIdFunction implements NamedJavaFunction
    {
        @Override
        public String getName() {
            return "setUserId";
        }

        @Override
        public int invoke(LuaState L) {
            String id = L.checkString(1);
            analytics.setUserId(id);
            return 0;
        }
    }

    private class getInstanceIdFunction implements  NamedJavaFunction
    {
        @Override
        public String getName() {
            return "getInstanceId";
        }

        @Override
        public int invoke(LuaState L)
        {
            // Pushes nil when either the FirebaseInstanceId singleton or its id is null, so Lua
            // always gets exactly one result.
            FirebaseInstanceId firebaseInstance = FirebaseInstanceId.getInstance();
            if (firebaseInstance != null)
            {
                String firebaseInstanceId = firebaseInstance.getId();
                if (firebaseInstanceId != null) {
                    L.pushString(firebaseInstanceId);
                } else {
                    L.pushNil();
                }
            }
            else
            {
                L.pushNil();
            }

            return 1;
        }
    }
}
