/*
 * Keeps the account store and the per-player login gate. Account names map to password hashes in
 * resources/login.txt. New and changed passwords are saved as salted PBKDF2-HMAC-SHA256 strings,
 * while older unsalted SHA-256 hex entries still verify and are rewritten on the next successful
 * login. Login state, saved speed, last position and last warning time are tracked per connection
 * slot, and players not in loggedIn are held in place by a background loop every 100 ms. load must
 * run before save, since only load sets storePath.
 */
package com.quanoro;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import necesse.engine.network.packet.PacketChatMessage;
import necesse.engine.network.packet.PacketPlayerMovement;
import necesse.engine.network.server.Server;
import necesse.engine.network.server.ServerClient;

public class LoginManager {
    /**
     * Stored hashes look like pbkdf2$120000$salt$key. With 16 salt bytes and a 256-bit key, the
     * Base64 parts are 24 and 44 characters long, and Base64 never uses '$', so the string splits
     * into exactly four parts.
     */
    private static final String PBKDF2_PREFIX = "pbkdf2$";
    private static final int PBKDF2_ITERATIONS = 120000;
    private static final int SALT_BYTES = 16;
    private static final int KEY_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Maps each account name to its stored hash, and is written out as one name:hash line per
     * entry.
     */
    private final Map<String, String> userToHash = new HashMap<>();
    /**
     * Login state is keyed by ServerClient.slot, so clear must run on disconnect before the slot
     * is reused.
     */
    private final Set<Integer> loggedIn = new HashSet<>();

    /**
     * Holds the speed a player had before their first freeze, so unfreeze can restore it.
     */
    private final Map<Integer, Float> prevSpeed = new HashMap<>();
    private final Map<Integer, float[]> lastPos = new HashMap<>();
    /**
     * Holds the time in ms of the last "You must log in first!" message for each slot, which
     * limits the warning to about one per second.
     */
    private final Map<Integer, Long> lastWarn = new HashMap<>();

    private Path storePath;
    private Server server;
    /**
     * Single daemon thread that runs enforceFreeze every 100 ms while a server is attached. The
     * slot state and mob fields it shares with the server thread are guarded by this object's lock.
     */
    private ScheduledExecutorService freezerLoop;

    public void attachServer(Server s) { this.server = s; startFreezerLoop(); }
    /**
     * The loop is stopped before the server reference is dropped, so no new tick is scheduled
     * against a detached manager.
     */
    public void detachServer() { stopFreezerLoop(); this.server = null; }

