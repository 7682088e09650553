// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.network.server;

import necesse.engine.network.Packet;

/** Delivers packets; delivering prints "[NAME] what the player sees" to the console. */
public class ServerNetwork {
    public void sendPacket(Packet packet, ServerClient client) {
        System.out.println("[" + client.getName() + "] " + packet.describe());
    }
}
