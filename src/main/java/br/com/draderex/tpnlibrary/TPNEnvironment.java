/*
 * Process-wide static state linking the game activity to plugins. Activity lifecycle calls fan out
 * to the registered activity listeners. Register and unregister calls made during a fan-out are
 * deferred until it ends, so the set is not changed while it is iterated. Permission results fan
 * out the same way over a copy. Runtime events go straight to the current dispatcher or wait in a
 * queue until one is set. Activity and permission registrations share one request-code counter.
 */
package br.com.draderex.tpnlibrary;

import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashSet;

import org.fenvedor.android.Callback;
import org.fenvedor.android.GameActivity;

public class TPNEnvironment {
    private static GameActivity currentActivity;
    private static TPNRuntimeTaskDispatcher taskDispatcher;
    private static Callback runtimeEventDispatcher;
    /**
     * Queue of events that arrived while no dispatcher was set; it becomes null once a dispatcher
     * drains it and is recreated when the dispatcher is cleared.
     */
    private static ArrayList<RuntimeEvent> pendingRuntimeEvents = new ArrayList<>();
    private static HashSet<TPNActivityListener> activityListeners = new HashSet<>();
    private static HashSet<TPNActivityListener> pendingUnregisterActivityListeners = new HashSet<>();
    private static HashSet<TPNActivityListener> pendingRegisterActivityListeners = new HashSet<>();
    private static HashSet<TPNPermissionListener> permissionListeners = new HashSet<>();
    /**
     * Shared by both registration methods: two activity registrations return 0 and 1, and a
     * permission registration after them returns 2.
     */
    private static int requestCodeOffset = 0;
    /**
     * True while a notify loop walks activityListeners; register and unregister then go through
     * the pending sets.
     */
    private static boolean processingActivityListeners = false;

    public static void setCurrentActivity(GameActivity activity) {
        currentActivity = activity;
    }

    @Deprecated
    public static void setRuntimeTaskDispatcher(TPNRuntimeTaskDispatcher coronaRuntimeTaskDispatcher) {
        taskDispatcher = coronaRuntimeTaskDispatcher;
    }

    public static GameActivity getActivity() {
        return currentActivity;
    }

    @Deprecated
    public static void dispatchTask(TPNRuntimeTask task) {
        if (taskDispatcher != null) {
            taskDispatcher.send(task);
        } else {
            Log.e("TPLibrary", "Calling dispatch task before initializing");
        }
    }

    public static void runOnUiThread(Runnable runnable) {
        // Requires setCurrentActivity to have been called first.
        getActivity().runOnUiThread(runnable);
    }


    /**
     * A set ignores duplicates, but each call still uses up a new request code.
     */
    public static int registerActivityListeners(TPNActivityListener listener) {
        if (!processingActivityListeners) {
            // HashSet gives no order, so listeners are not notified in registration order.
            activityListeners.add(listener);
        } else {
            pendingRegisterActivityListeners.add(listener);
        }
        return requestCodeOffset++;
    }

    public static void unregisterActivityListeners(TPNActivityListener listener) {
        if (!processingActivityListeners) {
            activityListeners.remove(listener);
        } else {
            // Cancels a registration made earlier in the same loop, so a listener added and then
            // removed during one fan-out never joins.
            pendingRegisterActivityListeners.remove(listener);
            pendingUnregisterActivityListeners.add(listener);
        }
    }

    public static void notifyOnCreate() {
        // The flag is set for the loop's duration because changing a HashSet while iterating it
        // would throw ConcurrentModificationException.
        iteratingOverActivityListeners(true);
        for (TPNActivityListener listener : activityListeners) {
            listener.onCreate();
        }
        iteratingOverActivityListeners(false);
    }

    public static void notifyOnStart() {
        iteratingOverActivityListeners(true);
        for (TPNActivityListener listener : activityListeners) {
            listener.onStart();
        }
        iteratingOverActivityListeners(false);
    }

