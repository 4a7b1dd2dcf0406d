/*
 * Bridges the Facebook Android SDK to a Lua module, exposing login, logout, Graph requests,
 * dialogs, access-token queries and app-event calls as Lua functions. The constructor wires a
 * single CallbackManager to the login flow, and every dialog registers on that same manager;
 * activity results reach it through onActivityResult. SDK outcomes come back asynchronously and
 * are turned into maps named "fbconnect" with a "type" of session, request or dialog.
 * dispatchEvent delivers each map to the one Lua listener stored by setFBConnectListener, and
 * drops it while no listener is set or after onDestroy has cleared it.
 */
package plugin.tpnfacebook;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.fenvedor.android.LuaCallback;

public class LuaLoader implements JavaFunction, TPNActivityListener {

    /**
     * Shared by the login callback and by every dialog callback; it only fires them when
     * onActivityResult forwards the activity result to it.
     */
    private final CallbackManager callbackManager;
    /**
     * The single Lua function that receives every event; while it is null, events are silently
     * discarded.
     */
    private LuaCallback moduleListener = null;
    /**
     * Serves the track, logPurchase and fetchDeferredAppLink module functions, built from the
     * application context.
     */
    private LuaAppEvents appEvents;

    /**
     * Needs TPNEnvironment to already hold an activity. Registering as an activity listener is
     * what routes onActivityResult here, which the login and dialog callbacks depend on.
     */
    public LuaLoader() {
        Context context = TPNEnvironment.getActivity().getApplicationContext();
        TPNEnvironment.registerActivityListeners(this);
        callbackManager = CallbackManager.Factory.create();
        // Registered once per instance, so every login started through this manager reports
        // through FacebookLoginCallback.
        LoginManager.getInstance().registerCallback(
                callbackManager,
                new FacebookLoginCallback()
        );
        appEvents = new LuaAppEvents(context);
    }

    /**
     * Does nothing while no listener is set, so events raised before setFBConnectListener or after
     * onDestroy are lost rather than queued.
     */
    private void dispatchEvent(final Map<Object, Object> event) {
        if (moduleListener != null) {
            moduleListener.invokeWith(event);
        }
    }

    /**
     * Every event map starts with name "fbconnect"; callers add "type" and the payload keys.
     */
    private HashMap<Object, Object> createFbEvent() {
        HashMap<Object, Object> map = new HashMap<>();
        map.put("name", "fbconnect");
        return map;
    }

    /**
     * Phases used are "login", "loginCancelled", "loginFailed" and "logout"; detail holds the
     * error message only for "loginFailed" and is null otherwise.
     */
    private Map<Object, Object> createLoginEvent(String phase, String detail) {
        HashMap<Object, Object> event = createFbEvent();
        event.put("type", "session");
        event.put("phase", phase);
        event.put("detail", detail);
        return event;
    }

