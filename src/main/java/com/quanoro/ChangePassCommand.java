/*
 * Handles the /changepass chat command. It checks that the caller is a connected player who gave
 * two arguments and already has an account, and it requires the new password to be at least three
 * characters long. It then asks the shared LoginManager to verify the old password and store a
 * hash of the new one. Every reply goes to the player as a chat message through LOGIN.send, and
 * the command returns true only when the change was saved.
 */
package com.quanoro;

import static com.quanoro.QuanoRo.LOGIN;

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

public class ChangePassCommand extends ChatCommand {
    public ChangePassCommand() {
        super("changepass", PermissionLevel.USER);
    }

    @Override
    public boolean isCheat() { return false; }

    @Override
    public String getUsage() { return "<old> <new>"; }

    @Override
    public String getAction() { return "Change your account password"; }

    @Override
    public String getCurrentUsage(Client client, Server server, ServerClient sc, String[] args) {
        return "Usage: /changepass <old> <new>";
    }

    @Override
    public List<AutoComplete> autocomplete(Client client, Server server, ServerClient sc, String[] args) {
        return Collections.emptyList();
    }

    @Override
    public boolean run(Client client, Server server, ServerClient sc, ArrayList<String> args, CommandLog log) {
        // A null ServerClient means the command came from the server console, which has no
        // account, so it is refused through the command log instead of chat.
        if (sc == null) { log.add("Server-only command."); return false; }
        if (args.size() < 2) {
            LOGIN.send(sc, "Usage: /changepass <old> <new>");
            return false;
        }
        // Only the first two arguments are read, and any further ones are ignored.
        String oldPass = args.get(0);
        String newPass = args.get(1);
        // Accounts are keyed by the raw getName value, while displayName is only used in message
        // text and may come from a fallback source.
        String accountName = sc.getName();
        String displayName = safePlayerName(sc);
        if (!LOGIN.hasAccount(accountName)) {
            LOGIN.send(sc, "You do not have an account yet, " + displayName + ". Use /register <password> first.");
            return false;
        }
        // This length check runs after the account check, so a player without an account who types
        // "/changepass abc xy" is told to register, not that "xy" (2 characters) is too short.
        if (newPass.length() < 3) {
            LOGIN.send(sc, "New password must be at least 3 characters long.");
            return false;
        }
        // changePass saves the store itself on success, so a true result means the new hash is
        // already on disk.
        if (LOGIN.changePass(accountName, oldPass, newPass)) {
            LOGIN.send(sc, "Password changed successfully, " + displayName + "!");
            return true;
        } else {
            LOGIN.send(sc, "Incorrect old password, " + displayName + ".");
            return false;
        }
    }

    /**
     * Returns the first non-empty name it finds, trying getName, then the player mob's display
     * name (through reflective translate, then getString, then toString), then a reflective
     * getName call. Every failure is swallowed, and "Player" is the last resort.
     */
    private static String safePlayerName(ServerClient sc) {
        try { String n = sc.getName(); if (n != null && !n.isEmpty()) return n; } catch (Throwable ignored) {}
        try {
            if (sc.playerMob != null) {
                Object gm = sc.playerMob.getDisplayName();
                if (gm != null) {
                    try { Object tr = gm.getClass().getMethod("translate").invoke(gm);
                        if (tr instanceof String && !((String)tr).isEmpty()) return (String)tr; } catch (Throwable ignored2) {}
                    try { Object gs = gm.getClass().getMethod("getString").invoke(gm);
                        if (gs instanceof String && !((String)gs).isEmpty()) return (String)gs; } catch (Throwable ignored3) {}
                    String s = gm.toString(); if (s != null && !s.isEmpty()) return s;
                }
            }
        } catch (Throwable ignored) {}
        try { Object n = ServerClient.class.getMethod("getName").invoke(sc);
            return (n instanceof String && !((String)n).isEmpty()) ? (String)n : "Player"; } catch (Throwable ignored) {}
        return "Player";
    }
}
