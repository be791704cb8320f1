package ro.dalnolia.adfagent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The agent of the tests: started once per test JVM the way Main starts it, with the settings of
 * the pom (a temporary user.home, the SoftHSM token of stubs/make-token.sh and the stand-in
 * server of stubs/AnafStub.java, which this class starts).
 */
final class TestAgent {

    static final Path HOME = Path.of(System.getProperty("user.home"));
    static final Path TOKEN = Path.of(System.getenv("ADF_AGENT_PKCS11_CONFIG")).getParent();
    static final Path FILES = Path.of("stubs/data/files");
    static final String LEGACY_KEY = "cheie-din-versiunea-veche";
    /** Everything the agent printed on the console. */
    static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    static Thread main;
    private static PipedOutputStream keyboard;
    private static boolean started;
    private static boolean loggedIn;

    private TestAgent() {}

    /** A fresh home holding only the settings of a previous version, the stand-in server, then Main. */
    static synchronized void start(String... args) throws Exception {
        if (started) {
            return;
        }
        started = true;
        if (Files.exists(HOME)) {
            try (Stream<Path> paths = Files.walk(HOME)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(HOME.resolve(".adfagent"));
        Files.writeString(HOME.resolve(".adfagent/pairing.key"), LEGACY_KEY + "\n");

        PipedInputStream in = new PipedInputStream(1 << 16);
        keyboard = new PipedOutputStream(in);
        System.setIn(in);
        PrintStream terminal = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                terminal.write(b);
                CONSOLE.write(b);
            }
        }, true, StandardCharsets.UTF_8));

        URI stub = URI.create(System.getenv("ADF_AGENT_SPV_BASE_URL"));
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/AnafStub.java", String.valueOf(stub.getPort()), TOKEN.toString(), "stubs/data")
                .redirectErrorStream(true).redirectOutput(Path.of("target/anaf-stub.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        awaitPort(stub.getPort());

        main = new Thread(() -> {
            try {
                Main.main(args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "agent-main");
        main.setDaemon(true);
        main.start();
        awaitPort(Integer.parseInt(System.getenv("ADF_AGENT_PORT")));
    }

    private static void awaitPort(int port) throws Exception {
        for (int i = 0; i < 600; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("nothing answers on port " + port);
    }

    static String key() throws IOException {
        return Files.readString(HOME.resolve(".adf-agent/pairing.key")).trim();
    }

    /** Types lines at the agent's console prompt. */
    static void type(String... lines) throws IOException {
        for (String line : lines) {
            keyboard.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        keyboard.flush();
    }

    /**
     * Logs in to SPV once: the first login asks on the console for the certificate (index 1,
     * the one that expires within 30 days) and the token's PIN.
     */
    static synchronized HttpResponse<String> login() throws Exception {
        if (!loggedIn) {
            type("1", "1234");
        }
        HttpResponse<String> response = keyed("GET", "/login");
        loggedIn = response.statusCode() == 200;
        return response;
    }

    /** A call with the pairing key. */
    static HttpResponse<String> keyed(String method, String path) throws Exception {
        return call(method, path, "X-Agent-Secret", key());
    }

    /** A call to the agent's path, or to a whole http: address. */
    static HttpResponse<String> call(String method, String path, String... headers) throws Exception {
        return HTTP.send(request(method, path, headers), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<byte[]> download(String path) throws Exception {
        return HTTP.send(request("GET", path, "X-Agent-Secret", key()), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static HttpRequest request(String method, String path, String... headers) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(
                path.startsWith("http:") ? path : "http://127.0.0.1:" + System.getenv("ADF_AGENT_PORT") + path))
                .method(method, HttpRequest.BodyPublishers.noBody());
        return (headers.length > 0 ? request.headers(headers) : request).build();
    }
}
