// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.events;

import necesse.engine.network.server.Server;

/** Fired once the server has started. */
public class ServerStartEvent {
    public final Server server;

    public ServerStartEvent(Server server) {
        this.server = server;
    }
}
