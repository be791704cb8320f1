package ro.dalnolia.adfagent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Starting with Windows: an entry in HKCU\...\Run pointing to the app image launcher. Only meaningful
 * in an installed app image (jpackage), so writing is allowed only when the launcher path is known.
 */
final class WindowsAutostart {

    static final String TRAY_ARG = "--tray";
    private static final String RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
    private static final String VALUE_NAME = "ADFAgent";

    private WindowsAutostart() {
    }

    static boolean isAvailable() {
        // Both conditions are needed; outside an installed image there is no launcher to point the
        // entry at.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")
                && launcherPath() != null;
    }

    /** On the first run autostart is enabled by default; from then on the user's choice is kept. */
    static void syncAtStartup() {
        if (!isAvailable()) {
            return;
        }
        try {
            // The marker file counts only by its presence; its content is always empty.
            Path decided = Config.homeDir().resolve("autostart.decided");
            if (!Files.exists(decided)) {
                // The entry is written before the marker; if writing fails, the marker is not
                // created and the next start tries again.
                setEnabled(true); // first run: starting with Windows by default
                Files.createDirectories(decided.getParent());
                Files.writeString(decided, "", StandardCharsets.UTF_8);
            } else if (isEnabled()) {
                // rewrite the entry so it points to the current launcher path
                setEnabled(true);
            }
        } catch (Exception e) {
            Log.info("Pornirea automată cu Windows nu a putut fi configurată: " + e.getMessage());
        }
    }

    static boolean isEnabled() {
        try {
            // A zero exit code means the value exists; any failure counts as not enabled.
            return reg("query", RUN_KEY, "/v", VALUE_NAME) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    static void setEnabled(boolean enabled) throws IOException, InterruptedException {
        int code;
        if (enabled) {
            // the quotes are passed escaped so that reg.exe stores them around the launcher path
            code = reg("add", RUN_KEY, "/v", VALUE_NAME, "/t", "REG_SZ",
                    "/d", "\\\"" + launcherPath() + "\\\" " + TRAY_ARG, "/f");
        } else {
            code = reg("delete", RUN_KEY, "/v", VALUE_NAME, "/f");
        }
        if (code != 0 && (enabled || isEnabled())) {
            // deleting an entry that is no longer there is not an error
            throw new IOException("reg.exe a ieșit cu codul " + code);
        }
    }

    private static String launcherPath() {
        String path = System.getProperty("jpackage.app-path");
        // A blank property counts as absent.
        return path == null || path.isBlank() ? null : path;
    }

    private static int reg(String... args) throws IOException, InterruptedException {
        // For example, ("query", RUN_KEY, "/v", VALUE_NAME) becomes the command reg query ... /v
        // ADFAgent.
        String[] command = new String[args.length + 1];
        command[0] = "reg";
        System.arraycopy(args, 0, command, 1, args.length);
        // All output is discarded, so a full pipe cannot block reg.exe; only the exit code is
        // read.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // After 10 seconds the process is killed and the call fails rather than hanging startup.
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("reg.exe nu a răspuns");
        }
        return process.exitValue();
    }
}
