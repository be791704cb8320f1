package ro.dalnolia.adfagent;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Finds and remembers the PKCS#11 module of a USB signing token. The search is: the saved
 * choice, then a config in the working directory, then the usual install locations, then —
 * when nothing was found — one {@link FrontDialogs native file chooser} on top of everything.
 */
final class Pkcs11Locator {

    /**
     * Usual install locations of common token drivers, per OS.
     * Not exhaustive — the file chooser exists for the rest, and the choice is remembered.
     */
    private static final List<String> MAC_MODULES = List.of(
            "/usr/local/lib/libeTPkcs11.dylib",
            "/Library/Frameworks/eToken.framework/Versions/A/libeToken.dylib",
            "/usr/local/lib/libIDPrimePKCS11.dylib",
            "/Library/Frameworks/IDPrimePKCS11.framework/Versions/A/Libraries/libIDPrimePKCS11.dylib",
            "/usr/local/lib/bit4id/libbit4xpki.dylib",
            "/Library/bit4id/pkcs11/libbit4xpki.dylib",
            "/usr/local/lib/libbit4xpki.dylib",
            "/Library/OpenSC/lib/opensc-pkcs11.so",
            "/opt/homebrew/lib/opensc-pkcs11.so",
            "/usr/local/lib/opensc-pkcs11.so");

    /**
     * As with the other lists, the order is the search priority within this OS.
     */
    private static final List<String> WINDOWS_MODULES = List.of(
            "C:/Windows/System32/eTPKCS11.dll",
            "C:/Windows/System32/IDPrimePKCS11.dll",
            "C:/Windows/System32/bit4xpki.dll",
            "C:/Program Files/OpenSC Project/OpenSC/pkcs11/opensc-pkcs11.dll");

    private static final List<String> LINUX_MODULES = List.of(
            "/usr/lib/libeTPkcs11.so",
            "/usr/lib/libIDPrimePKCS11.so",
            "/usr/lib/bit4id/libbit4xpki.so",
            "/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so",
            "/usr/lib/opensc-pkcs11.so",
            "/usr/lib/pkcs11/opensc-pkcs11.so");

    private Pkcs11Locator() {
    }

    static Path savedConfigPath() {
        return Config.homeDir().resolve("pkcs11.cfg");
    }

    /**
     * Existing candidate module paths in priority order. An explicit config path pins a
     * single config (its {@code library} line is used, nothing else); otherwise saved choice
     * → config in working dir → known install locations.
     */
    static List<String> modules(String explicitConfig) {
        // LinkedHashSet keeps the priority order and drops exact duplicates; addIfExists also
        // drops duplicates that differ in letter case or slash direction.
        Set<String> found = new LinkedHashSet<>();
        if (explicitConfig != null) {
            // A pinned config whose library is missing yields an empty list, with no fallback to
            // the other sources.
            addIfExists(found, libraryOf(Path.of(explicitConfig)));
            return new ArrayList<>(found);
        }
        addIfExists(found, libraryOf(savedConfigPath()));
        // This is a relative path, so it resolves against the working directory.
        addIfExists(found, libraryOf(Path.of("pkcs11.cfg")));
        for (String module : knownModules()) {
            addIfExists(found, module);
        }
        return new ArrayList<>(found);
    }

    private static void addIfExists(Set<String> found, String module) {
        // A null result from libraryOf (no file, no library line) and paths that are not existing
        // files are skipped alike.
        if (module == null || !Files.isRegularFile(Path.of(module))) {
            return;
        }
        // Stored with forward slashes, so "C:\x.dll" and "C:/x.dll" are treated as the same
        // module.
        String normalized = module.replace('\\', '/');
        // Set equality is case-sensitive, so a linear scan compares without case. The first
        // spelling found is kept.
        for (String existing : found) {
            // The same module may be named with different letter case.
            if (existing.equalsIgnoreCase(normalized)) {
                return;
            }
        }
        found.add(normalized);
    }

    /** The {@code library = ...} value of a PKCS#11 config file, or {@code null}. */
    static String libraryOf(Path configFile) {
        // A missing or unreadable config is treated like one without a library line.
        if (!Files.isRegularFile(configFile)) {
            return null;
        }
        try {
            return libraryOf(Files.readString(configFile, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    static String libraryOf(String config) {
        // \R splits on any line break, so CRLF and LF files read the same.
        for (String line : config.split("\\R")) {
            String trimmed = line.trim();
            if (!trimmed.startsWith("library")) {
                continue;
            }
            int equals = trimmed.indexOf('=');
            if (equals < 0) {
                continue;
            }
            String value = trimmed.substring(equals + 1).trim();
            // The length check keeps a lone quote character from being cut to an invalid range.
            // Quotes are removed only when they appear at both ends.
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            // For example, C:\\Tokens\\x.dll becomes C:\Tokens\x.dll.
            return value.replace("\\\\", "\\"); // undo doubled backslashes
        }
        return null;
    }

    /**
     * One-time module pick with the native file chooser, saved for later runs. Returns the
     * chosen library path, or {@code null} when headless or when the user cancelled.
     */
    static String askAndSave() throws IOException {
        if (GraphicsEnvironment.isHeadless()) {
            // No screen to ask on.
            return null;
        }
        FrontDialogs.message(
                "Nu am găsit automat driverul token-ului USB (modulul PKCS#11).\n"
                        + "Selectați fișierul instalat de producătorul token-ului\n"
                        + "(ex. libeTPkcs11.dylib, libIDPrimePKCS11.dylib, bit4xpki.dll).\n"
                        + "Alegerea este salvată — nu va mai fi cerută.",
                "Driver token USB", JOptionPane.INFORMATION_MESSAGE);
        JFileChooser chooser = FrontDialogs.fileChooser();
        chooser.setDialogTitle("Selectați modulul PKCS#11 al token-ului");
        chooser.setFileHidingEnabled(false);
        // Cancelling saves nothing, so the chooser is offered again on the next run that finds no
        // module.
        if (FrontDialogs.showOpenDialog(chooser) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        String library = chooser.getSelectedFile().getAbsolutePath().replace('\\', '/');
        Path config = savedConfigPath();
        Files.createDirectories(config.getParent());
        // This overwrites any saved config with a name line and a library line only.
        Files.writeString(config, "name = SpvToken\n" + libraryLine(library), StandardCharsets.UTF_8);
        return library;
    }

    /** Saves a module path discovered automatically, so the next start goes straight in. */
    static void remember(String library) {
        try {
            Path config = savedConfigPath();
            Files.createDirectories(config.getParent());
            Files.writeString(config, "name = SpvToken\n" + libraryLine(library), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Non-fatal: the token works for this run either way.
            Log.info("Nu am putut salva configurația token-ului: " + e.getMessage());
        }
    }

    static String providerConfig(String library, long slot) {
        // In SunPKCS11 a configuration string starting with "--" is read as inline config text
        // rather than as a file path.
        return "--name = SpvToken\n" + libraryLine(library) + "slot = " + slot + "\n";
    }

    private static String libraryLine(String library) {
        // Forward slashes, so backslashes of a Windows path are not read as escapes.
        return "library = \"" + library.replace('\\', '/') + "\"\n";
    }

    private static List<String> knownModules() {
        // If the property is missing, the empty default falls through to the Linux list. Mac is
        // checked first, so a name containing both "mac" and "win" selects the Mac list.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("mac")) {
            return MAC_MODULES;
        }
        if (os.contains("win")) {
            return WINDOWS_MODULES;
        }
        return LINUX_MODULES;
    }
}
