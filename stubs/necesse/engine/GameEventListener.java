// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine;

/** Called with each event of the type it was added for. */
public interface GameEventListener<T> {
    void onEvent(T event);
}
