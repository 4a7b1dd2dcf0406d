package br.com.draderex.tpnads;

/**
 * A network that shows a more-games screen.
 */
public interface TPNMoreGamesNetwork {
	/**
	 * Turns on caching for the more-games screen that showMoreGames opens.
	 */
	void enableMoreGamesCache();

	void showMoreGames();
}
