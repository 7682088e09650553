// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.network.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import necesse.engine.GameEvents;
import necesse.engine.events.ServerClientConnectedEvent;
import necesse.engine.events.ServerClientDisconnectEvent;

/** The running server and its connected clients. */
public class Server {
    public final ServerNetwork network = new ServerNetwork();
    /** Read by other threads while players join and leave, so each change makes a new copy. */
    private final List<ServerClient> clients = new CopyOnWriteArrayList<>();

    public Iterable<ServerClient> getClients() {
        return clients;
    }

    public ServerClient getClient(String name) {
        for (ServerClient c : clients) if (c.getName().equals(name)) return c;
        return null;
    }

    /** Joins a player on the lowest free slot, at 0,0, and tells the listeners. */
    public synchronized ServerClient connect(String name) {
        int slot = 0;
        while (isTaken(slot)) slot++;
        ServerClient client = new ServerClient(this, slot, name);
        clients.add(client);
        GameEvents.triggerEvent(new ServerClientConnectedEvent(client));
        return client;
    }

    public synchronized void disconnect(ServerClient client) {
        GameEvents.triggerEvent(new ServerClientDisconnectEvent(client));
        clients.remove(client);
    }

    private boolean isTaken(int slot) {
        for (ServerClient c : clients) if (c.slot == slot) return true;
        return false;
    }
}
