package org.fenvedor.android;

/**
 * Something Java can call back with a list of values, such as a Lua function held by LuaCallback.
 */
public interface Callback {
	/**
	 * Values arrive in order as the callee's arguments, and null may be among them.
	 */
	void invokeWith(Object... objects);
}
