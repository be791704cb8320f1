/*
 * Checks the status lines AgentStatus builds from a certificate, the last connection time, the
 * session states and the last sync report. The clock is passed in as a Date, so each boundary can
 * be hit to the second.
 */
package ro.dalnolia.adfagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AgentStatusTest {

    @Test
    void certificateLineIsExpiredUnder30DaysOrValid() throws Exception {
        X509Certificate cert;
        try (InputStream in = Files.newInputStream(TestAgent.TOKEN.resolve("client.pem"))) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // Boundaries traced from notAfter: one second past it is ERROR. Thirty days minus one
        // second before it is WARNING, with 29 days shown, so the count is rounded down. Exactly
        // thirty days before it is OK, and a null certificate is NEUTRAL.
        long end = cert.getNotAfter().getTime();
        AgentStatus.Line expired = AgentStatus.certificateLine(cert, new Date(end + 1000));
        assertEquals(AgentStatus.Level.ERROR, expired.level());
        assertTrue(expired.text().startsWith("Ion Popescu · Firma Test SRL (VATRO-12345678) — EXPIRAT la "));
        AgentStatus.Line soon = AgentStatus.certificateLine(cert, new Date(end - TimeUnit.DAYS.toMillis(30) + 1000));
        assertEquals(AgentStatus.Level.WARNING, soon.level());
        assertTrue(soon.text().endsWith("(în 29 zile). Reînnoiți-l din timp."));
        assertEquals(AgentStatus.Level.OK,
                AgentStatus.certificateLine(cert, new Date(end - TimeUnit.DAYS.toMillis(30))).level());
        assertEquals(AgentStatus.Level.NEUTRAL, AgentStatus.certificateLine(null, new Date()).level());
    }

    @Test
    void connectionAndSyncLines() {
        Date now = new Date();
        // With no last connection the line is NEUTRAL. Nine minutes ago with an empty Forexebug
        // value and a CIF gives OK, and an empty string still shows as authenticated while null
        // leaves that part out.
        assertEquals(AgentStatus.Level.NEUTRAL, AgentStatus.connectionLine(null, "1", "2", now).level());
        AgentStatus.Line fresh = AgentStatus.connectionLine(new Date(now.getTime() - 9 * 60_000), "", "123", now);
        assertEquals("Asociat cu Arhiva de Facturi · ultima conectare acum 9 min · Forexebug: autentificat"
                + " · SPV: autentificat (CIF 123)", fresh.text());
        assertEquals(AgentStatus.Level.OK, fresh.level());
        // 3000 minutes is 50 hours, shown as 2 zile, and a connection that old is NEUTRAL rather
        // than OK.
        AgentStatus.Line old = AgentStatus.connectionLine(new Date(now.getTime() - 3000 * 60_000), null, null, now);
        assertEquals("Asociat cu Arhiva de Facturi · ultima conectare acum 2 zile", old.text());
        assertEquals(AgentStatus.Level.NEUTRAL, old.level());
        // ago takes minutes: 150 is two and a half hours shown as 2 h, and a negative count reads
        // as now.
        assertEquals("acum 2 h", AgentStatus.ago(150));
        assertEquals("chiar acum", AgentStatus.ago(-5));

        // Only upper-case FAILED reads eșuată, and lower-case failed falls to reușită. A zero
        // failed count is left out of the summary.
        assertTrue(AgentStatus.syncSummary(now, "FAILED", 0, 1, 2).endsWith("eșuată · 0 documente noi, 1 arhivate, 2 eșuate"));
        assertTrue(AgentStatus.syncSummary(now, "failed", 3, 0, 0).endsWith("reușită · 3 documente noi, 0 arhivate"));
    }
}
