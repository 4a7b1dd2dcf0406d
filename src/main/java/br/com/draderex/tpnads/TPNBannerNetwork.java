package br.com.draderex.tpnads;

import com.naef.jnlua.LuaState;

/**
 * A network that shows banners; showBanner reads its own arguments from Lua.
 */
public interface TPNBannerNetwork {
	void setAutorefresh(boolean autorefresh);

	/**
	 * Takes the calling Lua state so the network reads its own banner arguments from the stack.
	 */
	void showBanner(LuaState L);

	void hideBanner();
}
