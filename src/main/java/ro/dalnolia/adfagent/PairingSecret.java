/*
 * Holds one pairing key for the object's lifetime. The constructor reads the key from the file,
 * or, if the file is missing or blank, generates a new key, writes it there and narrows the file's
 * permissions. matches checks a presented key against the held one.
 */
package ro.dalnolia.adfagent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.EnumSet;

/**
 * The pairing key shared with the web app. Loaded from the given file, or generated
 * as random base64url text and stored there on first run.
 */
final class PairingSecret {

    private final String value;

    PairingSecret(String path) {
        this.value = loadOrCreate(Path.of(path));
    }

    String value() {
        return value;
    }

    /**
     * Null never matches; MessageDigest.isEqual compares the UTF-8 bytes without stopping at the
     * first difference, and unequal lengths give false.
     */
    boolean matches(String provided) {
        if (provided == null) return false;
        return MessageDigest.isEqual(
                value.getBytes(StandardCharsets.UTF_8),
                provided.getBytes(StandardCharsets.UTF_8));
    }

    private static String loadOrCreate(Path file) {
        try {
            if (Files.exists(file)) {
                // Surrounding whitespace such as a trailing newline is trimmed, and a file that is
                // empty after trimming is overwritten with a newly generated key.
                String existing = Files.readString(file, StandardCharsets.UTF_8).trim();
                if (!existing.isEmpty()) {
                    return existing;
                }
            }
            String generated = generate();
            Path dir = file.getParent();
            if (dir != null) Files.createDirectories(dir);
            Files.writeString(file, generated, StandardCharsets.UTF_8);
            tryRestrictPermissions(file);
            return generated;
        } catch (IOException e) {
            throw new IllegalStateException("Could not load or create pairing key at " + file, e);
        }
    }

    private static String generate() {
        // 18 random bytes encode to exactly 24 base64url characters, since 18 is a multiple of 3
        // and no padding is needed.
        byte[] bytes = new byte[18];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void tryRestrictPermissions(Path file) {
        try {
            Files.setPosixFilePermissions(file, EnumSet.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException | IOException ignored) {
            // Windows / non-POSIX filesystem — leave permissions as-is.
        }
    }
}
