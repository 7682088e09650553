// Stand-in for the game's server program, not the game: it loads a mod and does the host's part
// from console lines, so that the mod runs without the game.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import necesse.engine.GameEvents;
import necesse.engine.commands.ChatCommand;
import necesse.engine.commands.CommandsManager;
import necesse.engine.commands.PermissionLevel;
import necesse.engine.events.PreventableGameEvent;
import necesse.engine.events.ServerStartEvent;
import necesse.engine.events.ServerStopEvent;
import necesse.engine.events.players.MobInteractEvent;
import necesse.engine.events.players.ObjectDamageEvent;
import necesse.engine.events.players.ObjectInteractEvent;
import necesse.engine.events.players.TileDamageEvent;
import necesse.engine.modLoader.annotations.ModEntry;
import necesse.engine.network.server.Server;
import necesse.engine.network.server.ServerClient;

/** Usage: java -cp target/classes standin.StandInServer com.quanoro.Main, then console lines. */
public class StandInServer {
    public static void main(String[] args) throws Exception {
        Class<?> entry = Class.forName(args[0]);
        if (!entry.isAnnotationPresent(ModEntry.class)) {
            System.out.println(args[0] + " has no @ModEntry");
            System.exit(1);
        }
        Object mod = entry.getDeclaredConstructor().newInstance();
        for (String step : new String[]{"preInit", "init", "postInit"}) entry.getMethod(step).invoke(mod);
        Server server = new Server();
        GameEvents.triggerEvent(new ServerStartEvent(server));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                handle(server, line.trim());
            } catch (IllegalArgumentException e) {
                System.out.println("Cannot read line: " + line.trim());
            }
        }
        GameEvents.triggerEvent(new ServerStopEvent());
    }

    private static void handle(Server server, String line) {
        if (line.isEmpty()) return;
        if (line.startsWith("/")) {
            CommandsManager.runServerCommand(server, null, line.substring(1));
            return;
        }
        int typed = line.indexOf(": /");
        String[] w = line.split("\\s+");
        String name = typed > 0 ? line.substring(0, typed) : w.length > 1 ? w[1] : "";
        ServerClient client = server.getClient(name);
        if (typed < 0 && w[0].equals("help")) {
            for (ChatCommand c : CommandsManager.getServerCommands()) {
                System.out.println("/" + c.name + " " + c.getUsage() + " - " + c.getAction());
            }
        } else if (typed < 0 && w[0].equals("connect") && w.length == 2) {
            if (client != null) System.out.println(name + " is already connected");
            else server.connect(name);
        } else if (client == null) {
            System.out.println(typed > 0 || w.length > 1 ? "No player named " + name : "Unknown line: " + line);
        } else if (typed > 0) {
            CommandsManager.runServerCommand(server, client, line.substring(typed + 3));
        } else {
            playerLine(server, client, w, line);
        }
    }

    private static void playerLine(Server server, ServerClient client, String[] w, String line) {
        String name = client.getName();
        if (w[0].equals("disconnect") && w.length == 2) {
            server.disconnect(client);
        } else if (w[0].equals("perm") && w.length == 3) {
            client.permissionLevel = PermissionLevel.valueOf(w[2].toUpperCase());
        } else if (w[0].equals("move") && w.length == 4) {
            client.playerMob.x = Float.parseFloat(w[2]);
            client.playerMob.y = Float.parseFloat(w[3]);
        } else if (w[0].equals("status") && w.length == 2) {
            System.out.println(name + " at " + client.playerMob.x + "," + client.playerMob.y + " speed "
                    + client.playerMob.getSpeed() + " hotbar " + (client.playerMob.hotbarLocked ? "locked" : "free"));
        } else if (w[0].equals("interact") && w.length == 3) {
            PreventableGameEvent event;
            switch (w[2]) {
                case "object": event = new ObjectInteractEvent(client.playerMob); break;
                case "mob": event = new MobInteractEvent(client.playerMob); break;
                case "damage-object": event = new ObjectDamageEvent(client); break;
                case "damage-tile": event = new TileDamageEvent(client); break;
                default: throw new IllegalArgumentException(w[2]);
            }
            GameEvents.triggerEvent(event);
            System.out.println(w[2] + " by " + name + ": " + (event.isPrevented() ? "prevented" : "allowed"));
        } else {
            System.out.println("Unknown line: " + line);
        }
    }
}
