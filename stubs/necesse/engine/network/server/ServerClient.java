// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.network.server;

import necesse.engine.commands.PermissionLevel;
import necesse.entity.mobs.PlayerMob;

/** A connected player, on a slot that the next player may reuse after a disconnect. */
public class ServerClient {
    public final int slot;
    public final PlayerMob playerMob;
    public PermissionLevel permissionLevel = PermissionLevel.USER;
    private final String name;
    private final Server server;

    public ServerClient(Server server, int slot, String name) {
        this.server = server;
        this.slot = slot;
        this.name = name;
        this.playerMob = new PlayerMob(this);
    }

    public String getName() {
        return name;
    }

    public Server getServer() {
        return server;
    }
}
