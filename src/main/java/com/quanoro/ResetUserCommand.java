/*
 * Handles the /resetuser chat command. It takes a username, asks QuanoRo.LOGIN.resetUser to remove
 * that account and reports the outcome to the player who issued it.
 */
package com.quanoro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import necesse.engine.commands.AutoComplete;
import necesse.engine.commands.ChatCommand;
import necesse.engine.commands.CommandLog;
import necesse.engine.commands.PermissionLevel;
import necesse.engine.network.client.Client;
import necesse.engine.network.server.Server;
import necesse.engine.network.server.ServerClient;

/**
 * Command: /resetuser <username>
 * Admin-only (MODERATOR+) command that removes a user from the login database.
 */
public class ResetUserCommand extends ChatCommand {

    public ResetUserCommand() {
        super("resetuser", PermissionLevel.MODERATOR); // Adjust permission level as needed
    }

    @Override public boolean isCheat() { return false; }
    @Override public String getUsage() { return "<username>"; }
    @Override public String getAction() { return "Deletes a login account"; }
    @Override public String getCurrentUsage(Client c, Server s, ServerClient sc, String[] args) {
        return "Usage: /resetuser <username>";
    }

    @Override
    public List<AutoComplete> autocomplete(Client c, Server s, ServerClient sc, String[] args) {
        return Collections.emptyList();
    }

    @Override
    public boolean run(Client client, Server server, ServerClient sc, ArrayList<String> args, CommandLog log) {
        // Without a ServerClient there is no player to reply to, so only the command log gets the
        // message.
        if (sc == null) {
            log.add("Server-only command.");
            return false;
        }

        if (args.size() < 1) {
            QuanoRo.LOGIN.send(sc, "Usage: /resetuser <username>");
            return false;
        }

        // The name is passed on as typed, with no trimming or case change, and any further
        // arguments are ignored.
        String username = args.get(0);
        // A false result from resetUser is always reported as a missing user, and run then returns
        // false.
        if (QuanoRo.LOGIN.resetUser(username)) {
            QuanoRo.LOGIN.send(sc, "§aUser '" + username + "' was successfully deleted.");
            return true;
        } else {
            QuanoRo.LOGIN.send(sc, "§cUser '" + username + "' does not exist.");
            return false;
        }
    }
}
