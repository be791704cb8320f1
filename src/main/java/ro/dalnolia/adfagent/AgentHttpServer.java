package ro.dalnolia.adfagent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The localhost bridge API used by the Arhiva de Facturi web app.
 *
 * <p>Bound to {@code 127.0.0.1} only: nothing off the machine can reach it. Requests
 * from a foreign origin are refused, and every API call must carry the pairing secret.
 */
final class AgentHttpServer {

    private final Config config;
    private final PairingSecret secret;
    private final SpvBackend backend;
    private final ForexeBackend forexeBackend;
    /**
     * Null until start() runs; stop() checks for that, so calling it before start does nothing.
     */
    private HttpServer server;

    AgentHttpServer(Config config, PairingSecret secret, SpvBackend backend, ForexeBackend forexeBackend) {
        this.config = config;
        this.secret = secret;
        this.backend = backend;
        this.forexeBackend = forexeBackend;
    }

    void start() throws IOException {
        // Binding to the loopback literal keeps the socket off external interfaces; a backlog of 0
        // lets HttpServer use the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", config.port), 0);
        // /status is the only context built with authRequired false, so it answers without the
        // secret but still passes the OPTIONS and origin checks.
        server.createContext("/status", route(false, this::handleStatus));
        server.createContext("/pair", route(true, this::handlePair));
        server.createContext("/login", route(true, this::handleLogin));
        server.createContext("/messages", route(true, this::handleMessages));
        server.createContext("/download", route(true, this::handleDownload));
        server.createContext("/forexe/login", route(true, this::handleForexeLogin));
        server.createContext("/forexe/documents", route(true, this::handleForexeDocuments));
        server.createContext("/forexe/download", route(true, this::handleForexeDownload));
        server.createContext("/sync/done", route(true, this::handleSyncDone));
        server.createContext("/unpair", route(true, this::handleUnpair));
        // Up to eight requests run at once, so the backends and AgentStatus can be called from
        // several threads; daemon threads do not keep the JVM alive on their own.
        server.setExecutor(Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "agent-http");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    void stop() {
        if (server != null) {
            // A delay of 0 stops the server at once without waiting for exchanges still in
            // progress.
            server.stop(0);
        }
    }

    /** Common gate: OPTIONS preflight, origin check, and (for API routes) the secret. */
    private HttpHandler route(boolean authRequired, HttpHandler handler) {
        // The checks run in a fixed order: preflight, then origin, then secret, then contact
        // recording, then the handler, so no rejected request reaches a handler or touches
        // AgentStatus.
        return exchange -> {
            // Preflights are answered before the origin and secret checks because browsers send
            // them without custom headers; a disallowed origin still gets 204 but without CORS
            // headers, so the browser blocks the real request.
            if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
                sendPreflight(exchange);
                return;
            }
            if (!originAllowed(exchange)) {
                sendJson(exchange, 403, Map.of("error", "origin not allowed"));
                return;
            }
            // Checked after the origin test, so a request from a foreign origin gets 403 even when
            // it carries a valid secret.
            if (authRequired && !secret.matches(exchange.getRequestHeaders().getFirst("X-Agent-Secret"))) {
                sendJson(exchange, 401, Map.of("error", "invalid pairing secret"));
                return;
            }
            // A call to /unpair must not mark the page as contacted again.
            if (authRequired && !exchange.getRequestURI().getPath().equals("/unpair")) {
                // The Origin header may be absent here; pageContact then keeps the previously
                // stored origin.
                AgentStatus.pageContact(exchange.getRequestHeaders().getFirst("Origin"));
            }
            handler.handle(exchange);
        };
    }

    private boolean originAllowed(HttpExchange exchange) {
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        // Requests without an Origin header pass this check; the secret still guards every API
        // route.
        return origin == null || config.originAllowed(origin);
    }

    // --- Endpoints ---------------------------------------------------------

