// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.events;

import necesse.engine.network.server.ServerClient;

/** Fired when a player leaves, before the slot is freed. */
public class ServerClientDisconnectEvent {
    public final ServerClient client;

    public ServerClientDisconnectEvent(ServerClient client) {
        this.client = client;
    }
}
