/*
 * Abstract base for an ad network that Lua code loads as a module and drives through callbacks.
 * When Lua calls this object with a module name, invoke collects the shared functions plus those
 * that each wrapper adds, and registers them under that name. The Lua init call hooks the network
 * into activity lifecycle events and hands the options table to the subclass as a Bundle.
 * Subclasses report back through the notify methods, which call whatever Lua functions were
 * stored. On destroy, the stored callbacks and each wrapper's references are dropped; the wrapper
 * list walked there is the one built in getLuaMethods.
 */
package br.com.draderex.tpnads;

import android.content.Intent;
import android.os.Bundle;

import br.com.draderex.tpnlibrary.CallbackFunction;
import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

import org.fenvedor.android.LuaCallback;

public abstract class TPNAdNetwork implements JavaFunction, TPNActivityListener {
    /**
     * Width and height pairs for three banner sizes: 320x50 for the standard banner, 480x60 for
     * the small tablet banner and 728x90 for the large one.
     */
    public static final String LARGE_TABLET_BANNER = "largeBanner";
    public static final String SMALL_TABLET_BANNER = "smallBanner";
    public static final int BANNER_AD_WIDTH = 320;
    public static final int BANNER_AD_HEIGHT = 50;
    public static final int SMALL_TABLET_BANNER_WIDTH = 480;
    public static final int SMALL_TABLET_BANNER_HEIGHT = 60;
    public static final int LARGE_TABLET_BANNER_WIDTH = 728;
    public static final int LARGE_TABLET_BANNER_HEIGHT = 90;

    /**
     * Serves as the Lua function registerBlockInterface, which stores a Lua callback, and as the
     * notifier that later calls it.
     */
    private CallbackFunction blockInterfaceCallback = new CallbackFunction("registerBlockInterface");
    private LuaCallback videoStartedCallback;
    private LuaCallback videoEndedCallback;
    protected ArrayList<WrapperBase> wrappers;

    @Override
    public void onCreate() {}

    @Override
    public void onStart() {}

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {
        discardReferences();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    protected void backKeyPressed() {}

    /**
     * Does nothing until Lua has registered a function through registerBlockInterface, or after
     * discardReferences.
     */
    protected void notifyBlockInterface() {
        blockInterfaceCallback.callFunctionWith();
    }

    protected void notifyVideoStarted() {
        if (videoStartedCallback != null) {
            videoStartedCallback.invokeWith();
        }
    }

    protected void notifyVideoEnded() {
        if (videoEndedCallback != null) {
            videoEndedCallback.invokeWith();
        }
    }

    /**
     * Runs on onDestroy, so callbacks registered before the activity ends are not called
     * afterwards.
     */
    protected void discardReferences() {
        blockInterfaceCallback.discard();
        videoStartedCallback = null;
        videoEndedCallback = null;
        for (WrapperBase wrapper : wrappers) {
            wrapper.discardReferences();
        }
    }

    @Override
    public int invoke(LuaState L) {
        // Argument 1 is the module name; a non-string raises a Lua argument error.
        String name = L.checkString(1);
        ArrayList<NamedJavaFunction> luaMethods = getLuaMethods();
        // JNLua's register builds a module table from these functions and leaves it on the stack,
        // which is the single value returned.
        L.register(name, luaMethods.toArray(new NamedJavaFunction[luaMethods.size()]));
        return 1;
    }

    protected ArrayList<NamedJavaFunction> getLuaMethods() {
        ArrayList<NamedJavaFunction> luaFunctions = new ArrayList<>();
        luaFunctions.add(new initFunction());
        luaFunctions.add(blockInterfaceCallback);
        luaFunctions.add(new registerVideoCallbacksFunction());
        luaFunctions.add(new backKeyPressedFunction());
        // A new list is built on each call, so registering the module again replaces the earlier
        // wrappers.
        wrappers = new ArrayList<>();
        addWrappers();
        for (WrapperBase wrapper : wrappers) {
            wrapper.addFunctions(luaFunctions);
        }
        return luaFunctions;
    }

    protected abstract void addWrappers();

    protected abstract void init(Bundle bundle);

    private class initFunction implements NamedJavaFunction {
        @Override
        public String getName() { return "init"; }

        @Override
        public int invoke(LuaState L) {
            // Rejects a non-table argument with a Lua type error before it is converted.
            L.checkType(1, LuaType.TABLE);
            Bundle bundle = L.checkBundle(1);
            // The returned request code is not kept.
            TPNEnvironment.registerActivityListeners(TPNAdNetwork.this);
            TPNAdNetwork.this.init(bundle);
            return 0;
        }
    }

    private class registerVideoCallbacksFunction implements NamedJavaFunction {
        @Override
        public String getName() { return "registerVideoCallbacks"; }

        @Override
        public int invoke(LuaState L) {
            // Stack is cut or padded with nil to exactly two slots, so a missing argument fails
            // the type checks below instead of reading a stray value.
            L.setTop(2);
            L.checkType(1, LuaType.FUNCTION);
            L.checkType(2, LuaType.FUNCTION);
            videoStartedCallback = LuaCallback.fromLua(L, 1);
            videoEndedCallback = LuaCallback.fromLua(L, 2);
            return 0;
        }
    }

    private class backKeyPressedFunction implements NamedJavaFunction {
        @Override
        public String getName() { return "backKeyPressed"; }

        @Override
        public int invoke(LuaState L) {
            backKeyPressed();
            return 0;
        }
    }
}
