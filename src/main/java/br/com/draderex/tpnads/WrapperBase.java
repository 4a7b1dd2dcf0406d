package br.com.draderex.tpnads;

import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

/**
 * One kind of ad exposed to Lua: its functions join the network's module, and its Lua callbacks
 * are dropped with the network's.
 */
public interface WrapperBase {
	/**
	 * Appends this kind's functions to the list that becomes the network's Lua module.
	 */
	void addFunctions(ArrayList<NamedJavaFunction> luaFunctions);

	void discardReferences();
}
