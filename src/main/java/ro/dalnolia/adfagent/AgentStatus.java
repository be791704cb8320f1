package ro.dalnolia.adfagent;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The agent's live status model — a key–value checklist readable at a glance.
 * Every change notifies the registered listeners.
 */
final class AgentStatus {

    static final String VERSION = "1.0.0";

    /** Warn about a certificate when fewer days than this remain until it expires. */
    static final long EXPIRY_WARNING_DAYS = 30;

    /** The browser was heard from within this many minutes counts as "connected now". */
    static final long CONTACT_FRESH_MINUTES = 10;

    /** Severity of a status line. */
    enum Level { OK, WARNING, ERROR, NEUTRAL }

    /** One row of the status checklist. */
    record Line(String text, Level level) { }

    /**
     * These fields are written from HTTP worker threads and read when the checklist is built,
     * hence volatile. Each field is visible on its own, but a group of writes such as
     * pairingRemoved is not atomic for readers.
     */
    private static volatile X509Certificate certificate;
    private static volatile Date lastContact;
    private static volatile boolean unpaired;

    /** Origin of the last page contact, used for the sync page URL. */
    private static volatile String lastOrigin;

    /** Session cif per vendor; null when not logged in, empty when the cif is unknown. */
    private static volatile String forexeCif;
    private static volatile String spvCif;

    /** Live line while a sync runs; null when idle. */
    private static volatile String syncActivity;
    private static volatile String lastSyncSummary;

    /**
     * Copy-on-write lets listeners be added while changed() iterates on another thread.
     */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private AgentStatus() { }

    static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    private static void changed() {
        // Listeners run on the calling thread, often an HTTP worker. A listener that throws stops
        // the ones after it and the exception reaches the caller.
        listeners.forEach(Runnable::run);
    }

    /** Called after a certificate is resolved. */
    static void certificateSelected(X509Certificate cert) {
        certificate = cert;
        changed();
    }

    /** Called by the HTTP server on every authenticated page call except unpairing. */
    static void pageContact(String origin) {
        lastContact = new Date();
        // Any authenticated contact cancels an earlier unpairing.
        unpaired = false;
        // A missing or blank origin keeps the previous one, so appSyncUrl keeps pointing at the
        // last real page.
        if (origin != null && !origin.isBlank()) {
            lastOrigin = origin;
        }
        changed();
    }

    /** The pairing was removed in the web app: forget the contact and the sessions. */
    static void pairingRemoved() {
        unpaired = true;
        lastContact = null;
        forexeCif = null;
        spvCif = null;
        changed();
    }

    /** Called by both backends after a successful login. */
    static void loggedIn(String service, String cif) {
        // Null is reserved for "not logged in". A login without a usable cif is stored as "".
        String normalized = cif != null && !cif.isBlank() ? cif : "";
        if ("SPV".equals(service)) {
            spvCif = normalized;
        } else {
            forexeCif = normalized;
        }
        changed();
    }

    static void syncListing() {
        syncActivity = "Se listează documentele din Forexebug…";
        changed();
    }

    static void syncDownloading(int n, int of) {
        syncActivity = "Se descarcă documentele: " + n + " / " + of;
        changed();
    }

    /** @param status FAILED / PARTIAL; anything else counts as success */
    static void syncFinished(String status, int fresh, int archived, int failed) {
        syncActivity = null;
        lastSyncSummary = syncSummary(new Date(), status, fresh, archived, failed);
        changed();
    }

    /** URL of the web app's sync page. */
    static String appSyncUrl() {
        // This fallback applies until a page has made contact.
        String base = lastOrigin != null ? lastOrigin : "https://invoice-archive.example";
        return base + "/forexebug/sync";
    }

    /** The certificate checklist line. */
    static Line certificateLine(Date now) {
        return certificateLine(certificate, now);
    }

