package ro.dalnolia.adfagent;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Entry point of the agent: starts the local HTTP server for the SPV and Forexebug sessions
 * and, when a display is available, the agent window; otherwise it runs in the console only.
 */
public final class Main {

    public static void main(String[] args) throws Exception {
        // Take over the settings of a previous version before anything reads the home directory.
        Path migrated = Config.migrateLegacyHome();
        // Config is read only after the migration, so it sees the settings that were taken over.
        Config config = Config.fromEnv();
        PairingSecret pairing = new PairingSecret(config.pairingKeyPath);
        TokenKeyStoreHolder keyStores = new TokenKeyStoreHolder(config.pkcs11ConfigPath);
        SpvSession spv = new SpvSession(config, keyStores);
        ForexeSession forexe = new ForexeSession(config, keyStores);
        AgentHttpServer server = new AgentHttpServer(config, pairing, spv, forexe);
        // The server starts before any window, so headless and desktop runs serve requests the
        // same way.
        server.start();

        boolean headless = GraphicsEnvironment.isHeadless();
        if (!headless) {
            // The flag counts wherever it appears among the arguments.
            boolean tray = Arrays.asList(args).contains("--tray");
            // The messages logged below come after the window is attached.
            Log.attach(AgentWindow.show(pairing.value(), server::stop, tray));
            WindowsAutostart.syncAtStartup();
        }
        if (migrated != null) {
            Log.info("Setările versiunii anterioare a agentului au fost preluate (asocierea rămâne valabilă).");
        }

        if (config.zileOverride != null) {
            Log.info("SPV: se listează mesajele din ultimele " + config.zileOverride + " zile (ADF_AGENT_ZILE).");
        }
        Log.info("Cheia nu se schimbă între rulări — aplicația web o salvează după prima asociere.");
        Log.info("PIN-ul token-ului USB va fi cerut la prima autentificare (SPV sau Forexebug); e comun pentru ambele.");

        if (headless) {
            Log.info("Fără afișaj disponibil — se rulează doar în consolă. Apăsați Ctrl+C pentru a opri agentul.");
            // Joining the current thread never returns, which keeps the headless process alive
            // until it is killed. With a display, main returns here.
            Thread.currentThread().join();  // wait until killed
        }
    }
}
