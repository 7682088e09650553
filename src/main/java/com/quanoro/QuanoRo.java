/*
 * Wires the login gate into the game. init registers four chat commands and several event
 * listeners, all sharing one static LoginManager. Server start attaches the manager and loads
 * accounts, and server stop saves and detaches. Each new connection is marked logged out, frozen
 * and prompted to register or log in, and a disconnect wipes that slot's state. Object
 * interaction, object damage, tile damage and mob interaction are cancelled for any player not
 * logged in.
 */
package com.quanoro;

import necesse.engine.GameEventListener;
import necesse.engine.GameEvents;
import necesse.engine.commands.CommandsManager;
import necesse.engine.events.ServerClientConnectedEvent;
import necesse.engine.events.ServerClientDisconnectEvent;
import necesse.engine.events.ServerStartEvent;
import necesse.engine.events.ServerStopEvent;
import necesse.engine.events.players.MobInteractEvent;
import necesse.engine.events.players.ObjectDamageEvent;
import necesse.engine.events.players.ObjectInteractEvent;
import necesse.engine.events.players.TileDamageEvent;
import necesse.engine.network.server.ServerClient;

public class QuanoRo {
    /**
     * This single instance is imported statically by the command classes, so they all see the same
     * accounts and slot state.
     */
    public static final LoginManager LOGIN = new LoginManager();

    public static void init() {

        CommandsManager.registerServerCommand(new LoginCommand());
        CommandsManager.registerServerCommand(new RegisterCommand());
        CommandsManager.registerServerCommand(new ChangePassCommand());
        CommandsManager.registerServerCommand(new ResetUserCommand());

        GameEvents.addListener(ServerStartEvent.class, new GameEventListener<ServerStartEvent>() {
            @Override
            public void onEvent(ServerStartEvent e) {
                // Attaching first starts the freeze loop, and load then fills the account map and
                // sets the file path that later saves write to.
                LOGIN.attachServer(e.server);
                LOGIN.load();
            }
        });

        GameEvents.addListener(ServerStopEvent.class, new GameEventListener<ServerStopEvent>() {
            @Override
            public void onEvent(ServerStopEvent e) {
                // Accounts are written before the freeze loop is stopped and the server reference
                // is dropped.
                LOGIN.save();
                LOGIN.detachServer();
            }
        });

        GameEvents.addListener(ServerClientConnectedEvent.class, new GameEventListener<ServerClientConnectedEvent>() {
            @Override
            public void onEvent(ServerClientConnectedEvent e) {
                ServerClient sc = e.client;

                // Clearing the flag first makes the freeze loop treat this slot as locked, even if
                // an entry from an earlier occupant survived.
                LOGIN.markNotLogged(sc);
                LOGIN.freeze(sc);
                // freeze already records the spawn position; this call records it again as the
                // point the loop snaps the player back to.
                LOGIN.rememberPos(sc);

                String name = safePlayerName(sc);

                // The account is looked up by the fallback-aware name, which matches the getName
                // key the commands use whenever getName is non-empty.
                if (LOGIN.hasAccount(name)) {
                    LOGIN.send(sc, "Welcome back, " + name + "!");
                    LOGIN.send(sc, "You are already registered. Please /login <password> to play.");
                } else {
                    LOGIN.send(sc, "Welcome " + name + "!");
                    LOGIN.send(sc, "To play, please /register <password>.");
                }
            }
        });

        GameEvents.addListener(ServerClientDisconnectEvent.class, new GameEventListener<ServerClientDisconnectEvent>() {
            @Override
            public void onEvent(ServerClientDisconnectEvent e) {
                // Removes the login flag, saved speed, position and warning time for the slot, so
                // the next connection on it starts fresh.
                LOGIN.clear(e.client);
            }
        });

        GameEvents.addListener(ObjectInteractEvent.class, new GameEventListener<ObjectInteractEvent>() {
            @Override
            public void onEvent(ObjectInteractEvent e) {
                // If resolving the client throws a ClassCastException, the event goes through
                // unblocked.
                try {
                    ServerClient sc = e.player.getServerClient();
                    // Only events with a resolved ServerClient are blocked; a null client passes
                    // through.
                    if (sc != null && !LOGIN.isLogged(sc)) {
                        e.preventDefault();
                    }
                } catch (ClassCastException ex) {

                }
            }
        });

        GameEvents.addListener(ObjectDamageEvent.class, new GameEventListener<ObjectDamageEvent>() {
            @Override
            public void onEvent(ObjectDamageEvent e) {
                try {
                    // Damage events carry the client directly, and a null client is not blocked.
                    ServerClient sc = e.client;
                    if (sc != null && !LOGIN.isLogged(sc)) {
                        e.preventDefault();
                    }
                } catch (ClassCastException ex) {

                }
            }
        });

        GameEvents.addListener(TileDamageEvent.class, new GameEventListener<TileDamageEvent>() {
            @Override
            public void onEvent(TileDamageEvent e) {
                try {
                    ServerClient sc = e.client;
                    if (sc != null && !LOGIN.isLogged(sc)) {
                        e.preventDefault();
                    }
                } catch (ClassCastException ex) {

                }
            }
        });

        GameEvents.addListener(MobInteractEvent.class, new GameEventListener<MobInteractEvent>() {
            @Override
            public void onEvent(MobInteractEvent e) {
                try {
                    // Mob interaction follows the same pattern as object interaction, resolving
                    // the client through the acting player.
                    ServerClient sc = e.player.getServerClient();
                    if (sc != null && !LOGIN.isLogged(sc)) {
                        e.preventDefault();
                    }
                } catch (ClassCastException ex) {

                }
            }
        });
    }

    /**
     * Uses the same fallback chain as the commands: getName, the mob display name through
     * reflection, a reflective getName, then "Player".
     */
    private static String safePlayerName(ServerClient sc) {
        try { String n = sc.getName(); if (n != null && !n.isEmpty()) return n; } catch (Throwable ignored) {}
        try { if (sc.playerMob != null) { Object gm = sc.playerMob.getDisplayName(); if (gm != null) { try { Object tr = gm.getClass().getMethod("translate").invoke(gm); if (tr instanceof String && !((String)tr).isEmpty()) return (String)tr; } catch (Throwable ignored2) {} try { Object gs = gm.getClass().getMethod("getString").invoke(gm); if (gs instanceof String && !((String)gs).isEmpty()) return (String)gs; } catch (Throwable ignored3) {} String s = gm.toString(); if (s != null && !s.isEmpty()) return s; } } } catch (Throwable ignored) {}
        try { Object n = ServerClient.class.getMethod("getName").invoke(sc); return (n instanceof String && !((String)n).isEmpty()) ? (String)n : "Player"; } catch (Throwable ignored) {}
        return "Player";
    }
}
