/*
 * Builds HTTPS clients that present the token's certificate and runs GET requests through them.
 * build turns the token key store into an SSL socket factory with the token's alias forced and the
 * JVM's default trust anchors. Each Client keeps that factory and an in-memory cookie jar for its
 * whole life. get drives a redirect loop in which every hop goes through fetchOnce, which opens a
 * fresh connection, sends stored cookies, records new ones, reads the whole body and disconnects;
 * callers get the last hop's Response together with its URI.
 */
package ro.dalnolia.adfagent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Builds mutual-TLS {@link HttpsURLConnection} clients from the agent's token
 * {@link KeyStore}, for services that authenticate with the client certificate.
 * One connection is opened and closed per request.
 */
final class MtlsHttpClients {

    /**
     * Hops run from 0 to this value inclusive, so 20 redirects are followed and a 21st ends in the
     * IOException after the loop.
     */
    private static final int MAX_REDIRECTS = 20;

    private MtlsHttpClients() {}

    record Response(int status, byte[] bytes, String contentType, URI finalUri) {
        String body() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** A mutual-TLS client with its own cookie jar. */
    static final class Client {
        private final SSLSocketFactory socketFactory;
        /**
         * A null store selects the default in-memory store, so cookies last only as long as this
         * Client; ACCEPT_ALL keeps every cookie the server sets, redirect hops included.
         */
        private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        private final String label;

        private Client(SSLSocketFactory socketFactory, String label) {
            this.socketFactory = socketFactory;
            this.label = label;
        }

        /**
         * GETs a URL, following redirects itself so every hop carries the same
         * headers and cookies and is logged.
         */
        Response get(String url, int readTimeoutSeconds) throws IOException {
            URI uri = URI.create(url);
            for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
                HopResult hopResult;
                try {
                    hopResult = fetchOnce(uri, readTimeoutSeconds);
                } catch (IOException first) {
                    // Retry once on a new connection; if this attempt fails too, the
                    // exception propagates to the caller.
                    Log.info(label + ": conexiune întreruptă la " + describe(uri)
                            + " (" + first.getMessage() + ") — se reîncearcă pe o conexiune nouă");
                    hopResult = fetchOnce(uri, readTimeoutSeconds);
                }
                Response res = new Response(hopResult.status, hopResult.body, hopResult.contentType, uri);
                Log.info(label + ": " + describe(uri) + " → HTTP " + res.status);
                // Only a 3xx status that carries a Location header is followed; a 3xx without one,
                // or any 2xx, 4xx or 5xx, is returned as is, so callers see error statuses rather
                // than exceptions.
                if (hopResult.location == null || res.status < 300 || res.status >= 400) {
                    return res;
                }
                // Location may be relative; resolve against the URL that produced it.
                uri = uri.resolve(hopResult.location);
            }
            throw new IOException("Prea multe redirecționări (peste " + MAX_REDIRECTS + ")");
        }

        private record HopResult(int status, String location, String contentType, byte[] body) {}

        private HopResult fetchOnce(URI uri, int readTimeoutSeconds) throws IOException {
            HttpsURLConnection conn = (HttpsURLConnection) uri.toURL().openConnection();
            conn.setSSLSocketFactory(socketFactory);
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout(45_000);
            // The caller's timeout is in seconds, so 60 becomes 60000 ms; the connect timeout is a
            // fixed 45 seconds.
            conn.setReadTimeout(readTimeoutSeconds * 1000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json, text/html;q=0.9, */*;q=0.8");
            // Send the cookies stored for this URI.
            for (Map.Entry<String, List<String>> e : cookies.get(uri, Map.of()).entrySet()) {
                if (!e.getValue().isEmpty()) {
                    conn.setRequestProperty(e.getKey(), String.join("; ", e.getValue()));
                }
            }

            try {
                int status = conn.getResponseCode();
                // Cookies are stored before the body is read, so a Set-Cookie on a redirect or
                // error response reaches the next hop.
                cookies.put(uri, conn.getHeaderFields());
                String location = conn.getHeaderField("Location");
                // From status 400 up, the body comes from the error stream, which may be null;
                // readAll then returns an empty array instead of failing.
                InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                byte[] bytes = readAll(stream);
                return new HopResult(status, location, conn.getContentType(), bytes);
            } finally {
                conn.disconnect();
            }
        }

        /**
         * Only host and raw path are used, so query strings such as document ids or file names
         * stay out of the log.
         */
        private static String describe(URI uri) {
            return uri.getHost() + uri.getRawPath();
        }

        private static byte[] readAll(InputStream in) throws IOException {
            if (in == null) return new byte[0];
            try (InputStream s = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                s.transferTo(out);
                return out.toByteArray();
            }
        }
    }

    /**
     * The label prefixes every log line this client writes.
     */
    static Client build(TokenKeyStore tokenKs, String label) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(tokenKs.keyStore, tokenKs.pin);
        KeyManager[] kms = kmf.getKeyManagers();
        // Force the token's selected alias as the client certificate.
        for (int i = 0; i < kms.length; i++) {
            if (kms[i] instanceof X509ExtendedKeyManager xkm) {
                kms[i] = new AliasForcingKeyManager(xkm, tokenKs.alias);
            }
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the trust manager check the server against the JVM's default CA
        // certificates.
        tmf.init((KeyStore) null);
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(kms, tmf.getTrustManagers(), null);
        return new Client(ssl.getSocketFactory(), label);
    }
}
