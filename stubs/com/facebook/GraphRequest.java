// Stand-in for a Facebook Graph API request (Facebook's servers are not rebuilt): without an
// access token it answers an error; with one, a raw JSON response made from the request's path,
// method and parameters. The answer comes on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    /**
     * The version is ignored here; the SDK puts it in the request URL.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback, String version) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        final GraphResponse response;
        if (accessToken == null) {
            response = new GraphResponse(null, new FacebookRequestError(104, 0,
                    "An access token is required to request this resource.", "Please log in again."));
        } else {
            try {
                JSONObject params = new JSONObject();
                // Null parameters throw here; the SDK takes null as no parameters.
                for (String key : parameters.keySet()) params.put(key, parameters.get(key));
                response = new GraphResponse(new JSONObject().put("path", graphPath).put("method", httpMethod.name())
                        .put("user_id", accessToken.getUserId()).put("params", params).toString(), null);
            } catch (JSONException e) {
                throw new FacebookException(e.getMessage());
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }
}
