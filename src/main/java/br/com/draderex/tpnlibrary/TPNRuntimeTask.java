package br.com.draderex.tpnlibrary;

/**
 * Native work that must run on the Lua side, handed to a TPNRuntimeTaskDispatcher.
 */
public interface TPNRuntimeTask {
    /**
     * Receives the runtime whose Lua state the task may use while it runs.
     */
    void executeUsing(TPNRuntime runtime);
}