    /**
     * The path is relative to the working directory. Blank and '#' lines are skipped. Lines split
     * at the first ':', so names cannot contain ':'. Lines with no ':' or a leading ':' are
     * dropped, and for duplicate names the last line wins. Bytes that are not valid UTF-8 read as
     * U+FFFD, so one bad line cannot empty the map that save() writes back.
     */
    public void load() {
        try {
            Path res = Paths.get("resources");
            if (!Files.exists(res)) Files.createDirectories(res);
            storePath = res.resolve("login.txt");
            if (!Files.exists(storePath)) Files.createFile(storePath);

            userToHash.clear();
            for (String line : new String(Files.readAllBytes(storePath), StandardCharsets.UTF_8).lines().toList()) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                int i = line.indexOf(':');
                if (i > 0) userToHash.put(line.substring(0, i), line.substring(i + 1));
            }
            System.out.println("[QuanoRo] Loaded " + userToHash.size() + " users");
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    public void save() {
        // Rewrites the whole file from the map in HashMap iteration order, so the original line
        // order and any '#' lines are not kept.
        try (BufferedWriter w = Files.newBufferedWriter(storePath, StandardCharsets.UTF_8)) {
            for (Map.Entry<String,String> e : userToHash.entrySet()) {
                w.write(e.getKey() + ":" + e.getValue());
                w.newLine();
            }
        } catch (IOException ex) { ex.printStackTrace(); }
    }

    public void send(ServerClient sc, String msg) {
        sc.getServer().network.sendPacket(new PacketChatMessage(msg), sc);
    }

    public synchronized void markNotLogged(ServerClient sc) { loggedIn.remove(sc.slot); }
    public synchronized void markLogged(ServerClient sc) {
        // Adding the slot first makes the loop's next tick treat the player as free, and unfreeze
        // then restores speed and hotbar and records the current position.
        loggedIn.add(sc.slot);
        unfreeze(sc);
        send(sc, "Logged in successfully! Welcome back, " + safePlayerName(sc) + "!");
    }
    public synchronized void clear(ServerClient sc) {
        // Drops all state for the slot, so whoever next takes it starts logged out, with no stale
        // speed, position or warning time.
        loggedIn.remove(sc.slot);
        prevSpeed.remove(sc.slot);
        lastPos.remove(sc.slot);
        lastWarn.remove(sc.slot);
    }
    public synchronized boolean isLogged(ServerClient sc) { return loggedIn.contains(sc.slot); }

    public synchronized void rememberPos(ServerClient sc) {
        lastPos.put(sc.slot, new float[]{ sc.playerMob.x, sc.playerMob.y });
    }

    public synchronized void freeze(ServerClient sc) {
        try {
            // Only the first freeze stores the speed; otherwise a second freeze would record the 0
            // set below and lose the real value.
            if (!prevSpeed.containsKey(sc.slot)) {
                prevSpeed.put(sc.slot, sc.playerMob.getSpeed());
            }
            sc.playerMob.setSpeed(0.0F);
            sc.playerMob.dx = 0.0F;
            sc.playerMob.dy = 0.0F;
            sc.playerMob.hotbarLocked = true;
            rememberPos(sc);
        } catch (Exception ignored) {}
    }

    public synchronized void unfreeze(ServerClient sc) {
        try {
            // If no speed was saved for the slot, 40 is used as the restore value.
            float restore = prevSpeed.getOrDefault(sc.slot, 40.0F);
            sc.playerMob.setSpeed(restore);
            sc.playerMob.hotbarLocked = false;
            prevSpeed.remove(sc.slot);
            rememberPos(sc);
        } catch (Exception ignored) {}
    }

    public boolean hasAccount(String name) { return userToHash.containsKey(name); }

    public boolean register(String name, String password) {
        // Existing names are never overwritten, and register returns false for them.
        if (userToHash.containsKey(name)) return false;
        userToHash.put(name, hashPassword(password));
        return true;
    }

    public boolean login(String name, String password) {
        String h = userToHash.get(name);
        // verifyPassword returns false for a null hash, so an unknown name exits here before
        // h.startsWith is reached.
        if (!verifyPassword(password, h)) return false;
        // A legacy SHA-256 entry that just matched is replaced with a fresh PBKDF2 hash and saved
        // at once.
        if (!h.startsWith(PBKDF2_PREFIX)) {
            userToHash.put(name, hashPassword(password));
            save();
        }
        return true;
    }

    public boolean changePass(String name, String oldPass, String newPass) {
        String h = userToHash.get(name);
        // The old password is checked against whatever format is stored, but the new one is always
        // written as PBKDF2 with a new salt.
        if (verifyPassword(oldPass, h)) {
            userToHash.put(name, hashPassword(newPass));
            save();
            return true;
        }
        return false;
    }

    public boolean resetUser(String username) {
        if (!userToHash.containsKey(username)) return false;
        userToHash.remove(username);
        save();
        // After saving, load re-reads the file, so the map matches exactly what was written.
        load();
        System.out.println("[QuanoRo] User '" + username + "' removed and login database reloaded.");
        return true;
    }

    private static String sha256(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, which gives a 64-character string that a
            // legacy entry must match exactly.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    private static String hashPassword(String password) {
        byte[] salt = new byte[SALT_BYTES];
        // A fresh random salt on each call means the same password yields a different string every
        // time. Stored values can therefore only be checked by re-deriving them in verifyPassword.
        RANDOM.nextBytes(salt);
        byte[] key = pbkdf2(password, salt, PBKDF2_ITERATIONS, KEY_BITS);
        Base64.Encoder enc = Base64.getEncoder();
        return PBKDF2_PREFIX + PBKDF2_ITERATIONS + "$" + enc.encodeToString(salt) + "$" + enc.encodeToString(key);
    }

    private static boolean verifyPassword(String password, String stored) {
        if (stored == null) return false;
        if (stored.startsWith(PBKDF2_PREFIX)) {
            String[] parts = stored.split("\\$");
            if (parts.length != 4) return false;
            try {
                // The iteration count and key length come from the stored string rather than the
                // constants, so entries written with other settings still verify. A bad number or
                // bad Base64 throws an IllegalArgumentException, which counts as a mismatch.
                int iterations = Integer.parseInt(parts[1]);
                byte[] salt = Base64.getDecoder().decode(parts[2]);
                byte[] expected = Base64.getDecoder().decode(parts[3]);
                byte[] actual = pbkdf2(password, salt, iterations, expected.length * 8);
                return MessageDigest.isEqual(expected, actual);
            } catch (IllegalArgumentException e) { return false; }
        }
        // Any other stored value is treated as a legacy lowercase hex SHA-256 digest of the
        // password.
        return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8),
                sha256(password).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations, int keyBits) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, keyBits);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } finally {
            // clearPassword wipes the spec's internal copy of the password characters whether or
            // not the derivation succeeded.
            spec.clearPassword();
        }
    }


    private void startFreezerLoop() {
        // Stopping first means that a repeated attachServer never leaves two loops running.
        stopFreezerLoop();
        freezerLoop = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "QuanoRo-Freezer");
            // As a daemon thread, the loop does not keep the JVM alive if detachServer is never
            // called.
            t.setDaemon(true);
            return t;
        });
        // The first run comes after 100 ms, and later runs follow every 100 ms.
        freezerLoop.scheduleAtFixedRate(this::enforceFreeze, 100, 100, TimeUnit.MILLISECONDS);
    }
    private void stopFreezerLoop() {
        // shutdownNow cancels the schedule and interrupts any tick that is in progress.
        if (freezerLoop != null) { freezerLoop.shutdownNow(); freezerLoop = null; }
    }
    // Keeps players who are not logged in locked at their last known position.
    private synchronized void enforceFreeze() {
        try {
            // Because the method is synchronized with the slot methods, a tick never sees a slot
            // half-updated by markLogged or clear. The isLogged call simply re-enters the same
            // lock.
            if (server == null) return;
            for (ServerClient c : server.getClients()) {
                if (c == null) continue;
                if (!isLogged(c)) {
                    c.playerMob.setSpeed(0.0F);
                    c.playerMob.dx = 0.0F;
                    c.playerMob.dy = 0.0F;
                    c.playerMob.hotbarLocked = true;

                    // A slot with no recorded position adopts its current one, so the player is
                    // held wherever the loop first sees them.
                    float[] lp = lastPos.computeIfAbsent(c.slot, s -> new float[]{ c.playerMob.x, c.playerMob.y });
                    float dx = c.playerMob.x - lp[0];
                    float dy = c.playerMob.y - lp[1];
                    // Movement counts only when the squared distance is above 0.0001, that is 0.01
                    // units. A shift of (0.005, 0.005) gives 0.00005 and is left alone, while 0.02
                    // along x gives 0.0004 and is snapped back.
                    if (dx*dx + dy*dy > 0.0001f) {
                        c.playerMob.x = lp[0];
                        c.playerMob.y = lp[1];
                        // The movement packet goes only to this client, right after its position
                        // has been reset on the server.
                        server.network.sendPacket(new PacketPlayerMovement(c, false), c);

                        long now = System.currentTimeMillis();
                        long last = lastWarn.getOrDefault(c.slot, 0L);
                        // lastWarn defaults to 0, so the first snap always warns, and later ones
                        // warn only after more than 1000 ms.
                        if (now - last > 1000L) {
                            send(c, "You must log in first!");
                            lastWarn.put(c.slot, now);
                        }
                    }
                } else {
                    // For logged-in players, lastPos follows their current spot on every tick.
                    lastPos.put(c.slot, new float[]{ c.playerMob.x, c.playerMob.y });
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Uses the same name fallback chain as the commands, ending in "Player".
     */
    private static String safePlayerName(ServerClient sc) {
        try { String n = sc.getName(); if (n != null && !n.isEmpty()) return n; } catch (Throwable ignored) {}
        try { if (sc.playerMob != null) { Object gm = sc.playerMob.getDisplayName(); if (gm != null) { try { Object tr = gm.getClass().getMethod("translate").invoke(gm); if (tr instanceof String && !((String)tr).isEmpty()) return (String)tr; } catch (Throwable ignored2) {} try { Object gs = gm.getClass().getMethod("getString").invoke(gm); if (gs instanceof String && !((String)gs).isEmpty()) return (String)gs; } catch (Throwable ignored3) {} String s = gm.toString(); if (s != null && !s.isEmpty()) return s; } } } catch (Throwable ignored) {}
        try { Object n = ServerClient.class.getMethod("getName").invoke(sc); return (n instanceof String && !((String)n).isEmpty()) ? (String)n : "Player"; } catch (Throwable ignored) {}
        return "Player";
    }
}
