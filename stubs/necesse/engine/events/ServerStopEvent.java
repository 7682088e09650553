// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.events;

/** Fired when the server stops. */
public class ServerStopEvent {
}
