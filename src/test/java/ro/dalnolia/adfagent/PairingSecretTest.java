/*
 * Checks PairingSecret's key file. When the file is missing it creates the folder and a
 * 24-character URL-safe key. It reads a saved key trimmed of spaces and line ends, and matches
 * only that exact value, never null. A blank file is replaced with a new key that is written back.
 */
package ro.dalnolia.adfagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PairingSecretTest {

    @Test
    void keyFileIsKeptTrimmedAndAnEmptyOneReplaced(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("nou/pairing.key");
        String made = new PairingSecret(file.toString()).value();
        assertTrue(made.matches("[A-Za-z0-9_-]{24}"), made);
        assertEquals(made, Files.readString(file));

        Files.writeString(file, "  cheie-salvata \r\n");
        PairingSecret kept = new PairingSecret(file.toString());
        assertEquals("cheie-salvata", kept.value());
        assertTrue(kept.matches("cheie-salvata"));
        assertFalse(kept.matches("cheie-salvat"));
        assertFalse(kept.matches(null));

        Files.writeString(file, " \n");
        String replaced = new PairingSecret(file.toString()).value();
        assertEquals(24, replaced.length());
        assertEquals(replaced, Files.readString(file));
    }
}
