// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.events.players;

import necesse.engine.events.PreventableGameEvent;
import necesse.entity.mobs.PlayerMob;

/** A player uses an object. */
public class ObjectInteractEvent extends PreventableGameEvent {
    public final PlayerMob player;

    public ObjectInteractEvent(PlayerMob player) {
        this.player = player;
    }
}
