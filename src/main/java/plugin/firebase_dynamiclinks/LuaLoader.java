/*
 * Exposes init and fetchDeeplink to Lua for reading a deep link through the App Invite API. init
 * stores a Lua callback, then builds and connects a GoogleApiClient. fetchDeeplink queries the
 * invitation at once when that client is connected, and otherwise sets fetchOnConnect so that
 * onConnected runs the query. The result callback hands the deep link to the stored callback once,
 * clears it, and disconnects the client. The three fields are shared between the Lua-facing calls
 * and the asynchronous connection and result callbacks.
 */
package plugin.firebase_dynamiclinks;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.ModuleFunction;

import org.fenvedor.android.LuaCallback;

public class LuaLoader implements JavaFunction {

    /**
     * Gates only the d helper; calls that use Log.d directly are logged whatever this is set to.
     */
    private boolean debugLogsOn = true;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set by fetchDeeplink when the client is not yet connected, and read in onConnected. Once
     * true it stays true, so every later connection also runs a fetch.
     */
    private boolean fetchOnConnect = false;
    /**
     * Set by init and cleared after the first successful result, so the Lua callback receives at
     * most one deep link per init.
     */
    private LuaCallback fetchCallback;

    private void d(String tag, String value) {
        if (debugLogsOn) {
            Log.d(tag, value);
        }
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
                new ModuleFunction("fetchDeeplink", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return fetchDeeplink(L);
                    }
                }),
        });
    }

    private void fetchDeepLink() {
        // With false, getInvitation only reports the invitation and does not launch the deep link
        // itself; the link reaches Lua solely through fetchCallback.
        boolean autoLaunch = false;
        d("DynamicLinks", "Checking for invitation");
        PendingResult<AppInviteInvitationResult> result = AppInvite.AppInviteApi.getInvitation(mGoogleApiClient, TPNEnvironment.getActivity(), autoLaunch);
        result.setResultCallback(new ResultCallback<AppInviteInvitationResult>() {

            @Override
            public void onResult(@NonNull AppInviteInvitationResult result) {
                d("DynamicLinks", "Invitation Callback status: " + result.getStatus());
                if (result.getStatus().isSuccess()) {
                    // Extract deep link from Intent
                    Intent intent = result.getInvitationIntent();
                    String deepLink = AppInviteReferral.getDeepLink(intent);
                    Log.d("DynamicLinks", deepLink);
                    if (fetchCallback != null) {
                        fetchCallback.invokeWith(deepLink);
                        fetchCallback = null;
                    }
                } else {
                    Log.d("DynamicLinks", "getInvitation: no deep link found.");
                }
                // Runs on success and failure alike, so a later fetchDeeplink finds the client
                // disconnected and defers its query until init connects a new client.
                mGoogleApiClient.disconnect();
            }
        });
    }

    /**
     * Builds a new client on each call, disconnecting and replacing any earlier one. Connection
     * happens asynchronously, so callers must not assume isConnected right after this returns.
     */
    private void connectGoogleAPI() {
        // The previous client is disconnected before the field is overwritten, so only the newest
        // client stays connected.
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        mGoogleApiClient = new GoogleApiClient.Builder(TPNEnvironment.getActivity()).addApi(AppInvite.API).build();
        mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                Log.d("DynamicLinks", "GoogleApiClient Connected");
                if (fetchOnConnect) {
                    fetchDeepLink();
                }
            }

            @Override
            public void onConnectionSuspended(int status) {
                Log.d("DynamicLinks", "GoogleApiClient connection suspended, status :" + status);
            }
        });
        mGoogleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                Log.d("DynamicLinks", "GoogleApiClient connection failed, result :" + connectionResult.getErrorCode());
                Log.d("DynamicLinks", "GoogleApiClient connection failed, message :" + connectionResult.getErrorMessage());
            }
        });
        // connect returns immediately; onConnected or onConnectionFailed is called later, and only
        // onConnected can start a deferred fetch.
        mGoogleApiClient.connect();
    }


    private int init(LuaState L) {
        // Trims or pads the stack to one slot, so the callback is at index 1 whatever else was
        // passed. checkType raises a Lua error when it is not a function, before any field
        // changes.
        L.setTop(1);
        L.checkType(1, LuaType.FUNCTION);
        fetchCallback = LuaCallback.fromLua(L, 1);
        connectGoogleAPI();
        return 0;
    }

    private int fetchDeeplink(LuaState L) {
        // A null client means init has not run yet. Both that case and a connection still in
        // progress take the deferred path.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            fetchDeepLink();
        } else {
            Log.d("TPDynamicLinks", "GoogleAPI Client is not connected. Fetching once client connects");
            fetchOnConnect = true;
        }
        return 0;
    }
}
