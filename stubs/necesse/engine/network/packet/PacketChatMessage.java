// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.network.packet;

import necesse.engine.network.Packet;

/** A chat line shown to the player it is sent to. */
public class PacketChatMessage extends Packet {
    public final String message;

    public PacketChatMessage(String message) {
        this.message = message;
    }

    @Override
    public String describe() {
        return message;
    }
}
