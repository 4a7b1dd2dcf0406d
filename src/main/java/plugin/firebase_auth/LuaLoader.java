/*
 * Exposes a Lua module of sign-in functions backed by a FirebaseAuthenticator and a
 * GoogleAuthHelper, both created by init. invoke builds the module table that maps each Lua name
 * to a private method. Each method reads its arguments from the Lua stack by position, forwards
 * them to auth or googleAuth, and returns how many values it pushed back to Lua. Login, link and
 * token-fetch calls hand a LuaCallback to the helpers and return 0, while the getters push one
 * value at once. init must be called first, because every other function dereferences the fields
 * it sets.
 */
package plugin.firebase_auth;

import android.app.Activity;
import android.os.Bundle;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import org.fenvedor.android.LuaCallback;

public class LuaLoader implements JavaFunction {

    /**
     * Null until init runs. It is shared by all module functions and is passed to googleAuth on
     * each Google sign-in or link.
     */
    private FirebaseAuthenticator auth;
    private GoogleAuthHelper googleAuth;

    @Override
    public int invoke(LuaState L) {
        // Each entry wraps a private method in an anonymous JavaFunction. The deprecated names
        // getCrossAppUserIdToken, getGameUserIdToken and logout are still registered and run the
        // same code as their replacements.
        return L.pushModuleTable(new ModuleFunction[]{
            new ModuleFunction("init", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return init(L);
                }
            }),
            new ModuleFunction("loginWithInstallation", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return loginWithInstallation(L);
                }
            }),
            new ModuleFunction("loginWithFacebook", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return loginWithFacebook(L);
                }
            }),
            new ModuleFunction("loginWithGoogle", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return loginWithGoogle(L);
                }
            }),
            new ModuleFunction("loginWithEmailAndPassword", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return loginWithEmailAndPassword(L);
                }
            }),
            new ModuleFunction("linkWithFacebook", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return linkWithFacebook(L);
                }
            }),
            new ModuleFunction("linkWithGoogle", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return linkWithGoogle(L);
                }
            }),
            new ModuleFunction("linkWithEmailAndPassword", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return linkWithEmailAndPassword(L);
                }
            }),
            new ModuleFunction("loginToGameServer", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return loginToGameServer(L);
                }
            }),
            new ModuleFunction("getCrossAppUserId", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return getCrossAppUserId(L);
                }
            }),
            new ModuleFunction("getGameUserId", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return getGameUserId(L);
                }
            }),
            new ModuleFunction("fetchCrossAppUserIdToken", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return fetchCrossAppUserIdToken(L);
                }
            }),
            new ModuleFunction("fetchGameUserIdToken", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return fetchGameUserIdToken(L);
                }
            }),
            new ModuleFunction("isAnonymous", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return isAnonymous(L);
                }
            }),
            new ModuleFunction("logoutAuth", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return logoutAuth(L);
                }
            }),
            new ModuleFunction("logoutGame", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return logoutGame(L);
                }
            }),
            new ModuleFunction("getCrossAppUserIdToken", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return getCrossAppUserIdToken(L);
                }
            }),
            new ModuleFunction("getGameUserIdToken", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return getGameUserIdToken(L);
                }
            }),
            new ModuleFunction("logout", new JavaFunction(){
                @Override
                public int invoke(LuaState L) {
                    return logout(L);
                }
            })

        });
    }

    /**
     * Argument 1 must be a Bundle, and both flags default to false when the key is absent. A
     * second call is a no-op, so its config is ignored. Both fields are assigned in the same
     * block, so googleAuth is non-null whenever auth is.
     */
    private int init(LuaState L){
        Bundle config = L.checkBundle(1);
        if(auth == null){
            auth = new FirebaseAuthenticator(config.getBoolean("useDevAuthServer", false));
            // This activity is only used to build the helper. The Google sign-in and link calls
            // fetch the activity again each time they run.
            Activity activity = TPNEnvironment.getActivity();
            googleAuth = new GoogleAuthHelper(config.getBoolean("keepGoogleEmail", false), activity);
        }
        return 0;
    }

    private int loginWithInstallation(LuaState L){
        LuaCallback callback = LuaCallback.fromLua(L, 1);
        auth.loginAnonymously(callback);
        return 0;
    }

    /**
     * Lua passes the Facebook token at index 1 and the callback at index 2. checkString raises a
     * Lua error if index 1 is not a string.
     */
    private int loginWithFacebook(LuaState L){
        String fbToken = L.checkString(1);
        LuaCallback callback = LuaCallback.fromLua(L, 2);
        auth.loginWithFacebook(fbToken, callback);
        return 0;
    }

    /**
     * Login and link both go through googleAuth.signIn with the same arguments. Only the last flag
     * differs: false here and true in linkWithGoogle.
     */
    private int loginWithGoogle(LuaState L){
        LuaCallback callback = LuaCallback.fromLua(L, 1);
        googleAuth.signIn(callback, TPNEnvironment.getActivity(), auth, false);
        return 0;
    }

    /**
     * The arguments are email at index 1, password at index 2 and callback at index 3.
     * linkWithEmailAndPassword uses the same layout.
     */
    private int loginWithEmailAndPassword(LuaState L){
        String email = L.checkString(1);
        String password = L.checkString(2);
        LuaCallback callback = LuaCallback.fromLua(L, 3);
        auth.loginWithEmailAndPassword(email, password, callback);
        return 0;
    }

    private int linkWithFacebook(LuaState L){
        String fbToken = L.checkString(1);
        LuaCallback callback = LuaCallback.fromLua(L, 2);
        auth.linkWithFacebook(fbToken, callback);
        return 0;
    }

    private int linkWithGoogle(LuaState L){
        LuaCallback callback = LuaCallback.fromLua(L, 1);
        googleAuth.signIn(callback, TPNEnvironment.getActivity(), auth, true);
        return 0;
    }

    private int linkWithEmailAndPassword(LuaState L){
        String email = L.checkString(1);
        String password = L.checkString(2);
        LuaCallback callback = LuaCallback.fromLua(L, 3);
        auth.linkWithEmailAndPassword(email, password, callback);
        return 0;
    }

    /**
     * Takes an ID token string from Lua at index 1 instead of using the current auth session, with
     * the callback at index 2.
     */
    private int loginToGameServer(LuaState L){
        String idToken = L.checkString(1);
        LuaCallback callback = LuaCallback.fromLua(L, 2);
        auth.loginToGameServer(idToken, callback);
        return 0;
    }

    /**
     * Always returns exactly one value, nil when auth has no id. A Lua caller therefore gets nil
     * rather than no result, for example local id = getCrossAppUserId() yields nil before login.
     */
    private int getCrossAppUserId(LuaState L){
        String userId = auth.getCrossAppUserId();
        if(userId == null){
            L.pushNil();
        }
        else{
            L.pushString(userId);
        }
        return 1;
    }

    private int getGameUserId(LuaState L){
        String userId = auth.getGameUserId();
        if(userId == null){
            L.pushNil();
        }
        else{
            L.pushString(userId);
        }
        return 1;
    }

    /**
     * The token arrives through the callback, so nothing is pushed here and the method returns 0.
     */
    private int fetchCrossAppUserIdToken(LuaState L){
        LuaCallback callback = LuaCallback.fromLua(L, 1);
        auth.getCrossAppUserIdToken(callback);
        return 0;
    }

    /**
     * Old name kept only as an alias, with the same stack layout and result.
     */
    @Deprecated
    private int getCrossAppUserIdToken(LuaState L){
        return fetchCrossAppUserIdToken(L);
    }

    private int fetchGameUserIdToken(LuaState L){
        LuaCallback callback = LuaCallback.fromLua(L, 1);
        auth.getGameUserIdToken(callback);
        return 0;
    }

    @Deprecated
    private int getGameUserIdToken(LuaState L){
        return fetchGameUserIdToken(L);
    }

    /**
     * Pushes auth.isAnonymous() directly as a Lua boolean, one return value.
     */
    private int isAnonymous(LuaState L){
        L.pushBoolean(auth.isAnonymous());
        return 1;
    }

    /**
     * Runs the auth sign-out first, then the game sign-out. Neither reads L, so passing the same
     * state to both is harmless.
     */
    @Deprecated
    private int logout(LuaState L){
        logoutAuth(L);
        logoutGame(L);
        return 0;
    }

    /**
     * Google sign-out runs only while googleAuth reports a connection. After a Facebook or email
     * login, only auth.signOutAuth() is called.
     */
    private int logoutAuth(LuaState L){
        auth.signOutAuth();
        if(googleAuth.isConnected()) {
            googleAuth.signOut();
        }
        return 0;
    }

    /**
     * Calls only signOutGame, so the auth sign-in and the Google connection are left as they were.
     */
    private int logoutGame(LuaState L){
        auth.signOutGame();
        return 0;
    }
}