    /** Public health probe: lets a page distinguish "agent not running" from other errors. */
    private void handleStatus(HttpExchange exchange) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("running", true);
        body.put("version", AgentStatus.VERSION);
        // These session fields are returned without the secret, because /status is not
        // authenticated.
        body.put("sessionActive", backend.isSessionActive());
        body.put("cif", backend.activeCif());
        body.put("forexeSessionActive", forexeBackend.isSessionActive());
        sendJson(exchange, 200, body);
    }

    /** Pairing probe: succeeding means the secret authenticated us. */
    private void handlePair(HttpExchange exchange) throws IOException {
        // The body never varies; reaching this handler at all means route() accepted the secret.
        sendJson(exchange, 200, Map.of("paired", true));
    }

    private void handleLogin(HttpExchange exchange) throws IOException {
        Log.info("SPV: se autentifică...");
        try {
            // On success the cif is stored in AgentStatus so the checklist shows the session, and
            // it is also returned to the page.
            LoginResult result = backend.login();
            Log.info("SPV: autentificare reușită (cif=" + result.cif() + ")");
            AgentStatus.loggedIn("SPV", result.cif());
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("cif", result.cif());
            body.put("sessionActive", result.sessionActive());
            sendJson(exchange, 200, body);
        } catch (Exception e) {
            Log.info("SPV: autentificare EȘUATĂ — " + e.getMessage());
            // String.valueOf is needed because Map.of rejects null values and an exception message
            // can be null; such a message is sent as the text "null".
            sendJson(exchange, 502, Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    private void handleMessages(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            // A non-numeric zile value throws NumberFormatException, which the catch below turns
            // into a 502, not a 400.
            int days = query.containsKey("zile")
                    ? Integer.parseInt(query.get("zile")) : config.defaultZile;
            // May be null when the page sends no cif; it is passed to the backend unchanged.
            String cif = query.get("cif");
            MessagesResult result = backend.fetchMessages(days, cif);
            // LinkedHashMap keeps each message's keys in insertion order; field names are
            // converted to the snake_case the page reads, such as received_at.
            List<Map<String, Object>> messages = result.messages().stream()
                    .map(message -> {
                        Map<String, Object> json = new LinkedHashMap<>();
                        json.put("id", message.id());
                        json.put("cif", message.cif());
                        json.put("subject", message.subject());
                        json.put("type", message.type());
                        json.put("received_at", message.receivedAtIso());
                        return json;
                    })
                    .toList();
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("cif", result.primaryCif());
            body.put("messages", messages);
            sendJson(exchange, 200, body);
        } catch (Exception e) {
            Log.info("SPV: preluare mesaje EȘUATĂ — " + e.getMessage());
            sendJson(exchange, 502, Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    private void handleDownload(HttpExchange exchange) throws IOException {
        String id = parseQuery(exchange.getRequestURI().getRawQuery()).get("id");
        // Argument validation comes first (400), then the session check (409), so a bad request
        // never reaches the backend.
        if (id == null || id.isBlank()) {
            sendJson(exchange, 400, Map.of("error", "expected ?id=<message id>"));
            return;
        }
        if (!backend.isSessionActive()) {
            // needsLogin tells the page to call /login and retry, rather than treating this as a
            // failed download.
            sendJson(exchange, 409, Map.of("error", "not logged in", "needsLogin", true));
            return;
        }
        try {
            DownloadedFile file = backend.download(id);
            Log.info("SPV: descărcat " + file.fileName() + " (" + file.content().length + " octeți)");
            sendFile(exchange, file);
        } catch (Exception e) {
            Log.info("SPV: descărcare EȘUATĂ (id=" + id + ") — " + e.getMessage());
            sendJson(exchange, 502, Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    private void handleForexeDownload(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String id = query.get("id");
        String fileName = query.get("fileName");
        String category = query.get("category");
        // category must be all ASCII digits, so "12" passes while "-1", "" or "1a" are rejected; a
        // digit string too long for an int still throws in parseInt below and becomes a 502.
        if (id == null || id.isBlank() || fileName == null || fileName.isBlank()
                || category == null || !category.matches("[0-9]+")) {
            sendJson(exchange, 400, Map.of("error", "expected ?id=<id>&fileName=<name>&category=<code>"));
            return;
        }
        if (!forexeBackend.isSessionActive()) {
            sendJson(exchange, 409, Map.of("error", "not logged in", "needsLogin", true));
            return;
        }
        int n = intParam(query, "n");
        int of = intParam(query, "of");
        // Progress is shown only when n is positive and not above of: n=3, of=10 shows "3 / 10",
        // while n=0, or n=11 with of=10, changes nothing.
        if (n > 0 && of >= n) {
            AgentStatus.syncDownloading(n, of);
        }
        try {
            DownloadedFile file = forexeBackend.download(id, fileName, Integer.parseInt(category));
            Log.info("Forexebug: descărcat " + file.fileName() + " (" + file.content().length + " octeți)");
            sendFile(exchange, file);
        } catch (Exception e) {
            Log.info("Forexebug: descărcare EȘUATĂ (id=" + id + ") — " + e.getMessage());
            sendJson(exchange, 502, Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    /** Records the outcome of a sync run reported by the page. */
    private void handleSyncDone(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendJson(exchange, 405, Map.of("error", "POST only"));
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        // A missing status becomes "", which syncSummary reports as a success.
        String status = query.getOrDefault("status", "");
        // Only 1 to 16 uppercase ASCII letters are kept, so "PARTIAL" passes while "partial" or
        // "FAILED!" become "" and read as success; the counts go through intParam and are never
        // negative.
        AgentStatus.syncFinished(status.matches("[A-Z]{1,16}") ? status : "",
                intParam(query, "new"), intParam(query, "archived"), intParam(query, "failed"));
        sendJson(exchange, 200, Map.of("recorded", true));
    }

    private void handleUnpair(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendJson(exchange, 405, Map.of("error", "POST only"));
            return;
        }
        // route() skips pageContact for /unpair, so this clears the contact and both session cifs
        // without them being set again by the same call.
        AgentStatus.pairingRemoved();
        Log.info("Asocierea a fost ștearsă în Arhiva de Facturi.");
        sendJson(exchange, 200, Map.of("unpaired", true));
    }

    private static int intParam(Map<String, String> query, String key) {
        try {
            // A missing key parses "0"; negatives are clamped, so "-5" gives 0; text such as "abc"
            // or a value beyond the int range gives 0 through the catch.
            return Math.max(0, Integer.parseInt(query.getOrDefault(key, "0")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void sendFile(HttpExchange exchange, DownloadedFile file) throws IOException {
        // Falls back to application/octet-stream when the backend supplies no content type.
        exchange.getResponseHeaders().add("Content-Type",
                file.contentType() != null ? file.contentType() : "application/octet-stream");
        // Strip characters that would break the header.
        String safeName = file.fileName().replaceAll("[\"\\\\\r\n]", "_");
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + safeName + "\"");
        addCorsHeaders(exchange);
        // All headers must be added before this call. For an empty file the length is 0, which
        // HttpServer treats as chunked, and closing the stream without writing still ends the body
        // correctly.
        exchange.sendResponseHeaders(200, file.content().length);
        // Closing the response stream completes the exchange.
        try (OutputStream responseBody = exchange.getResponseBody()) {
            responseBody.write(file.content());
        }
    }

    private void handleForexeLogin(HttpExchange exchange) throws IOException {
        Log.info("Forexebug: se autentifică...");
        try {
            ForexeLoginResult result = forexeBackend.login();
            Log.info("Forexebug: autentificare reușită (cif=" + result.cif() + ")");
            AgentStatus.loggedIn("Forexebug", result.cif());
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("cif", result.cif());
            body.put("sessionActive", result.sessionActive());
            sendJson(exchange, 200, body);
        } catch (Exception e) {
            Log.info("Forexebug: autentificare EȘUATĂ — " + e.getMessage());
            sendJson(exchange, 502, Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    private void handleForexeDocuments(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            // An explicit category parameter overrides the configured default list.
            List<Integer> categories = query.containsKey("category")
                    ? Config.parseCategories(query.get("category"))
                    : config.forexeCategories;
            // Set before listing, so the status shows listing even if the call fails; only
            // syncFinished clears it.
            AgentStatus.syncListing();
            ForexeDocumentsResult result = forexeBackend.listDocuments(categories);
            List<Map<String, Object>> documents = result.documents().stream()
                    .map(document -> {
                        Map<String, Object> json = new LinkedHashMap<>();
                        json.put("id", document.id());
                        json.put("cif", document.cif());
                        json.put("file_name", document.fileName());
                        json.put("description", document.description());
                        json.put("category_code", document.categoryCode());
                        json.put("category_label", document.categoryLabel());
                        json.put("doc_type_code", document.docTypeCode());
                        json.put("doc_type_name", document.docTypeName());
                        json.put("created_at", document.createdAtIso());
                        json.put("valid_until", document.validUntilIso());
                        return json;
                    })
                    .toList();
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("cif", result.primaryCif());
            body.put("documents", documents);
            sendJson(exchange, 200, body);
        } catch (Exception e) {
            Log.info("Forexebug: listare documente EȘUATĂ — " + e.getMessage());
            sendJson(exchange, 502, Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    // --- HTTP plumbing -----------------------------------------------------

    private static Map<String, String> parseQuery(String rawQuery) {
        // Pairs without '=' are dropped and a repeated key keeps its last value, so "a=1&flag&a=2"
        // yields {a=2}; URLDecoder also turns '+' into a space and throws IllegalArgumentException
        // on a malformed % escape.
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isBlank()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int separator = pair.indexOf('=');
            if (separator >= 0) {
                params.put(
                        URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private void sendPreflight(HttpExchange exchange) throws IOException {
        addCorsHeaders(exchange);
        // A length of -1 sends no body; close() then ends the exchange, since there is no body
        // stream to close.
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    private void sendJson(HttpExchange exchange, int status, Map<?, ?> body) throws IOException {
        // The body is encoded before the headers are sent so its exact byte length can be used as
        // Content-Length.
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        addCorsHeaders(exchange);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream responseBody = exchange.getResponseBody()) {
            responseBody.write(bytes);
        }
    }

    /** CORS headers, only for origins we allow — never a wildcard, never credentials. */
    private void addCorsHeaders(HttpExchange exchange) {
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        // CORS headers are added only for an allowed origin, so responses to any other origin
        // cannot be read by page script.
        if (config.originAllowed(origin)) {
            exchange.getResponseHeaders().add("Access-Control-Allow-Origin", origin);
            // Vary: Origin is sent because the Allow-Origin value depends on the request's origin,
            // so caches must not reuse a response across origins.
            exchange.getResponseHeaders().add("Vary", "Origin");
            // Private Network Access opt-in, sent only when the browser asks for it.
            if (exchange.getRequestHeaders().containsKey("Access-Control-Request-Private-Network")) {
                exchange.getResponseHeaders().add("Access-Control-Allow-Private-Network", "true");
            }
            exchange.getResponseHeaders().add("Access-Control-Allow-Headers", "X-Agent-Secret, Content-Type");
            exchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            // Exposing Content-Disposition lets page script read the download's filename from
            // sendFile's response.
            exchange.getResponseHeaders().add("Access-Control-Expose-Headers", "Content-Disposition");
        }
    }
}
