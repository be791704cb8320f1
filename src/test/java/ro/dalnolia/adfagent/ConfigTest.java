/*
 * Checks Config's helpers without starting the agent. It covers origin matching with a one-label
 * wildcard, parsing of comma-separated origin and category lists, and the one-time copy of an
 * older settings folder into a new home.
 */
package ro.dalnolia.adfagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @Test
    void originMatchingAndTheOriginAndCategoryLists() {
        assertTrue(Config.originMatches("https://arhiva.test", "https://arhiva.test"));
        // The * stands for exactly one non-empty host label. The scheme and the rest of the host
        // must match exactly, and a null origin never matches.
        assertTrue(Config.originMatches("https://*.adf.test", "https://ab-1.adf.test"));
        assertFalse(Config.originMatches("https://*.adf.test", "https://a.b.adf.test"));
        assertFalse(Config.originMatches("https://*.adf.test", "https://.adf.test"));
        assertFalse(Config.originMatches("https://*.adf.test", "http://ab.adf.test"));
        assertFalse(Config.originMatches("https://*.adf.test", "https://ab.adf.test.evil"));
        assertFalse(Config.originMatches("https://arhiva.test", null));
        // Entries are trimmed, empty ones dropped and trailing slashes removed; a category that is
        // not a number is skipped.
        assertEquals(List.of("https://a.test", "http://b.test:8000"),
                Config.parseOrigins(" https://a.test/ ,, http://b.test:8000//,"));
        assertEquals(List.of(1, 3), Config.parseCategories("1, x ,3,"));
    }

    @Test
    void legacyHomeIsCopiedOnceAndNeverOverAnExistingHome(@TempDir Path dir) throws Exception {
        Path legacy = Files.createDirectories(dir.resolve("legacy/sub"));
        legacy = legacy.getParent();
        Files.writeString(legacy.resolve("pairing.key"), "veche");
        Files.writeString(legacy.resolve("pkcs11.cfg"), "library = /x.so");
        Path home = dir.resolve("home");

        // The two files are copied but the subfolder is not, and the source files stay in place.
        // Once the home holds pairing.key nothing is copied, and a missing source creates no home
        // folder.
        assertEquals(2, Config.migrateLegacyHome(legacy, home));
        assertEquals("veche", Files.readString(home.resolve("pairing.key")));
        assertFalse(Files.exists(home.resolve("sub")));
        assertTrue(Files.exists(legacy.resolve("pairing.key")));

        Files.writeString(home.resolve("pairing.key"), "noua");
        assertEquals(0, Config.migrateLegacyHome(legacy, home));
        assertEquals("noua", Files.readString(home.resolve("pairing.key")));
        assertEquals(0, Config.migrateLegacyHome(dir.resolve("lipsa"), dir.resolve("home2")));
        assertFalse(Files.exists(dir.resolve("home2")));
    }
}
