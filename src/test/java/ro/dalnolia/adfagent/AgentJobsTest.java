/*
 * Runs each agent job against one agent process, started by TestAgent the way Main starts it. The
 * agent is started and logged in once before all tests. After that every test shares the running
 * agent, its captured console and its home folder, so state left by earlier calls is visible to
 * later ones. Bodies are read with the agent's own Json parser as maps and lists.
 */
package ro.dalnolia.adfagent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One test for each job of the agent (J1–J15, J17), against the agent as Main starts it. */
class AgentJobsTest {

    /**
     * Runs once for the class, and the tests below depend on this SPV login; for example j04
     * expects sessionActive true and cif 12345678.
     */
    @BeforeAll
    static void startAndLogIn() throws Exception {
        TestAgent.start();
        assertEquals(200, TestAgent.login().statusCode());
    }

    /**
     * Casts the parsed body to a map, so a body that is not a JSON object fails with an exception
     * rather than an assertion message.
     */
    private static Map<?, ?> json(HttpResponse<String> response) throws Exception {
        return (Map<?, ?>) Json.parse(response.body());
    }

    /**
     * Asserts 200 first, with the body as the failure message. It then maps each element of the
     * named list to its id, keeping the order so tests can compare orderings.
     */
    private static List<?> ids(HttpResponse<String> response, String list) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        return ((List<?>) json(response).get(list)).stream().map(m -> (Object) ((Map<?, ?>) m).get("id")).toList();
    }

    /**
     * Returns everything the agent printed so far, decoded as UTF-8 so the Romanian diacritics in
     * the expected lines compare equal.
     */
    private static String console() {
        return TestAgent.CONSOLE.toString(StandardCharsets.UTF_8);
    }

    @Test
    void j01_headlessAgentServesOnTheConfiguredPortUntilKilled() throws Exception {
        assertEquals(200, TestAgent.call("GET", "/status").statusCode());
        // The agent process is still alive after answering, and the console says it runs without a
        // display.
        assertTrue(TestAgent.main.isAlive());
        assertTrue(console().contains("Fără afișaj disponibil — se rulează doar în consolă."));
    }

    @Test
    void j02_settingsOfThePreviousVersionAreTakenOver() throws Exception {
        // The key in use is the one from the older settings, and a copy of it now exists under
        // .adfagent.
        assertEquals(TestAgent.LEGACY_KEY, TestAgent.key());
        assertTrue(Files.exists(TestAgent.HOME.resolve(".adfagent/pairing.key")));
        assertTrue(console().contains("Setările versiunii anterioare a agentului au fost preluate"));
    }

    @Test
    void j03_pairAcceptsOnlyTheKeptKey() throws Exception {
        // The kept key gets exactly {paired: true} and any other key gets 401. A new PairingSecret
        // on the configured path reads the same key, so the file on disk is what the server checks
        // against.
        assertEquals(Map.of("paired", true), json(TestAgent.keyed("GET", "/pair")));
        assertEquals(401, TestAgent.call("GET", "/pair", "X-Agent-Secret", "alta-cheie").statusCode());
        assertEquals(TestAgent.key(), new PairingSecret(Config.fromEnv().pairingKeyPath).value());
    }

    @Test
    void j04_statusNeedsNoKey() throws Exception {
        // No key header is sent, and the session values reflect the login made in startAndLogIn.
        Map<?, ?> status = json(TestAgent.call("GET", "/status"));
        assertEquals(true, status.get("running"));
        assertEquals("1.0.0", status.get("version"));
        assertEquals(true, status.get("sessionActive"));
        assertEquals("12345678", status.get("cif"));
        assertTrue(status.containsKey("forexeSessionActive"));
    }

    @Test
    void j05_originGateAndCors() throws Exception {
        // A preflight from a subdomain origin is answered 204, with that same origin echoed back
        // rather than a wildcard.
        HttpResponse<String> preflight = TestAgent.call("OPTIONS", "/messages", "Origin", "https://x.adf.test");
        assertEquals(204, preflight.statusCode());
        assertEquals("https://x.adf.test", preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
        HttpResponse<String> allowed = TestAgent.call("GET", "/status", "Origin", "https://arhiva.test");
        assertEquals("https://arhiva.test", allowed.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
        // An origin outside the allowed ones is refused even on /status, which otherwise needs no
        // key.
        assertEquals(403, TestAgent.call("GET", "/status", "Origin", "https://alt-site.test").statusCode());
    }

    @Test
    void j06_theModuleUsedIsRemembered() {
        // The module path used at login has been saved in the agent's PKCS#11 config file and is
        // read back from it.
        assertEquals("/usr/lib/softhsm/libsofthsm2.so", Pkcs11Locator.libraryOf(Pkcs11Locator.savedConfigPath()));
    }

    @Test
    void j07_certificateChosenOnTheConsoleIsShownWithItsExpiryWarning() {
        assertTrue(console().contains("  [0] Ion Popescu · Firma Test SRL (VATRO-12345678) — Emis de ADF Test CA"));
        assertTrue(console().contains("  [1] Maria Ionescu · Alta Firma SRL (VATRO-87654321)"));
        assertTrue(console().contains("Enter USB token PIN: "));
        // Without a certificate argument, the line describes the certificate the running agent
        // logged in with; that is Maria Ionescu's, near expiry, so the level is WARNING.
        AgentStatus.Line line = AgentStatus.certificateLine(new Date());
        assertEquals(AgentStatus.Level.WARNING, line.level());
        assertTrue(line.text().startsWith("Maria Ionescu · Alta Firma SRL (VATRO-87654321) — expiră la "));
    }

    @Test
    void j08_spvLoginWithTheChosenCertificateGivesTheCif() throws Exception {
        // A second login returns the same body. The stub's log line for the zile=60 listing ends
        // with the client certificate subject, which shows the chosen certificate was sent.
        assertEquals(Map.of("cif", "12345678", "sessionActive", true), json(TestAgent.login()));
        assertTrue(Files.readString(Path.of("target/anaf-stub.log")).lines().anyMatch(
                line -> line.startsWith("/spv/listaMesaje?zile=60 <- ") && line.endsWith(",CN=Maria Ionescu")));
    }

    @Test
    void j09_messagesOfTheAskedDaysAndCif() throws Exception {
        // 30 days gives the three newest messages and 90 days gives all six. The console summary
        // then counts the 90-day messages per type.
        assertEquals(List.of("4001", "4002", "4003"), ids(TestAgent.keyed("GET", "/messages?zile=30"), "messages"));
        assertEquals(6, ids(TestAgent.keyed("GET", "/messages?zile=90"), "messages").size());
        assertTrue(console().contains(
                "SPV: 6 mesaj(e) în ultimele 90 zile — ERORI FACTURA: 1, FACTURA PRIMITA: 3, FACTURA TRIMISA: 2"));
        // With cif, only that company's messages are listed. The saved last listing holds this
        // answer: 4005 is in it, and 4001 of the other company is not.
        assertEquals(List.of("4003", "4005"), ids(TestAgent.keyed("GET", "/messages?zile=90&cif=87654321"), "messages"));
        String raw = Files.readString(TestAgent.HOME.resolve(".adf-agent/spv-listaMesaje-ultimul.json"));
        assertTrue(raw.contains("\"id\":\"4005\"") && !raw.contains("\"id\":\"4001\""));
    }

    @Test
    void j10_spvDownloadGivesTheFileOrAnafsError() throws Exception {
        // The bytes equal the file the stub serves, and the attachment name in Content-Disposition
        // is built from the id.
        HttpResponse<byte[]> file = TestAgent.download("/download?id=4005");
        assertEquals(200, file.statusCode());
        assertArrayEquals(Files.readAllBytes(TestAgent.FILES.resolve("spv-4005.zip")), file.body());
        assertEquals("attachment; filename=\"spv-4005.zip\"", file.headers().firstValue("Content-Disposition").orElse(""));
        // For an unknown id, ANAF's own error text is passed through in the 502 body.
        HttpResponse<String> unknown = TestAgent.keyed("GET", "/download?id=999");
        assertEquals(502, unknown.statusCode());
        assertTrue(unknown.body().contains("Nu exista niciun mesaj cu id=999"), unknown.body());
    }

    @Test
    void j11_forexeLogin() throws Exception {
        // The Forexebug login reports the same CIF, and status then shows forexeSessionActive
        // true.
        assertEquals(Map.of("cif", "12345678", "sessionActive", true), json(TestAgent.keyed("GET", "/forexe/login")));
        assertEquals(true, json(TestAgent.call("GET", "/status")).get("forexeSessionActive"));
    }

    @Test
    void j12_forexeDocumentsOfEveryPageNewestFirst() throws Exception {
        // Logs in again so this test does not depend on j11 having run first.
        TestAgent.keyed("GET", "/forexe/login");
        // Documents from all pages are merged and ordered newest first; category=2 keeps only that
        // category's two.
        assertEquals(List.of("9005", "9001", "9004", "9002", "9006", "9003"),
                ids(TestAgent.keyed("GET", "/forexe/documents"), "documents"));
        assertEquals(List.of("9005", "9006"), ids(TestAgent.keyed("GET", "/forexe/documents?category=2"), "documents"));
    }

    @Test
    void j13_forexeDownloadWithProgress() throws Exception {
        TestAgent.keyed("GET", "/forexe/login");
        // n and of are progress numbers that end up in the sync line, here 2 of 6.
        HttpResponse<byte[]> file = TestAgent.download(
                "/forexe/download?id=9002&fileName=rectificare-9002.pdf&category=1&n=2&of=6");
        assertEquals(200, file.statusCode());
        assertArrayEquals(Files.readAllBytes(TestAgent.FILES.resolve("rectificare-9002.pdf")), file.body());
        assertEquals("Se descarcă documentele: 2 / 6", AgentStatus.syncLine().text());
        // The same id asked with a file name other than its own gives 502.
        assertEquals(502, TestAgent.keyed("GET", "/forexe/download?id=9002&fileName=alt.pdf&category=1").statusCode());
    }

    @Test
    void j14_syncReportBecomesTheSyncLine() throws Exception {
        // The query's status and counts become the sync line: PARTIAL reads parțială, and the
        // failed count appears because it is not zero.
        assertEquals(Map.of("recorded", true),
                json(TestAgent.keyed("POST", "/sync/done?status=PARTIAL&new=2&archived=5&failed=1")));
        assertTrue(AgentStatus.syncLine().text().endsWith(" — parțială · 2 documente noi, 5 arhivate, 1 eșuate"));
    }

    @Test
    void j15_unpairShowsNeasociatUntilTheNextKeyedCall() throws Exception {
        // Unpairing only changes the shown state; the next keyed call, /pair here, makes the line
        // read paired again with the same key.
        assertEquals(Map.of("unpaired", true), json(TestAgent.keyed("POST", "/unpair")));
        assertTrue(AgentStatus.connectionLine(new Date()).text().startsWith("Neasociat"));
        TestAgent.keyed("GET", "/pair");
        assertTrue(AgentStatus.connectionLine(new Date()).text().startsWith("Asociat cu Arhiva de Facturi"));
    }

    @Test
    void j17_autostartEntryIsWrittenOnceThenTheUsersChoiceKept() throws Exception {
        // The JVM reads os.name for processes once, at the first one (the stand-in server here).
        Path store = Path.of(System.getenv("REG_STUB_FILE"));
        // os.name and the jpackage app path are set so WindowsAutostart acts as an installed
        // Windows app; both are restored in finally.
        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 11");
        System.setProperty("jpackage.app-path", "C:\\Program Files\\ADFAgent\\ADFAgent.exe");
        try {
            // The first sync writes the Run entry with the --tray argument and leaves the
            // autostart.decided marker. After the user turns autostart off, a later sync does not
            // write the entry back.
            WindowsAutostart.syncAtStartup();
            assertTrue(Files.readString(store).contains(
                    "\tADFAgent\t\"C:\\Program Files\\ADFAgent\\ADFAgent.exe\" --tray"));
            assertTrue(Files.exists(Config.homeDir().resolve("autostart.decided")));
            WindowsAutostart.setEnabled(false);
            WindowsAutostart.syncAtStartup();
            assertFalse(Files.readString(store).contains("ADFAgent"));
        } finally {
            System.setProperty("os.name", osName);
            System.clearProperty("jpackage.app-path");
        }
    }
}
