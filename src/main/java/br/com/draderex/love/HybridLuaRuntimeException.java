package br.com.draderex.love;

import com.naef.jnlua.LuaRuntimeException;

/**
 * Reports a Lua error raised by a native task, keeping the Lua message and the original exception.
 */
public class HybridLuaRuntimeException extends RuntimeException {
	/**
	 * The Lua error text becomes this exception's message; the cause keeps the Lua exception
	 * itself.
	 */
	public HybridLuaRuntimeException(LuaRuntimeException cause) {
		super(cause.getMessage(), cause);
	}
}
