/*
 * Drives the login mod the way the server would, asserting on the chat lines players get, the
 * account file and each player's PlayerMob. Main.init registers commands and listeners once. A
 * test that calls start() writes a fresh account file, sends System.out into a buffer and fires
 * ServerStartEvent; then it connects players, types commands through CommandsManager and fires
 * interaction events. Chat and console replies are both printed, so the buffer sees them all.
 * After each test, stop() disconnects everyone, fires ServerStopEvent and puts the console back.
 */
package com.quanoro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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
import necesse.engine.network.server.Server;
import necesse.engine.network.server.ServerClient;
import necesse.entity.mobs.PlayerMob;

/** Runs the mod as the game joins it: Main, the stand-in server, typed commands and fired events. */
class LoginModTest {
    /**
     * Relative to the working directory. Tests read this file back to see what the mod stored, so
     * it must be the path the mod loads and saves.
     */
    private static final Path FILE = Paths.get("resources", "login.txt");
    /**
     * Kept so that stop() can undo the redirection made in start().
     */
    private static final PrintStream CONSOLE = System.out;
    /**
     * JUnit makes a new instance for each test by default, so this buffer and the Server below
     * start empty every time, and slots begin at 0.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final Server server = new Server();

    /**
     * Runs once, because GameEvents keeps listeners in a static list that only grows. A second
     * init would add any listener again, and each event would then reach it twice.
     */
    @BeforeAll
    static void loadMod() {
        new Main().init();
    }

    /**
     * Starts the server on an account file holding these lines, written as ISO-8859-1 so that a
     * non-ASCII character is a byte that is not UTF-8; what players are sent is kept.
     */
    private void start(String... lines) throws IOException {
        // Files.write fails when the folder is missing, so the folder is made first.
        Files.createDirectories(FILE.getParent());
        Files.write(FILE, List.of(lines), StandardCharsets.ISO_8859_1);
        // Autoflush makes each println reach the buffer at once. UTF-8 matches the decoding in
        // wasSent and count.
        System.setOut(new PrintStream(sent, true, StandardCharsets.UTF_8));
        // Fired last, so the mod loads the file just written and its first messages are caught.
        GameEvents.triggerEvent(new ServerStartEvent(server));
    }

    @AfterEach
    void stop() {
        // Disconnecting while iterating works because the client list is copy-on-write, so the
        // loop walks a snapshot.
        for (ServerClient c : server.getClients()) server.disconnect(c);
        GameEvents.triggerEvent(new ServerStopEvent());
        System.setOut(CONSOLE);
    }

    /**
     * A null client runs the line as the server console. False means the command was unknown,
     * refused or failed.
     */
    private boolean type(ServerClient client, String line) {
        return CommandsManager.runServerCommand(server, client, line);
    }

    private boolean wasSent(ServerClient client, String message) {
        // ServerNetwork prints each packet as "[name] text". A substring match lets a test give
        // just the start of a longer chat line.
        return sent.toString(StandardCharsets.UTF_8).contains("[" + client.getName() + "] " + message);
    }

    private int count(String pattern) {
        // The pattern is a regex, so a "." in it matches any character. The limit -1 keeps
        // trailing empty pieces, so a match at the very end still counts. For example, "aXbX"
        // split on "X" gives ["a","b",""], and 3 - 1 = 2 matches.
        return sent.toString(StandardCharsets.UTF_8).split(pattern, -1).length - 1;
    }

    private ServerClient loggedIn(String name) {
        ServerClient c = server.connect(name);
        // Both commands must succeed; a failure stops the test here.
        assertTrue(type(c, "register abc") && type(c, "login abc"));
        return c;
    }

    private static void assertFrozen(ServerClient c, boolean frozen) {
        // Frozen means speed 0 and a locked hotbar. Free means START_SPEED (35) and an unlocked
        // hotbar.
        assertEquals(frozen ? 0.0F : PlayerMob.START_SPEED, c.playerMob.getSpeed());
        assertEquals(frozen, c.playerMob.hotbarLocked);
    }

