/*
 * Checks that an ad network's wrappers join one Lua module, reached here through a loader global.
 * Each Lua call must reach the matching Java method in order, and a call with a wrong argument
 * type must fail as a Lua error. Wrapper notifications must reach the Lua callbacks registered for
 * them only while the activity lives; after destroy they must reach nothing.
 */
package br.com.draderex.tpnads;

import android.os.Bundle;

import br.com.draderex.love.GameTestCase;

import com.naef.jnlua.LuaState;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class TPNAdNetworkTest extends GameTestCase {
	/** A network with banners and more games, as a game's own ad network hands them in. */
	static class BannerNetwork extends TPNAdNetwork implements TPNBannerNetwork, TPNMoreGamesNetwork {
		/**
		 * Each method reachable from Lua appends one entry here, so the test can compare the whole
		 * call order with a single toString.
		 */
		final List<String> calls = new ArrayList<>();
		BannerWrapper banner;
		MoreGamesWrapper moreGames;

		@Override
		protected void addWrappers() {
			// Keeping the wrapper references lets the test fire banner and more-games
			// notifications directly on each wrapper.
			wrappers.add(banner = new BannerWrapper(this));
			wrappers.add(moreGames = new MoreGamesWrapper(this));
		}

		@Override
		protected void init(Bundle bundle) { calls.add("init " + bundle.getString("appId")); }

		@Override
		protected void backKeyPressed() { calls.add("back"); }

		public void setAutorefresh(boolean autorefresh) { calls.add("autorefresh " + autorefresh); }

		public void showBanner(LuaState L) { calls.add("showBanner " + L.checkString(1)); }

		public void hideBanner() { calls.add("hideBanner"); }

		public void enableMoreGamesCache() { calls.add("cache"); }

		public void showMoreGames() { calls.add("moreGames"); }
	}

	@Test
	public void wrappersJoinTheNetworkModuleAndCallBackUntilDestroy() {
		BannerNetwork network = new BannerNetwork();
		L.pushJavaObject(network);
		L.setGlobal("loader");
		lua("net = loader('plugin.banners') net.init({appId = 'a1'}) net.setAutorefresh(true) net.showBanner('top')"
				+ " net.hideBanner() net.enableMoreGamesCache() net.showMoreGames() net.backKeyPressed()");
		assertEquals("[init a1, autorefresh true, showBanner top, hideBanner, cache, moreGames, back]", network.calls.toString());
		// A string where a boolean is expected makes the call raise, so pcall returns false.
		assertFalse((Boolean) lua("return pcall(net.setAutorefresh, 'yes')"));
		assertFalse((Boolean) lua("return pcall(net.registerVideoCallbacks, function() end)"));

		recordEvents();
		lua("net.registerVideoCallbacks(rec('started'), rec('ended')) net.registerBlockInterface(rec('block'))"
				+ " net.registerBannerLoadedCallback(rec('banner')) net.registerBannerClickedCallback(rec('bannerClicked'))"
				+ " net.registerMoreGamesClosedCallback(rec('closed')) net.registerMoreGamesFailCallback(rec('failed'))");
		network.notifyVideoStarted();
		network.notifyVideoEnded();
		network.notifyBlockInterface();
		network.banner.notifyBannerLoaded(true);
		network.banner.notifyClicked();
		network.moreGames.notifyMoreGamesClosed();
		network.moreGames.notifyMoreGamesFailed();
		String all = "started, ended, block, banner true, bannerClicked, closed, failed";
		assertEquals(all, awaitEvents(7));

		// Once destroyed, notifications must no longer reach Lua: flushing pending callbacks
		// leaves the recorded events exactly as they were before destroy.
		controller.pause().stop().destroy();
		network.notifyVideoStarted();
		network.notifyBlockInterface();
		network.banner.notifyClicked();
		lua("love.thread.flushCallbacks()");
		assertEquals(all, lua("return table.concat(events, ', ')"));
	}
}
