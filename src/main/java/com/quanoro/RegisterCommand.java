/*
 * Handles the /register chat command on the server. It checks that a player issued it and that a
 * password was given. It then checks that the player's name has no account yet and that the
 * password is long enough. Only then does it ask QuanoRo.LOGIN to register the account and save
 * it. The account key is the raw sc.getName() value, while safePlayerName only supplies the name
 * shown in replies.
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

public class RegisterCommand extends ChatCommand {
    public RegisterCommand() { super("register", PermissionLevel.USER); }

    @Override public boolean isCheat() { return false; }
    @Override public String getUsage() { return "<password>"; }
    @Override public String getAction() { return "Register an account for /login"; }
    @Override public String getCurrentUsage(Client c, Server s, ServerClient sc, String[] args) { return "Usage: /register <password>"; }
    @Override public List<AutoComplete> autocomplete(Client c, Server s, ServerClient sc, String[] args) { return Collections.emptyList(); }

    @Override
    public boolean run(Client client, Server server, ServerClient sc, ArrayList<String> args, CommandLog log) {
        // A null ServerClient means no player sent the command, so the reply goes to the command
        // log instead.
        if (sc == null) { log.add("Server-only."); return false; }
        if (args.isEmpty()) { QuanoRo.LOGIN.send(sc, "Usage: /register <password>"); return false; }
        // Only the first argument is taken as the password; any further arguments are ignored.
        String password = args.get(0);
        String accountName = sc.getName(); // stable per player
        String displayName = safePlayerName(sc); // nice for messages

        // The account check runs before the length check, so an already registered player gets the
        // /login hint whatever password they typed.
        if (QuanoRo.LOGIN.hasAccount(accountName)) {
            QuanoRo.LOGIN.send(sc, "You already have an account, " + displayName + ". Use /login <password>.");
            return false;
        }
        // Length is counted in Java chars: "ab" is refused and "abc" is accepted.
        if (password.length() < 3) { QuanoRo.LOGIN.send(sc, "Password must be at least 3 characters."); return false; }

        // save() runs only after a true result; a false result skips saving and ends in the
        // generic failure reply.
        if (QuanoRo.LOGIN.register(accountName, password)) {
            QuanoRo.LOGIN.save();
            QuanoRo.LOGIN.send(sc, "Registered successfully, " + displayName + "! Now use /login <password> to play.");
            return true;
        }
        QuanoRo.LOGIN.send(sc, "Registration failed. Please try again.");
        return false;
    }

    /** Cross-version-safe retrieval of a player's name. */
    private static String safePlayerName(ServerClient sc) {
        // Each lookup sits in its own try, so an exception or missing method moves on to the next:
        // first the client name, then the mob's display name, then a reflective getName, then the
        // literal "Player".
        try { String n = sc.getName(); if (n != null && !n.isEmpty()) return n; } catch (Throwable ignored) {}
        try {
            if (sc.playerMob != null) {
                Object gm = sc.playerMob.getDisplayName();
                if (gm != null) {
                    try {
                        // The display name is probed by reflection for translate() and then
                        // getString(), taking the first non-empty String before falling back to
                        // toString().
                        Object tr = gm.getClass().getMethod("translate").invoke(gm);
                        if (tr instanceof String && !((String) tr).isEmpty()) return (String) tr;
                    } catch (Throwable ignore) {}
                    try {
                        Object gs = gm.getClass().getMethod("getString").invoke(gm);
                        if (gs instanceof String && !((String) gs).isEmpty()) return (String) gs;
                    } catch (Throwable ignore) {}
                    String s = gm.toString();
                    if (s != null && !s.isEmpty()) return s;
                }
            }
        } catch (Throwable ignored) {}
        try { Object n = ServerClient.class.getMethod("getName").invoke(sc);
            return (n instanceof String && !((String) n).isEmpty()) ? (String) n : "Player";
        } catch (Throwable ignored) {}
        return "Player";
    }
}