    /**
     * Builds a line in the older hash format: lowercase hex of the SHA-256 of the UTF-8 bytes.
     * %02x on a Byte keeps two digits, so 0x0a gives "0a" and -1 gives "ff".
     */
    private static String sha256(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    void loadingRegistersTheFourCommands() {
        Map<String, PermissionLevel> levels = new HashMap<>();
        // The map is compared whole, so an extra or missing command fails the test, not just a
        // wrong level.
        for (ChatCommand c : CommandsManager.getServerCommands()) levels.put(c.name, c.permissionLevel);
        assertEquals(Map.of("register", PermissionLevel.USER, "login", PermissionLevel.USER,
                "changepass", PermissionLevel.USER, "resetuser", PermissionLevel.MODERATOR), levels);
    }

    @Test
    void serverStartKnowsStoredAccounts() throws Exception {
        // The second name is written as the single byte 0xE9, which is not valid UTF-8. The test
        // checks that this line does not stop alice's account from loading.
        start("alice:" + sha256("secret"), "jos\u00e9:" + sha256("x"));
        assertTrue(wasSent(server.connect("alice"), "Welcome back, alice!"));
    }

    @Test
    void connectFreezesAndAsksToRegister() throws Exception {
        start();
        ServerClient alice = server.connect("alice");
        assertFrozen(alice, true);
        assertTrue(wasSent(alice, "To play, please /register <password>."));
    }

    @Test
    void registerCreatesOneAccount() throws Exception {
        start();
        ServerClient alice = server.connect("alice");
        assertTrue(type(alice, "register abc"));
        // New accounts are stored as PBKDF2 with 120000 iterations.
        assertTrue(Files.readAllLines(FILE).get(0).startsWith("alice:pbkdf2$120000$"));
        // A second register by the same name is refused.
        assertFalse(type(alice, "register abc"));
        assertTrue(wasSent(alice, "You already have an account"));
    }

    @Test
    void loginChecksThePasswordAndLiftsTheFreeze() throws Exception {
        start();
        ServerClient alice = server.connect("alice");
        type(alice, "register abc");
        assertFalse(type(alice, "login abd"));
        assertTrue(wasSent(alice, "Incorrect password."));
        assertFrozen(alice, true);
        assertTrue(type(alice, "login abc"));
        assertFrozen(alice, false);
    }

    @Test
    void changePassNeedsTheOldPassword() throws Exception {
        start();
        ServerClient alice = loggedIn("alice");
        assertFalse(type(alice, "changepass abd def"));
        assertTrue(wasSent(alice, "Incorrect old password"));
        assertTrue(type(alice, "changepass abc def"));
        assertFalse(type(alice, "login abc"));
        assertTrue(type(alice, "login def"));
    }

    @Test
    void resetUserIsForModerators() throws Exception {
        start();
        loggedIn("alice");
        ServerClient bob = server.connect("bob");
        assertFalse(type(bob, "resetuser alice"));
        // The refused reset leaves alice's line in place.
        assertEquals(1, Files.readAllLines(FILE).size());
        // USER is declared before MODERATOR, so the permission check in CommandsManager now
        // passes.
        bob.permissionLevel = PermissionLevel.MODERATOR;
        assertFalse(type(bob, "resetuser nobody"));
        assertTrue(wasSent(bob, "§cUser 'nobody' does not exist."));
        assertTrue(type(bob, "resetuser alice"));
        assertEquals(List.of(), Files.readAllLines(FILE));
    }

    @Test
    void freezerPutsBackOnlyPlayersNotLoggedIn() throws Exception {
        start();
        ServerClient alice = loggedIn("alice");
        ServerClient bob = server.connect("bob");
        alice.playerMob.x = 5.0F;
        bob.playerMob.x = 5.0F;
        // Freezing happens off the test thread, so this polls every 20 ms for up to 5 seconds
        // until bob is put back at 0 and told why.
        long deadline = System.currentTimeMillis() + 5000;
        while (!(bob.playerMob.x == 0.0F && wasSent(bob, "You must log in first!"))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(0.0F, bob.playerMob.x);
        // This is the position packet sent to put bob back.
        assertTrue(wasSent(bob, "position 0.0,0.0"));
        assertTrue(wasSent(bob, "You must log in first!"));
        // A logged-in player keeps where she moved.
        assertEquals(5.0F, alice.playerMob.x);
    }

    private static List<PreventableGameEvent> interactions(ServerClient c) {
        // Two events carry the PlayerMob and two the ServerClient, so both ways of finding the
        // player are covered.
        return List.of(new ObjectInteractEvent(c.playerMob), new MobInteractEvent(c.playerMob),
                new ObjectDamageEvent(c), new TileDamageEvent(c));
    }

    @Test
    void interactionsWaitForLogin() throws Exception {
        start();
        ServerClient alice = server.connect("alice");
        // triggerEvent returns the same event object, so isPrevented shows what the listeners did.
        for (PreventableGameEvent e : interactions(alice)) assertTrue(GameEvents.triggerEvent(e).isPrevented());
        type(alice, "register abc");
        type(alice, "login abc");
        for (PreventableGameEvent e : interactions(alice)) assertFalse(GameEvents.triggerEvent(e).isPrevented());
    }

    @Test
    void nextPlayerOnAFreedSlotStartsLoggedOut() throws Exception {
        start();
        ServerClient alice = loggedIn("alice");
        server.disconnect(alice);
        ServerClient bob = server.connect("bob");
        // Bob gets the lowest free slot, 0, which alice just left. This checks that login state
        // does not carry over by slot.
        assertEquals(alice.slot, bob.slot);
        assertFrozen(bob, true);
        assertTrue(GameEvents.triggerEvent(new ObjectInteractEvent(bob.playerMob)).isPrevented());
    }

    @Test
    void serverStopWritesTheAccounts() throws Exception {
        start();
        loggedIn("alice");
        // With the file gone, any line found afterwards can only have been written by the stop
        // handler.
        Files.delete(FILE);
        GameEvents.triggerEvent(new ServerStopEvent());
        assertTrue(Files.readAllLines(FILE).get(0).startsWith("alice:pbkdf2$"));
    }

    @Test
    void shortPasswordsAreRefusedBeforeAnyChange() throws Exception {
        start();
        ServerClient alice = server.connect("alice");
        assertFalse(type(alice, "register ab"));
        assertTrue(wasSent(alice, "Password must be at least 3 characters."));
        // A refused register writes nothing.
        assertEquals(List.of(), Files.readAllLines(FILE));
        type(alice, "register abc");
        assertFalse(type(alice, "changepass abc ab"));
        assertTrue(wasSent(alice, "New password must be at least 3 characters long."));
        assertTrue(type(alice, "login abc"));
    }

    @Test
    void missingArgumentsGetUsageAndTheConsoleChangesNothing() throws Exception {
        start();
        ServerClient alice = server.connect("alice");
        alice.permissionLevel = PermissionLevel.MODERATOR;
        // Each line is short of one argument; "changepass abc" has only the old password.
        Map.of("register", "Usage: /register <password>", "login", "Usage: /login <password>",
                "changepass abc", "Usage: /changepass <old> <new>", "resetuser", "Usage: /resetuser <username>")
                .forEach((command, usage) -> {
                    assertFalse(type(alice, command));
                    assertTrue(wasSent(alice, usage));
                });
        for (String command : List.of("register abc", "login abc", "changepass abc def", "resetuser alice")) {
            // With a null client each command runs as the console and must be refused.
            assertFalse(type(null, command));
        }
        // The leading newline counts only lines that start with "Server-only", which are console
        // replies from CommandLog; chat lines start with "[".
        assertEquals(4, count("\nServer-only"));
        assertEquals(List.of(), Files.readAllLines(FILE));
    }

    @Test
    void loginAndChangePassWithoutAccountPointToRegister() throws Exception {
        start();
        ServerClient alice = server.connect("alice");
        assertFalse(type(alice, "login abc"));
        assertFalse(type(alice, "changepass abc def"));
        // Both commands give the same hint, once each.
        assertEquals(2, count("Use /register <password> first."));
    }

    @Test
    void legacyHashLogsInAndIsRewritten() throws Exception {
        start("alice:" + sha256("secret"));
        // An older SHA-256 entry still logs in, and after that login the stored line is PBKDF2.
        assertTrue(type(server.connect("alice"), "login secret"));
        assertTrue(Files.readAllLines(FILE).get(0).startsWith("alice:pbkdf2$120000$"));
    }

    @Test
    void loadDropsBadLinesAndKeepsTheLastOfARepeatedName() throws Exception {
        // Dropped lines are: the empty line, the comment, the line without a colon and the one
        // with an empty name. The second bob replaces the first.
        start("", "# comment", "nocolon", ":nameless", "bob:" + sha256("one"), "bob:" + sha256("two"));
        // Nobody logged in, so bob's line is written back unchanged in its older hash form.
        GameEvents.triggerEvent(new ServerStopEvent());
        assertEquals(List.of("bob:" + sha256("two")), Files.readAllLines(FILE));
    }
}