    static Line certificateLine(X509Certificate certificate, Date now) {
        if (certificate == null) {
            return new Line("se alege la prima autentificare", Level.NEUTRAL);
        }
        String who = CertificateDescriptions.owner(certificate);
        // A new SimpleDateFormat is created on each call because instances are not thread-safe. It
        // formats in the default time zone.
        String until = new SimpleDateFormat("dd.MM.yyyy").format(certificate.getNotAfter());
        // Days are truncated, so 29.9 days left counts as 29.
        long daysLeft = TimeUnit.MILLISECONDS.toDays(
                certificate.getNotAfter().getTime() - now.getTime());
        // Expiry is checked before the warning threshold, so an expired certificate is never shown
        // as a warning.
        if (certificate.getNotAfter().before(now)) {
            return new Line(who + " — EXPIRAT la " + until + ". Reînnoiți certificatul.", Level.ERROR);
        }
        // For example, 29 days left gives WARNING and 30 days gives OK.
        if (daysLeft < EXPIRY_WARNING_DAYS) {
            return new Line(who + " — expiră la " + until + " (în " + daysLeft
                    + " zile). Reînnoiți-l din timp.", Level.WARNING);
        }
        return new Line(who + " — valabil până la " + until, Level.OK);
    }

    /** The browser-connection checklist line. */
    static Line connectionLine(Date now) {
        // Unpairing overrides any contact and session state until the next authenticated call.
        if (unpaired) {
            return new Line("Neasociat — asocierea a fost ștearsă în Arhiva de Facturi. "
                    + "Introduceți din nou cheia în pagina Sincronizare pentru a sincroniza.", Level.WARNING);
        }
        return connectionLine(lastContact, forexeCif, spvCif, now);
    }

    static Line connectionLine(Date lastContact, String forexeCif, String spvCif, Date now) {
        if (lastContact == null) {
            return new Line("Așteaptă conectarea din Arhiva de Facturi"
                    + " (deschideți pagina Sincronizare).", Level.NEUTRAL);
        }
        // Whole minutes, truncated. A contact time in the future gives a negative value, which
        // ago() shows as "chiar acum".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(now.getTime() - lastContact.getTime());
        StringBuilder text = new StringBuilder("Asociat cu Arhiva de Facturi · ultima conectare ")
                .append(ago(minutes));
        if (forexeCif != null) {
            text.append(" · Forexebug: autentificat").append(forexeCif.isEmpty() ? "" : " (CIF " + forexeCif + ")");
        }
        if (spvCif != null) {
            text.append(" · SPV: autentificat").append(spvCif.isEmpty() ? "" : " (CIF " + spvCif + ")");
        }
        // For example, 9 minutes since contact gives OK and 10 minutes gives NEUTRAL.
        return new Line(text.toString(), minutes < CONTACT_FRESH_MINUTES ? Level.OK : Level.NEUTRAL);
    }

    /** Live activity while a sync runs, otherwise the last sync's summary. */
    static Line syncLine() {
        if (syncActivity != null) {
            return new Line(syncActivity, Level.OK);
        }
        if (lastSyncSummary != null) {
            return new Line(lastSyncSummary, Level.NEUTRAL);
        }
        return new Line("Nicio sincronizare de la pornirea agentului.", Level.NEUTRAL);
    }

    static String syncSummary(Date at, String status, int fresh, int archived, int failed) {
        String when = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(at);
        // Exact, case-sensitive match. Any other status, including "", reads as success.
        String outcome = "FAILED".equals(status) ? "eșuată"
                : "PARTIAL".equals(status) ? "parțială" : "reușită";
        return "Ultima sincronizare: " + when + " — " + outcome
                + " · " + fresh + " documente noi, " + archived + " arhivate"
                + (failed > 0 ? ", " + failed + " eșuate" : "");
    }

    /** "chiar acum" / "acum 14 min" / "acum 3 h" / "acum 2 zile" */
    static String ago(long minutes) {
        if (minutes < 1) {
            return "chiar acum";
        }
        if (minutes < 60) {
            return "acum " + minutes + " min";
        }
        // Integer division truncates. For example, 150 min gives "acum 2 h" and 3000 min (50 h)
        // gives "acum 2 zile".
        long hours = minutes / 60;
        return hours < 24 ? "acum " + hours + " h" : "acum " + hours / 24 + " zile";
    }
}
