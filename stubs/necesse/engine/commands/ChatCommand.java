// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.commands;

import java.util.ArrayList;
import java.util.List;

import necesse.engine.network.client.Client;
import necesse.engine.network.server.Server;
import necesse.engine.network.server.ServerClient;

/** A command typed in chat as /name, or on the server console. */
public abstract class ChatCommand {
    public final String name;
    public final PermissionLevel permissionLevel;

    public ChatCommand(String name, PermissionLevel permissionLevel) {
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public abstract boolean isCheat();

    public abstract String getUsage();

    public abstract String getAction();

    public abstract String getCurrentUsage(Client client, Server server, ServerClient serverClient, String[] args);

    public abstract List<AutoComplete> autocomplete(Client client, Server server, ServerClient serverClient, String[] args);

    public abstract boolean run(Client client, Server server, ServerClient serverClient, ArrayList<String> args, CommandLog log);
}
