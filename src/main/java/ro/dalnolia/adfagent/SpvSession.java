package ro.dalnolia.adfagent;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

/**
 * The SPV flow behind {@link SpvBackend}: token key store → mTLS client →
 * {@code GET /listaMesaje} and {@code GET /descarcare}. The mTLS client built at login is
 * reused for every message fetch and download. Forexebug has its own session
 * ({@code ForexeSession}) but shares the same token through {@link TokenKeyStoreHolder}.
 */
final class SpvSession implements SpvBackend {

    /** Days listed at login when no override is configured. */
    private static final int SPV_DEFAULT_ZILE = 60;

    private final Config config;
    private final TokenKeyStoreHolder keyStoreHolder;
    private MtlsHttpClients.Client httpClient;
    /**
     * These two fields are volatile because isSessionActive and activeCif read them without taking
     * the lock.
     */
    private volatile boolean sessionActive = false;
    private volatile String activeCif;

    SpvSession(Config config, TokenKeyStoreHolder keyStoreHolder) {
        this.config = config;
        this.keyStoreHolder = keyStoreHolder;
    }

    @Override
    public synchronized LoginResult login() throws Exception {
        // Login builds a new client each time. It is assigned before the listing below, because
        // doListMessages uses the field.
        this.httpClient = MtlsHttpClients.build(keyStoreHolder.get(), "SPV");
        // Validate the session eagerly so messaging errors land at login, when the user is watching.
        MessagesResult first = doListMessages(config.zileOverride != null ? config.zileOverride : SPV_DEFAULT_ZILE, null);
        sessionActive = true;
        activeCif = first.primaryCif();
        return new LoginResult(activeCif, true);
    }

    @Override public boolean isSessionActive() { return sessionActive; }
    @Override public String activeCif() { return activeCif; }

    @Override
    public synchronized MessagesResult fetchMessages(int zile, String cif) throws Exception {
        // httpClient stays null until the first login has built it.
        if (httpClient == null) throw new IllegalStateException("Not logged in yet — call /login first");
        return doListMessages(zile, cif);
    }

    @Override
    public synchronized DownloadedFile download(String messageId) throws Exception {
        if (httpClient == null) throw new IllegalStateException("Not logged in yet — call /login first");
        // Only digits are accepted, so the id cannot add query parameters. An empty id is rejected
        // too.
        if (!messageId.matches("[0-9]+")) {
            throw new IllegalArgumentException("ID de mesaj invalid: " + messageId);
        }
        MtlsHttpClients.Response resp = httpClient.get(config.spvBaseUrl + "/descarcare?id=" + messageId, 120);
        String ct = resp.contentType() == null ? "" : resp.contentType().toLowerCase();
        // A JSON or HTML answer is an error report, not the file.
        if (resp.status() != 200 || ct.contains("json") || ct.contains("text/html")) {
            String msg = resp.body();
            // An unparsable body is cut to 200 characters plus "…". Parsed JSON without "eroare"
            // keeps the full body.
            try {
                Object json = Json.parse(msg);
                if (json instanceof Map<?, ?> m && m.get("eroare") != null) {
                    msg = m.get("eroare").toString();
                }
            } catch (Exception ignore) {
                if (msg.length() > 200) {
                    msg = msg.substring(0, 200) + "…";
                }
            }
            throw new IllegalStateException(
                    "ANAF nu a returnat fișierul (HTTP " + resp.status()
                            + " la " + resp.finalUri().getPath() + "): " + msg
            );
        }
        // File extension from the content type.
        String ext = ct.contains("zip") ? ".zip"
                : ct.contains("pdf") ? ".pdf"
                : ct.contains("xml") ? ".xml" : "";
        // The original content type is passed on unchanged; only the extension check uses the
        // lowercased copy.
        return new DownloadedFile(resp.bytes(), resp.contentType(), "spv-" + messageId + ext);
    }

    /** One line: what came back and for how many days, counted by message type. */
    private static void logSummary(int zile, MessagesResult result) {
        // TreeMap lists the types alphabetically, so the summary line has a stable order.
        Map<String, Integer> byType = new TreeMap<>();
        for (SpvMessageItem m : result.messages()) {
            byType.merge(m.type() == null ? "(fără tip)" : m.type(), 1, Integer::sum);
        }
        StringBuilder s = new StringBuilder(
                "SPV: " + result.messages().size() + " mesaj(e) în ultimele " + zile + " zile");
        if (!byType.isEmpty()) {
            s.append(" — ");
            byType.forEach((type, count) -> s.append(type).append(": ").append(count).append(", "));
            // This drops the trailing ", " left by the last entry.
            s.setLength(s.length() - 2);
        }
        if (result.rightsCui() != null) {
            s.append("; drepturi pe: ").append(result.rightsCui());
        }
        Log.info(s.toString());
    }

    /** Saves the last raw {@code /listaMesaje} answer in the agent's home directory. */
    private static void saveRawResponse(String body) {
        Path file = Config.homeDir().resolve("spv-listaMesaje-ultimul.json");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, body == null ? "" : body, StandardCharsets.UTF_8);
            Log.info("SPV: răspunsul complet ANAF salvat în " + file);
        } catch (Exception e) {
            Log.info("SPV: nu am putut salva răspunsul ANAF: " + e.getMessage());
        }
    }

    /** {@code GET /listaMesaje} for the given days and optional CIF, parsed into a result. */
    private MessagesResult doListMessages(int zile, String cif) throws Exception {
        String url = config.spvBaseUrl + "/listaMesaje?zile=" + zile
                + ((cif == null || cif.isBlank()) ? "" : ("&cif=" + URLEncoder.encode(cif, StandardCharsets.UTF_8)));
        MtlsHttpClients.Response resp = httpClient.get(url, 90);
        // Keep the raw body on disk (overwritten by every fetch).
        saveRawResponse(resp.body());
        try {
            MessagesResult result = SpvResponseParser.parseListaMesaje(resp.body());
            logSummary(zile, result);
            return result;
        } catch (IllegalStateException e) {
            // Add the HTTP status and the final address to the parser's error.
            String hint = resp.finalUri().getPath().contains("hangup")
                    ? " (ANAF a închis sesiunea — certificatul nu a fost acceptat pentru SPV)" : "";
            throw new IllegalStateException("ANAF a răspuns HTTP " + resp.status()
                    + " la " + resp.finalUri().getHost() + resp.finalUri().getPath() + hint + " — " + e.getMessage(), e);
        }
    }
}
