/*
 * Exposes a single Lua function, setActivityIndicator(shouldShow), that shows or hides a blocking
 * progress dialog, and keeps that dialog in step with the host activity's lifecycle. The Lua call
 * only records the requested state in currentStatus and shows or dismisses the dialog on the UI
 * thread. Pause and stop hide the dialog without touching that state, resume shows it again when
 * it is still requested, and destroy drops the dialog so a new one is built for the next activity.
 */
package plugin.tpnactivityindicator;

import android.app.AlertDialog;
import android.content.Intent;

import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class LuaLoader implements JavaFunction, TPNActivityListener {
    /**
     * Null until first needed and again after onDestroy; createDialog fills it against whatever
     * activity is current at that moment.
     */
    private AlertDialog dialog = null;
    /**
     * Last state requested from Lua; lifecycle callbacks read it but never change it, so a
     * pause/resume cycle restores what Lua asked for.
     */
    private boolean currentStatus = false;

    /**
     * Registers this loader as an activity listener.
     */
    public LuaLoader() {
        // Registration is what makes the lifecycle callbacks below run at all.
        TPNEnvironment.registerActivityListeners(this);
    }

    // ===========================================
    // TPNActivityListener
    // ===========================================

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        // After onDestroy has cleared the dialog, a true status builds a new one for this activity.
        if(currentStatus) {
            if(dialog == null)
                createDialog();
            dialog.show();
        }
    }

    @Override
    public void onPause() {
        // Only hides the dialog; currentStatus stays true, so onResume brings it back.
        if(dialog != null)
            dialog.dismiss();
    }

    @Override
    public void onStop() {
        if(dialog != null)
            dialog.dismiss();
    }

    @Override
    public void onDestroy() {
        // The dialog was built on the destroyed activity, so it is discarded rather than reused.
        dialog = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The builder takes the activity at call time, and setCancelable(false) means the back button
     * cannot close it; only setActivityIndicator(false) or the lifecycle callbacks hide it.
     */
    public void createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TPNEnvironment.getActivity());
        builder.setView(TPNEnvironment.getActivity().getLayoutInflater().inflate(R.layout.progressbar_dialogue, null))
                .setCancelable(false);

        dialog = builder.create();
    }
    
    // ===========================================
    // Lua connection functions
    // ===========================================

    /**
     * JNLua connection code.
     * 
     * @param lua LuaState from JNLua.
     * @return number of values returned to Lua.
     */
    @Override
    public int invoke(LuaState lua) {
        // Register functions
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new setActivityIndicatorFunction(),
        };
        // The first Lua argument is the library name under which the functions are registered.
        String libName = lua.toString(1);
        lua.register(libName, luaFunctions);
        return 1;
    }

    // setActivityIndicator( shouldShow )
    private class setActivityIndicatorFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "setActivityIndicator";
        }

        @Override
        public int invoke(LuaState lua) {
            // Uses Lua truthiness: nil or a missing argument gives false, and any value other than
            // nil or false gives true.
            final boolean shouldShow = lua.toBoolean(1);
            
            // Dialog work must happen on the UI thread, so the Lua call returns before the dialog
            // actually changes.
            TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Acts only on a change of state: calling with true twice shows the dialog
					// once, and calling with false while already false creates no dialog.
					if(shouldShow != currentStatus) {
						currentStatus = shouldShow;
						if(dialog == null)
							createDialog();
						
						if(shouldShow)
					    		dialog.show();
					    	else
					    		dialog.dismiss();
					}
				}
            });
            return 0;
        }
    }
}
