/*
 * Handles the /login chat command: the first argument is checked against the stored hash for the
 * player's account name. On success the player is marked logged in and released from the movement
 * freeze. Failures are reported by chat and return false.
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

public class LoginCommand extends ChatCommand {
    public LoginCommand() {
        super("login", PermissionLevel.USER);
    }

    @Override
    public boolean isCheat() { return false; }

    @Override
    public String getUsage() { return "<password>"; }

    @Override
    public String getAction() { return "Login to your account"; }

    @Override
    public String getCurrentUsage(Client client, Server server, ServerClient sc, String[] args) {
        return "Usage: /login <password>";
    }

    @Override
    public List<AutoComplete> autocomplete(Client client, Server server, ServerClient sc, String[] args) {
        return Collections.emptyList();
    }

    @Override
    public boolean run(Client client, Server server, ServerClient sc, ArrayList<String> args, CommandLog log) {
        // Without a ServerClient there is no player slot to log in, so use from the console is
        // rejected through the command log.
        if (sc == null) { log.add("Server-only command."); return false; }
        if (args.isEmpty()) {
            LOGIN.send(sc, "Usage: /login <password>");
            return false;
        }
        // Only the first argument is used as the password, and extra words are ignored.
        String password = args.get(0);
        String accountName = sc.getName();
        String displayName = safePlayerName(sc);
        // Checking the account first gives a missing account its own register hint rather than the
        // generic wrong-password reply.
        if (!LOGIN.hasAccount(accountName)) {
            LOGIN.send(sc, "You dont have an account yet, " + displayName + ". Use /register <password> first.");
            return false;
        }
        // LOGIN.login also upgrades a legacy hash in place, and markLogged sends the welcome
        // message itself, so no success message is sent here.
        if (LOGIN.login(accountName, password)) {
            LOGIN.markLogged(sc);
            return true;
        } else {
            LOGIN.send(sc, "Incorrect password.");
            return false;
        }
    }

    /**
     * Uses the same fallback order as the other copies: getName, then the mob display name through
     * reflection, then a reflective getName, and "Player" if all of these fail or are empty.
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
