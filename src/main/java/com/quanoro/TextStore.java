/*
 * Keeps a map from user to password hash in memory. The map is backed by a UTF-8 text file of
 * user:value lines, loaded once in the constructor and rewritten in full by flush. Stored values
 * take the form pbkdf2$<iterations>$<base64 salt>$<base64 hash>. On load, any value not in that
 * form is hashed and the file rewritten, so plain-text entries are converted the first time the
 * store opens. register adds a user and flushes at once, while check re-derives the hash from the
 * stored salt and iteration count and compares it.
 */
package com.quanoro;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class TextStore {
    private final Path file;
    /**
     * LinkedHashMap keeps insertion order, so flush writes users in the order they were first read
     * or registered.
     */
    private final Map<String,String> db = new LinkedHashMap<>();
    private static final String HASH_PREFIX = "pbkdf2$";
    private static final int HASH_ITERATIONS = 65536;
    private static final SecureRandom RANDOM = new SecureRandom();

    public TextStore(String filename) {
        this.file = Paths.get(filename);
        try {
            if (!Files.exists(file)) {
                if (file.getParent()!=null) Files.createDirectories(file.getParent());
                Files.createFile(file);
            }
            // Bytes that are not valid UTF-8 read as U+FFFD, so a bad line cannot leave the store
            // empty for the next flush to write over.
            for (String line : new String(Files.readAllBytes(file), StandardCharsets.UTF_8).lines().toList()) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                // The split is made at the first colon only, so a user name cannot contain ':' but
                // a value can. Lines with no colon are dropped and are gone after the next flush.
                // For a repeated user, the later line wins.
                String[] p = line.split(":",2);
                if (p.length == 2) db.put(p[0],p[1]);
            }
            boolean migrated = false;
            for (Map.Entry<String,String> e : db.entrySet()) {
                if (!isHashed(e.getValue())) { e.setValue(hash(e.getValue())); migrated = true; }
            }
            if (migrated) flush();
        } catch (IOException e) { e.printStackTrace(); }
    }

    public synchronized boolean register(String user, String pass) {
        if (db.containsKey(user)) return false;
        db.put(user, hash(pass));
        flush();
        return true;
    }

    public synchronized boolean check(String user, String pass) {
        String stored = db.get(user);
        // A null password throws, while an unknown user or an unhashed value just gives false.
        if (pass == null) throw new NullPointerException();
        if (stored == null || !isHashed(stored)) return false;
        return verify(pass, stored);
    }

    private static boolean isHashed(String stored) {
        // split drops trailing empty strings, so a value such as "pbkdf2$1$a$" has two parts and
        // counts as not hashed.
        return stored.startsWith(HASH_PREFIX) && stored.substring(HASH_PREFIX.length()).split("\\$").length == 3;
    }

    private static String hash(String pass) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        Base64.Encoder enc = Base64.getEncoder();
        return HASH_PREFIX + HASH_ITERATIONS + "$" + enc.encodeToString(salt) + "$"
                + enc.encodeToString(derive(pass, salt, HASH_ITERATIONS));
    }

    private static boolean verify(String pass, String stored) {
        String[] parts = stored.substring(HASH_PREFIX.length()).split("\\$");
        if (parts.length != 3) return false;
        try {
            // NumberFormatException and Base64 decoding errors both extend
            // IllegalArgumentException, so a malformed record gives false rather than an error.
            int iterations = Integer.parseInt(parts[0]);
            byte[] salt = Base64.getDecoder().decode(parts[1]);
            byte[] expected = Base64.getDecoder().decode(parts[2]);
            // The iteration count comes from the record itself, so a record made with a different
            // count still verifies.
            return MessageDigest.isEqual(expected, derive(pass, salt, iterations));
        } catch (IllegalArgumentException e) { return false; }
    }

    private static byte[] derive(String pass, byte[] salt, int iterations) {
        try {
            // 256 is the key length in bits, so each hash is 32 bytes.
            PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    public synchronized void flush() {
        // The whole file is rewritten from the map, so comment and blank lines from the loaded
        // file are not kept.
        try (BufferedWriter w = Files.newBufferedWriter(file, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING)) {
            for (Map.Entry<String,String> e : db.entrySet()) {
                w.write(e.getKey()+":"+e.getValue());
                w.newLine();
            }
        } catch (IOException e){ e.printStackTrace(); }
    }
}
