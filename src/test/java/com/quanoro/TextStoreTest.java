/*
 * Tests TextStore on its own, with a file under textstore/ given to its constructor. On open,
 * plaintext lines become PBKDF2 hashes with 65536 iterations, and registrations reach the file.
 * check gives false for an unknown name or an entry it cannot parse.
 */
package com.quanoro;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

class TextStoreTest {
    /** Non-ASCII characters are written as ISO-8859-1 bytes, which are not UTF-8. */
    private static TextStore open(String name, String... lines) throws Exception {
        Path file = Paths.get("textstore", name);
        Files.createDirectories(file.getParent());
        Files.write(file, List.of(lines), StandardCharsets.ISO_8859_1);
        return new TextStore(file.toString());
    }

    @Test
    void opensPlaintextAsHashesAndRegistersNewNames() throws Exception {
        TextStore store = open("accounts.txt", "carol:plain", "jos\u00e9:x");
        // Opening alone has already rewritten the plaintext line in the file.
        assertTrue(Files.readAllLines(Paths.get("textstore", "accounts.txt")).get(0).startsWith("carol:pbkdf2$65536$"));
        assertTrue(store.check("carol", "plain"));
        assertTrue(store.register("dave", "pw"));
        assertFalse(store.register("carol", "other"));
        // A second instance on the same file finds dave, so register wrote to disk.
        assertTrue(new TextStore("textstore/accounts.txt").check("dave", "pw"));
    }

    @Test
    void checkRefusesUnknownAndMalformedEntriesAndNullPasswords() throws Exception {
        // The iteration count "many" is not a number, so this entry cannot be checked.
        TextStore store = open("malformed.txt", "eve:pbkdf2$many$c2FsdA==$aGFzaA==");
        assertFalse(store.check("nobody", "pw"));
        assertFalse(store.check("eve", "pw"));
        // A null password throws even for an unknown name, rather than giving false.
        assertThrows(NullPointerException.class, () -> store.check("nobody", null));
    }
}