    @Override
    public int invoke(LuaState L) {
        // Builds the Lua module table from ten named functions and returns the count that
        // pushModuleTable reports as pushed. Each entry delegates to a private method or to
        // appEvents, so the Lua names here are the public API.
        return L.pushModuleTable(new ModuleFunction[]{
                new ModuleFunction("login", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) { return login(L); }
                }),
                new ModuleFunction("logout", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) { return logout(L); }
                }),
                new ModuleFunction("request", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) { return request(L); }
                }),
                new ModuleFunction("showDialog", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) { return showDialog(L); }
                }),
                new ModuleFunction("getCurrentAccessToken", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) { return getCurrentAccessToken(L); }
                }),
                new ModuleFunction("hasAccessToken", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) { return hasAccessToken(L); }
                }),
                new ModuleFunction("setFBConnectListener", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) { return setFBConnectListener(L); }
                }),
                new ModuleFunction("track", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) { return appEvents.track(L); }
                }),
                new ModuleFunction("logPurchase", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) { return appEvents.logPurchase(L); }
                }),
                new ModuleFunction("fetchDeferredAppLink", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) { return appEvents.fetchDeferredAppLink(L); }
                })
        });
    }

    private int login(LuaState L) {
        // Forces exactly two stack slots, so a missing second argument reads as nil and toBoolean
        // gives false, which selects read permissions.
        L.setTop(2);
        Collection<String> permissions = L.checkArray(1, String.class);
        boolean isPublish = L.toBoolean(2);
        // Returns immediately; the outcome arrives later through FacebookLoginCallback as a
        // session event.
        if (isPublish) {
            LoginManager.getInstance().logInWithPublishPermissions(TPNEnvironment.getActivity(), permissions);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(TPNEnvironment.getActivity(), permissions);
        }
        return 0;
    }

    private int logout(LuaState L) {
        LoginManager.getInstance().logOut();
        // Unlike login, the logout event is raised synchronously right after the SDK call, with a
        // null detail.
        dispatchEvent(createLoginEvent("logout", null));

        // Dispatch to Lua from outside the game loop is async, so flush pending callbacks now
        L.getGlobal("love");
        // Each getField pushes onto the stack: love, then love.thread, then flushCallbacks. The
        // call pops the function, and pop(2) removes the two tables, leaving the stack as it was.
        L.getField(-1, "thread");
        L.getField(-1, "flushCallbacks");
        L.call(0, 0);
        L.pop(2);

        return 0;
    }

    private int request(LuaState L) {
        // Arguments are graph path, method name and a parameter table converted to a Bundle; an
        // unsupported method name throws before any request is built.
        String graphPath = L.checkString(1);
        HttpMethod httpMethod = httpMethodFromString(L.checkString(2));
        Bundle parameters = L.checkBundle(3);
        // Runs when the Graph call finishes and emits one "request" event either way: errors carry
        // isError, the recovery message as response and underscore-prefixed codes, successes carry
        // the raw response body.
        GraphRequest.Callback callback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();
                HashMap<Object, Object> event = createFbEvent();
                event.put("type", "request");

                if (error != null) {
                    event.put("isError", true);
                    event.put("response", error.getErrorRecoveryMessage());
                    event.put("_errorCode", error.getErrorCode());
                    event.put("_subErrorCode", error.getSubErrorCode());
                    event.put("_errorMessage", error.getErrorMessage());
                } else {
                    event.put("response", response.getRawResponse());
                }

                dispatchEvent(event);
            }
        };

        // Passing a null version lets the GraphRequest constructor choose the Graph API version.
        String version = null;
        // Uses whatever token is current at call time, which is null when no one is logged in.
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                graphPath,
                parameters,
                httpMethod,
                callback,
                version
        );
        // Returns to Lua at once with no values; the result only reaches Lua through the listener.
        request.executeAsync();
        return 0;
    }

    /**
     * Matching is exact and case-sensitive: "POST" maps to HttpMethod.POST, while "post" or "PUT"
     * throws a RuntimeException with the name appended.
     */
    private HttpMethod httpMethodFromString(String s) {
        switch (s) {
            case "GET":
                return HttpMethod.GET;
            case "POST":
                return HttpMethod.POST;
            case "DELETE":
                return HttpMethod.DELETE;
            default:
                throw new RuntimeException("Unsupported HTTP Method: " + s);
        }
    }

    private int showDialog(LuaState L) {
        // Pads or trims to three slots so the helpers can read index 2 as the options table even
        // if it was omitted.
        L.setTop(3);
        String dialog = L.checkString(1);
        // Only "requests" and "app_invites" are singled out; any other name, such as "feed", opens
        // the link share dialog.
        switch (dialog) {
            case "requests":
                showGameRequestDialog(L);
                break;
            case "app_invites":
                showAppInviteDialog(L);
                break;
            default:
                showShareDialog(L);
                break;
        }
        return 0;
    }

    private void showAppInviteDialog(LuaState L) {
        // Option keys read here are appLinkURL and previewImageUrl; either becomes null when
        // absent.
        Bundle params = L.checkBundle(2);
        String appLinkUrl = params.getString("appLinkURL");
        String previewImageUrl = params.getString("previewImageUrl", null);

        // When the SDK says the dialog cannot be shown, no dialog is created and an error event
        // with a fixed message is sent right away instead.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog dialog = new AppInviteDialog(TPNEnvironment.getActivity());
            dialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                @Override
                public void onSuccess(AppInviteDialog.Result result) {
                    HashMap<Object, Object> event = createFbEvent();
                    event.put("type", "dialog");

                    // The response table holds only didComplete, copied from the result bundle; it
                    // is null when the bundle lacks that key.
                    Bundle data = result.getData();
                    HashMap<Object, Object> response = new HashMap<>();
                    response.put("didComplete", data.get("didComplete"));
                    event.put("response", response);
                    dispatchEvent(event);
                }

                @Override
                public void onCancel() {
                    HashMap<Object, Object> event = createFbEvent();
                    event.put("type", "dialog");
                    event.put("userCancelled", true);
                    dispatchEvent(event);
                }

                @Override
                public void onError(FacebookException error) {
                    HashMap<Object, Object> event = createFbEvent();
                    event.put("type", "dialog");
                    event.put("isError", true);
                    event.put("response", error.getMessage());
                    dispatchEvent(event);
                }
            });
            dialog.show(content);
        } else {
            HashMap<Object, Object> event = createFbEvent();
            event.put("type", "dialog");
            event.put("isError", true);
            event.put("response", "Can't show dialog.");
            dispatchEvent(event);
        }
    }

    private void showShareDialog(LuaState L) {
        // Only the "link" option is used; when it is absent getUri yields null and the content has
        // no URL.
        Bundle params = L.checkBundle(2);
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(getUri(params.getString("link", null)))
                .build();
        ShareDialog dialog = new ShareDialog(TPNEnvironment.getActivity());
        dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                HashMap<Object, Object> event = createFbEvent();
                event.put("type", "dialog");
                event.put("response", result.getPostId());
                dispatchEvent(event);
            }

            @Override
            public void onCancel() {
                HashMap<Object, Object> event = createFbEvent();
                event.put("type", "dialog");
                event.put("userCancelled", true);
                event.put("response", "User cancelled");
                dispatchEvent(event);
            }

            @Override
            public void onError(FacebookException error) {
                HashMap<Object, Object> event = createFbEvent();
                event.put("type", "dialog");
                event.put("isError", true);
                event.put("response", error.getMessage());
                dispatchEvent(event);
            }
        });
        dialog.show(content);
    }

    private void showGameRequestDialog(LuaState L) {
        // Reads optional fields from the options table at stack index 2. Each getField pushes one
        // value, which is checked at -1 and then popped, so the stack stays balanced; nil fields
        // are simply left unset on the builder.
        GameRequestContent.Builder builder = new GameRequestContent.Builder();
        L.getField(2, "to");
        if (!L.isNil(-1)) builder.setRecipients(L.checkArray(-1, String.class));
        L.pop(1);
        L.getField(2, "title");
        if (!L.isNil(-1)) builder.setTitle(L.checkString(-1));
        L.pop(1);
        L.getField(2, "message");
        if (!L.isNil(-1)) builder.setMessage(L.checkString(-1));
        L.pop(1);
        L.getField(2, "suggestions");
        if (!L.isNil(-1)) builder.setSuggestions(L.checkArray(-1, String.class));
        L.pop(1);
        L.getField(2, "data");
        if (!L.isNil(-1)) builder.setData(L.checkString(-1));
        L.pop(1);
        L.getField(2, "objectId");
        if (!L.isNil(-1)) builder.setObjectId(L.checkString(-1));
        L.pop(1);
        // The filter must be "APP_USERS" or "APP_NON_USERS"; any other string throws before the
        // dialog is built.
        L.getField(2, "filter");
        if (!L.isNil(-1)) {
            String filters = L.checkString(-1);
            switch (filters) {
                case "APP_USERS":
                    builder.setFilters(GameRequestContent.Filters.APP_USERS);
                    break;
                case "APP_NON_USERS":
                    builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
                    break;
                default:
                    throw new RuntimeException("Invalid argument: unsupported filter " + filters);
            }
        }
        L.pop(1);

        GameRequestContent content = builder.build();
        GameRequestDialog dialog = new GameRequestDialog(TPNEnvironment.getActivity());
        dialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                HashMap<Object, Object> event = createFbEvent();
                event.put("type", "dialog");
                event.put("response", result.getRequestRecipients());
                event.put("requestId", result.getRequestId());
                dispatchEvent(event);
            }

            @Override
            public void onCancel() {
                HashMap<Object, Object> event = createFbEvent();
                event.put("type", "dialog");
                event.put("userCancelled", true);
                event.put("response", "User cancelled");
                dispatchEvent(event);
            }

            @Override
            public void onError(FacebookException error) {
                HashMap<Object, Object> event = createFbEvent();
                event.put("type", "dialog");
                event.put("isError", true);
                event.put("response", error.getMessage());
                dispatchEvent(event);
            }
        });
        dialog.show(content);
    }

    @Nullable
    private Uri getUri(String link) {
        return link != null ? Uri.parse(link) : null;
    }

    /**
     * Returns one value: nil when no token is current, otherwise a table. newTable leaves the
     * table on top, each push puts a value above it at -1, and setField(-2, ...) stores it into
     * the table and pops it, so the table ends back on top.
     */
    private int getCurrentAccessToken(LuaState L) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            L.newTable();
            L.pushSetAsTable(accessToken.getPermissions());
            L.setField(-2, "grantedPermissions");
            L.pushSetAsTable(accessToken.getDeclinedPermissions());
            L.setField(-2, "declinedPermissions");
            L.pushString(accessToken.getApplicationId());
            L.setField(-2, "appId");
            L.pushString(accessToken.getToken());
            L.setField(-2, "token");
            L.pushString(accessToken.getUserId());
            L.setField(-2, "userId");
        } else {
            L.pushNil();
        }
        return 1;
    }

    /**
     * Only checks that a current token object exists; it does not inspect its expiry or
     * permissions.
     */
    private int hasAccessToken(LuaState L) {
        L.pushBoolean(AccessToken.getCurrentAccessToken() != null);
        return 1;
    }

    /**
     * Only the first argument is kept; each call replaces the previous listener, so at most one
     * receives events.
     */
    private int setFBConnectListener(LuaState L) {
        L.setTop(1);
        moduleListener = LuaCallback.fromLua(L, 1);
        return 0;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        // Clearing the listener makes later SDK callbacks drop their events instead of calling
        // into Lua.
        moduleListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands login and dialog results to the shared CallbackManager, which invokes the matching
        // registered FacebookCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns the three login outcomes into session events; only the error path carries a detail
     * message.
     */
    private class FacebookLoginCallback implements FacebookCallback<LoginResult> {

        @Override
        public void onSuccess(LoginResult loginResult) {
            dispatchEvent(createLoginEvent("login", null));
        }

        @Override
        public void onCancel() {
            dispatchEvent(createLoginEvent("loginCancelled", null));
        }

        @Override
        public void onError(FacebookException e) {
            dispatchEvent(createLoginEvent("loginFailed", e.getMessage()));
        }
    }
}
