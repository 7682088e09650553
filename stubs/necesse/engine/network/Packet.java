// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.network;

/** Something the server sends to a client; here it only says what that player would see. */
public abstract class Packet {
    public abstract String describe();
}
