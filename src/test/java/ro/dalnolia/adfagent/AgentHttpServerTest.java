/*
 * Starts a real AgentHttpServer on a fixed loopback port, with a fresh pairing key file and
 * sessions that never logged in. It then checks each refusal status the HTTP API gives. The server
 * is stopped in a finally block, so the port is freed even when an assertion fails.
 */
package ro.dalnolia.adfagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The refusals of the API, on a server whose sessions never logged in. */
class AgentHttpServerTest {

    @Test
    void refusalsAnswer400_401_403_405_409_502(@TempDir Path dir) throws Exception {
        Config config = Config.forTest(18766, dir.resolve("pairing.key").toString());
        PairingSecret secret = new PairingSecret(config.pairingKeyPath);
        // No token module path is given, and no step here logs in, so both sessions stay without a
        // login.
        TokenKeyStoreHolder keyStores = new TokenKeyStoreHolder(null);
        AgentHttpServer server = new AgentHttpServer(config, secret,
                new SpvSession(config, keyStores), new ForexeSession(config, keyStores));
        server.start();
        try {
            String base = "http://127.0.0.1:18766";
            String key = secret.value();
            // /status answers without a key, and with no SPV login its cif field is null.
            assertTrue(TestAgent.call("GET", base + "/status").body().contains("\"cif\":null"));
            assertEquals(401, TestAgent.call("GET", base + "/messages").statusCode());
            // A key with one extra character is still refused, so the key has to match as a whole.
            assertEquals(401, TestAgent.call("GET", base + "/pair", "X-Agent-Secret", key + "x").statusCode());
            // The right key does not help when the Origin is not allowed; this refusal is 403, not
            // 401.
            assertEquals(403, TestAgent.call("GET", base + "/pair",
                    "X-Agent-Secret", key, "Origin", "https://alt-site.test").statusCode());
            assertEquals(405, TestAgent.call("GET", base + "/sync/done", "X-Agent-Secret", key).statusCode());
            assertEquals(405, TestAgent.call("GET", base + "/unpair", "X-Agent-Secret", key).statusCode());
            // An empty id is 400, and so is a category that is not a number on the forexe
            // download.
            assertEquals(400, TestAgent.call("GET", base + "/download?id=", "X-Agent-Secret", key).statusCode());
            assertEquals(400, TestAgent.call("GET", base + "/forexe/download?id=1&fileName=a.pdf&category=x",
                    "X-Agent-Secret", key).statusCode());
            // A well-formed download with no login gives 409 with needsLogin, so the caller knows
            // to log in first.
            HttpResponse<String> notLoggedIn = TestAgent.call("GET", base + "/download?id=1", "X-Agent-Secret", key);
            assertEquals(409, notLoggedIn.statusCode());
            assertTrue(notLoggedIn.body().contains("\"needsLogin\":true"));
            assertEquals(409, TestAgent.call("GET", base + "/forexe/download?id=1&fileName=a.pdf&category=1",
                    "X-Agent-Secret", key).statusCode());
            // The listing calls of both services answer 502 here rather than 409.
            assertEquals(502, TestAgent.call("GET", base + "/messages?zile=30", "X-Agent-Secret", key).statusCode());
            assertEquals(502, TestAgent.call("GET", base + "/forexe/documents", "X-Agent-Secret", key).statusCode());
        } finally {
            server.stop();
        }
    }
}
