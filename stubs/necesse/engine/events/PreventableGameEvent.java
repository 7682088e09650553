// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.events;

/** An event whose default action a listener may cancel. */
public class PreventableGameEvent {
    private boolean prevented;

    public void preventDefault() {
        prevented = true;
    }

    public boolean isPrevented() {
        return prevented;
    }
}
