// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Listeners by event type; the host fires events to them. */
public class GameEvents {
    private static final Map<Class<?>, List<GameEventListener<?>>> LISTENERS = new HashMap<>();

    public static synchronized <T> void addListener(Class<T> type, GameEventListener<T> listener) {
        LISTENERS.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
    }

    /** Calls every listener added for the event's own class, in the order they were added. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T triggerEvent(T event) {
        for (GameEventListener<?> l : LISTENERS.getOrDefault(event.getClass(), List.of())) {
            ((GameEventListener<T>) l).onEvent(event);
        }
        return event;
    }
}
