package br.com.draderex.tpnlibrary;

/**
 * Takes tasks to run later on the Lua runtime.
 */
public interface TPNRuntimeTaskDispatcher {
    /**
     * Hands the task over to run later on the Lua runtime, not inside this call.
     */
    void send(TPNRuntimeTask task);
}
