// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.network.client;

/** The game's own client; the server passes null for it. */
public class Client {
}
