// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import necesse.engine.network.packet.PacketChatMessage;
import necesse.engine.network.server.Server;
import necesse.engine.network.server.ServerClient;

/** The server's registered commands, by name. */
public class CommandsManager {
    private static final Map<String, ChatCommand> SERVER_COMMANDS = new LinkedHashMap<>();

    public static void registerServerCommand(ChatCommand command) {
        SERVER_COMMANDS.put(command.name, command);
    }

    public static Collection<ChatCommand> getServerCommands() {
        return SERVER_COMMANDS.values();
    }

    /**
     * Runs a typed line such as "login abc" for a client, or for the server console when the
     * client is null. Returns false when the command is unknown, refused or fails.
     */
    public static boolean runServerCommand(Server server, ServerClient client, String line) {
        ArrayList<String> args = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
        ChatCommand command = SERVER_COMMANDS.get(args.remove(0));
        String refusal = command == null ? "Unknown command: /" + line.trim()
                : client != null && client.permissionLevel.compareTo(command.permissionLevel) < 0
                ? "You do not have permission to use /" + command.name : null;
        if (refusal == null) return command.run(null, server, client, args, new CommandLog());
        if (client == null) System.out.println(refusal);
        else server.network.sendPacket(new PacketChatMessage(refusal), client);
        return false;
    }
}
