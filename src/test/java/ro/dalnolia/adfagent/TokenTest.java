package ro.dalnolia.adfagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How tokens are named, and where their PKCS#11 module is looked for. */
class TokenTest {

    private static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";
    private static final String OPENSC = "/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so";

    private static TokenScanner.FoundToken token(String label, String manufacturer, String model, String serial) {
        return new TokenScanner.FoundToken(SOFTHSM, 1, label, manufacturer, model, serial, true, List.of());
    }

    @Test
    void describeSkipsTheMissingParts() {
        assertEquals("Semnatura (SafeNet eToken 5110), serie 0A1B",
                TokenChooser.describe(token("Semnatura", "SafeNet", "eToken 5110", "0A1B")));
        assertEquals("SafeNet eToken", TokenChooser.describe(token("", "SafeNet", "eToken", "")));
        assertEquals("Semnatura, serie 7", TokenChooser.describe(token("Semnatura", "", "", "7")));
    }

    @Test
    void libraryLineOfAConfig() {
        assertEquals("C:\\Tokens\\x.dll", Pkcs11Locator.libraryOf("name = a\r\n  library = \"C:\\\\Tokens\\\\x.dll\"\r\n"));
        assertEquals("/a.so", Pkcs11Locator.libraryOf("# c\nlibrary=/a.so\nlibrary = /b.so"));
        assertEquals("\"", Pkcs11Locator.libraryOf("library = \""));
        assertNull(Pkcs11Locator.libraryOf("name = a\nlibrary /a.so"));
        assertNull(Pkcs11Locator.libraryOf(Path.of("/lipsa/pkcs11.cfg")));
    }

    @Test
    void moduleSearchOrder(@TempDir Path dir) throws Exception {
        Path saved = Pkcs11Locator.savedConfigPath();
        Files.createDirectories(saved.getParent());
        Files.writeString(saved, "library = " + SOFTHSM + "\n");
        assertEquals(List.of(SOFTHSM, OPENSC), Pkcs11Locator.modules(null));
        Files.writeString(saved, "library = " + OPENSC + "\n");
        assertEquals(List.of(OPENSC), Pkcs11Locator.modules(null));
        Path pinned = Files.writeString(dir.resolve("pkcs11.cfg"), "library = /lipsa/modul.so\n");
        assertEquals(List.of(), Pkcs11Locator.modules(pinned.toString()));
        Files.writeString(pinned, "library = " + OPENSC + "\n");
        assertEquals(List.of(OPENSC), Pkcs11Locator.modules(pinned.toString()));
        Files.delete(saved);
    }
}
