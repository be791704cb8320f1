package ro.dalnolia.adfagent;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Talks to the Forexebug SNM application over mutual TLS, authenticating with the
 * certificate on the USB token.
 *
 * <p>Each category is listed page by page through {@code loadAll.do}, and a file is
 * fetched by its numeric document id, file name and category.
 */
final class ForexeSession implements ForexeBackend {

    /** Hard cap on pagination so a server that never signals "last page" cannot loop forever. */
    private static final int MAX_PAGES = 200;

    private final Config config;
    private final TokenKeyStoreHolder keyStoreHolder;
    private MtlsHttpClients.Client httpClient;
    /**
     * Written without the lock so isSessionActive can read it while login or a listing holds the
     * monitor. It becomes true only after a probe succeeds and is never reset here.
     */
    private volatile boolean sessionActive = false;

    ForexeSession(Config config, TokenKeyStoreHolder keyStoreHolder) {
        this.config = config;
        this.keyStoreHolder = keyStoreHolder;
    }

    /**
     * Builds the mutual-TLS client and proves the certificate is accepted by loading
     * one document of the first configured category.
     */
    @Override
    public synchronized ForexeLoginResult login() throws Exception {
        // Each login builds a fresh client, and with it an empty cookie jar, so cookies from an
        // earlier session are dropped.
        httpClient = MtlsHttpClients.build(keyStoreHolder.get(), "Forexebug");
        // One cheap request validates the certificate/token chain up front.
        ForexeDocumentsResult probe = fetchPage(config.forexeCategories.get(0), 1, 0, 1);
        // Only reached if the probe succeeded. A failed probe leaves the new client in httpClient
        // but does not change sessionActive.
        sessionActive = true;
        return new ForexeLoginResult(true, probe.primaryCif());
    }

    @Override
    public boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * Lists every document across the given categories. A category that fails is
     * logged and skipped rather than failing the whole listing.
     */
    @Override
    public synchronized ForexeDocumentsResult listDocuments(List<Integer> categories) throws Exception {
        // The client exists only after login() has run, even if that login's probe failed.
        if (httpClient == null) throw new IllegalStateException("Not logged in yet — call /forexe/login first");

        List<ForexeDocument> all = new ArrayList<>();
        String cif = null;
        Exception firstError = null;
        int failures = 0;
        for (int category : categories) {
            try {
                List<ForexeDocument> docs = listCategory(category);
                Log.info("Forexebug: categoria " + category + " — " + docs.size() + " document(e)");
                all.addAll(docs);
                // The CIF comes from the first document of the first category that returned any
                // documents.
                if (cif == null && !docs.isEmpty()) cif = docs.get(0).cif();
            } catch (Exception e) {
                Log.info("Forexebug: categoria " + category + " EȘUATĂ — " + e.getMessage());
                if (firstError == null) firstError = e;
                failures++;
            }
        }
        // Only if *every* category failed is that an error.
        if (failures == categories.size() && firstError != null) {
            throw firstError;
        }
        // Newest first.
        all.sort(Comparator.comparing(d -> createdAt(d.createdAtIso()), Comparator.nullsLast(Comparator.reverseOrder())));
        // The total is the merged count across categories, not any server-reported figure.
        return new ForexeDocumentsResult(all, cif, all.size());
    }

    @Override
    public synchronized DownloadedFile download(String documentId, String fileName, int category) throws Exception {
        if (httpClient == null) throw new IllegalStateException("Not logged in yet — call /forexe/login first");

        // The id is used to build a URL, so refuse anything that is not a plain numeric id.
        if (!documentId.matches("[0-9]+")) {
            throw new IllegalArgumentException("ID de document invalid: " + documentId);
        }
        if (fileName == null || fileName.isBlank()) {
            throw new IllegalArgumentException("Lipsește numele fișierului");
        }

        // Mark the message as read before fetching its file.
        httpClient.get(config.forexeBaseUrl + "/ForexeSNM/messages/requestReadMessage.do?id=" + documentId, 30);

        String url = config.forexeBaseUrl + "/ForexeSNM/messages/downloadFile.do"
                + "?id=" + documentId
                + "&fileName=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8)
                + "&nomCategoryCode=" + category;
        // Files get a 120 s read timeout, twice the 60 s used for listing pages.
        MtlsHttpClients.Response res = httpClient.get(url, 120);

        // A non-200 status or an HTML/JSON body where a file was expected is a failure,
        // rather than something to save under the document's name.
        String contentType = res.contentType() == null ? "" : res.contentType().toLowerCase();
        // The content type is lower-cased first, so "Text/HTML" is caught as well.
        boolean notAFile = res.status() != 200 || contentType.contains("text/html") || contentType.contains("json");
        if (notAFile) {
            String snippet = res.body();
            throw new IllegalStateException("Forexebug nu a returnat fișierul (HTTP " + res.status()
                    + " la " + res.finalUri().getPath() + "): "
                    + (snippet.length() > 200 ? snippet.substring(0, 200) + "…" : snippet));
        }
        // The server's content type is passed through as-is and may be null.
        return new DownloadedFile(res.bytes(), res.contentType(), fileName);
    }

    // --------------- listing ---------------

    private List<ForexeDocument> listCategory(int category) throws Exception {
        List<ForexeDocument> out = new ArrayList<>();
        // A configured limit of 0 or less becomes 1, so pagination still advances.
        int limit = Math.max(1, config.forexeListLimit);
        for (int page = 1; page <= MAX_PAGES; page++) {
            // start is the number of documents gathered so far. For example, page 3 with limit 50
            // after 100 documents sends start=100.
            ForexeDocumentsResult result = fetchPage(category, page, out.size(), limit);
            out.addAll(result.documents());
            // Without an end signal the loop stops after MAX_PAGES, so at most 200 × limit
            // documents are collected per category.
            if (isLastPage(result, out.size(), limit)) break;
        }
        return out;
    }

    private boolean isLastPage(ForexeDocumentsResult result, int accumulated, int limit) {
        if (result.documents().isEmpty()) return true;
        // A negative total means the server reported no count.
        if (result.total() >= 0) return accumulated >= result.total();
        // No count reported: a short page is the only end-of-list signal left.
        return result.documents().size() < limit;
    }

    private ForexeDocumentsResult fetchPage(int category, int page, int start, int limit) throws Exception {
        String url = config.forexeBaseUrl + "/ForexeSNM/messages/loadAll.do"
                + "?nomCategoryCode=" + category
                + "&page=" + page
                + "&start=" + start
                + "&limit=" + limit;
        MtlsHttpClients.Response res = httpClient.get(url, 60);
        return ForexeResponseParser.parseLoadAll(res.body());
    }

    // --------------- parsing ---------------

    private static OffsetDateTime createdAt(String iso) {
        // Throws DateTimeParseException for text that is not in ISO offset form.
        return iso == null ? null : OffsetDateTime.parse(iso);
    }
}
