// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.events;

import necesse.engine.network.server.ServerClient;

/** Fired when a player has joined. */
public class ServerClientConnectedEvent {
    public final ServerClient client;

    public ServerClientConnectedEvent(ServerClient client) {
        this.client = client;
    }
}
