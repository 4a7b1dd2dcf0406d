/*
 * Fetches the Firebase instance ID token on the IntentService worker thread. When a token is
 * available, it dispatches the token to the runtime as a "notification" event of type
 * "firebaseRegistration". A null token or any exception is only logged.
 */
package plugin.firebase_messaging;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import br.com.draderex.tpnlibrary.RuntimeEvent;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Helper class to return the InstanceId token
 */

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "FirebaseRegIntentServ";

    public RegistrationIntentService() {
        super(TAG);
    }

    private FirebaseInstanceId getInstanceId() {
        return FirebaseInstanceId.getInstance();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            FirebaseInstanceId instanceID = getInstanceId();
            // getToken can return null when no token has been generated yet, in which case
            // sendRegistrationToken dispatches nothing.
            String token = instanceID.getToken();
            sendRegistrationToken(token);
        } catch(Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

    private void sendRegistrationToken(String token) {
        Log.i(TAG, "Firebase Registration Token " + (token != null ? "received" : "missing"));
        if(token != null) {
            RuntimeEvent event = new RuntimeEvent("notification");
            event.put("type", "firebaseRegistration");
            event.put("token", token);

            TPNEnvironment.dispatchRuntimeEvent(event);
        }
    }
}