    public static void notifyOnResume() {
        iteratingOverActivityListeners(true);
        for (TPNActivityListener listener : activityListeners) {
            listener.onResume();
        }
        iteratingOverActivityListeners(false);
    }

    public static void notifyOnPause() {
        iteratingOverActivityListeners(true);
        for (TPNActivityListener listener : activityListeners) {
            listener.onPause();
        }
        iteratingOverActivityListeners(false);
    }

    public static void notifyOnStop() {
        iteratingOverActivityListeners(true);
        for (TPNActivityListener listener : activityListeners) {
            listener.onStop();
        }
        iteratingOverActivityListeners(false);
    }

    public static void notifyOnDestroy() {
        iteratingOverActivityListeners(true);
        for (TPNActivityListener listener : activityListeners) {
            listener.onDestroy();
        }
        iteratingOverActivityListeners(false);

        // With the dispatcher cleared, events sent after destroy wait in a fresh queue for the
        // next dispatcher.
        changeRuntimeEventDispatcher(null);
    }

    public static void notifyActivityResult(int requestCode, int resultCode, Intent data) {
        iteratingOverActivityListeners(true);
        for (TPNActivityListener listener : activityListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        iteratingOverActivityListeners(false);
    }

    private static void iteratingOverActivityListeners(boolean start) {
        // The flag is cleared before the pending sets are applied, so the direct paths are used
        // again from here on.
        processingActivityListeners = start;

        if (!start) {
            // Removals are applied before additions; an unregister call takes the listener out of
            // the pending additions, so the last call made during the loop wins.
            if (!pendingUnregisterActivityListeners.isEmpty()) {
                activityListeners.removeAll(pendingUnregisterActivityListeners);
                pendingUnregisterActivityListeners.clear();
            }
            if (!pendingRegisterActivityListeners.isEmpty()) {
                activityListeners.addAll(pendingRegisterActivityListeners);
                pendingRegisterActivityListeners.clear();
            }
        }
    }

    public static int registerPermissionListeners(TPNPermissionListener listener) {
        permissionListeners.add(listener);
        return requestCodeOffset++;
    }

    public static void unregisterPermissionListeners(TPNPermissionListener listener) {
        permissionListeners.remove(listener);
    }

    public static void notifyPermissionResult(int requestCode, String permissions[], int[] grantResults) {
        // A copy is iterated, so a listener may register or unregister from inside its callback.
        for (TPNPermissionListener listener : new ArrayList<>(permissionListeners)) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static void changeRuntimeEventDispatcher(Callback newRuntimeEventDispatcher) {
        // Locks on the same class as dispatchRuntimeEvent, so no event can arrive between swapping
        // the dispatcher and draining the queue.
        synchronized (TPNEnvironment.class) {
            // Setting the same dispatcher again changes nothing.
            if (newRuntimeEventDispatcher != runtimeEventDispatcher) {
                runtimeEventDispatcher = newRuntimeEventDispatcher;

                if (newRuntimeEventDispatcher == null) {
                    pendingRuntimeEvents = new ArrayList<>();
                } else {
                    if (pendingRuntimeEvents != null) {
                        // Queued events are delivered in arrival order: A and B sent with no
                        // dispatcher reach the new one as A then B, and the queue is then dropped.
                        for (RuntimeEvent event : pendingRuntimeEvents) {
                            runtimeEventDispatcher.invokeWith(event.asMap());
                        }
                        pendingRuntimeEvents = null;
                    }
                }
            }
        }
    }

    /**
     * Only when both the dispatcher and the queue are null is the event lost; that case is
     * reported to Crashlytics as an exception.
     */
    public static void dispatchRuntimeEvent(RuntimeEvent event) {
        synchronized (TPNEnvironment.class) {
            if (runtimeEventDispatcher != null) {
                runtimeEventDispatcher.invokeWith(event.asMap());
            } else if (pendingRuntimeEvents != null) {
                pendingRuntimeEvents.add(event);
            } else {
                Crashlytics.logException(new Exception("Missing both runtimeEventDispatcher and pendingRuntimeEvents"));
            }
        }
    }
}
