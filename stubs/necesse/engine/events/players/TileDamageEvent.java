// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.events.players;

import necesse.engine.events.PreventableGameEvent;
import necesse.engine.network.server.ServerClient;

/** A player damages a tile. */
public class TileDamageEvent extends PreventableGameEvent {
    public final ServerClient client;

    public TileDamageEvent(ServerClient client) {
        this.client = client;
    }
}
