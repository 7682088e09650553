// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.commands;

/** Lowest first: a client may run a command whose level is not above its own. */
public enum PermissionLevel {
    USER,
    MODERATOR
}
