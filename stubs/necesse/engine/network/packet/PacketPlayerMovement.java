// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.network.packet;

import necesse.engine.network.Packet;
import necesse.engine.network.server.ServerClient;

/** Tells a client where the server holds a player, taken when the packet is made. */
public class PacketPlayerMovement extends Packet {
    public final float x;
    public final float y;

    public PacketPlayerMovement(ServerClient client, boolean isDirect) {
        this.x = client.playerMob.x;
        this.y = client.playerMob.y;
    }

    @Override
    public String describe() {
        return "position " + x + "," + y;
    }
}
