/*
 * Turns the SPV message-list JSON into a MessagesResult, converting each message's creation time
 * into an ISO offset timestamp. A body that is not a JSON object, or that has neither a mesaje
 * list nor the no-messages text in eroare, becomes an IllegalStateException quoting at most 200
 * characters of it.
 */
package ro.dalnolia.adfagent;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class SpvResponseParser {

    private static final DateTimeFormatter SPV_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    /**
     * Anchored with ^, so find matches only error text that begins with these words, in any letter
     * case.
     */
    private static final Pattern NO_RESULTS = Pattern.compile("^Nu exista mesaje", Pattern.CASE_INSENSITIVE);

    private SpvResponseParser() {}

    /**
     * Parses an SPV message-list response: a JSON object with {@code cui} and either
     * a {@code mesaje} list or an {@code eroare} text. Anything else is a failure.
     */
    static MessagesResult parseListaMesaje(String json) {
        Object parsed;
        try {
            parsed = Json.parse(json);
        } catch (Exception e) {
            throw new IllegalStateException(
                    "SPV did not return JSON (likely still on the login wall): " + snippet(json), e);
        }
        if (!(parsed instanceof Map<?, ?> root)) {
            throw new IllegalStateException("Unexpected SPV response shape: " + snippet(json));
        }

        String cui = str(root.get("cui"));

        Object mesajeObj = root.get("mesaje");
        if (mesajeObj == null) {
            // A "Nu exista mesaje" error is a successful empty result, not a failure.
            Object eroareObj = root.get("eroare");
            String eroare = eroareObj == null ? null : eroareObj.toString();
            if (eroare != null && NO_RESULTS.matcher(eroare).find()) {
                // primaryCif stays null here, while the top-level cui is still passed on.
                return new MessagesResult(List.of(), null, cui);
            }
            throw new IllegalStateException("SPV error: " + (eroare != null ? eroare : snippet(json)));
        }

        List<SpvMessageItem> out = new ArrayList<>();
        String primaryCif = null;
        for (Object o : (List<?>) mesajeObj) {
            // Each list entry is expected to be a JSON object; any of its fields may be absent and
            // then stays null.
            Map<?, ?> m = (Map<?, ?>) o;
            String messageCif = str(m.get("cif"));
            String id = str(m.get("id"));
            String detalii = str(m.get("detalii"));
            String tip = str(m.get("tip"));
            if (tip != null) tip = tip.trim();
            String receivedAtIso = parseSpvDate(str(m.get("data_creare")));

            out.add(new SpvMessageItem(id, messageCif, detalii, tip, receivedAtIso));
            // Set only while still null, so it ends as the first non-null cif in list order, which
            // is not always the first message's.
            if (primaryCif == null) primaryCif = messageCif;
        }
        return new MessagesResult(out, primaryCif, cui);
    }

    private static String parseSpvDate(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            // The text must match dd.MM.yyyy HH:mm:ss exactly; a winter time then gets offset
            // +02:00 and a summer one +03:00.
            LocalDateTime local = LocalDateTime.parse(raw, SPV_DATE);
            // SPV timestamps are Romanian local time; convert to an offset timestamp.
            return local.atZone(ZoneId.of("Europe/Bucharest")).toOffsetDateTime().toString();
        } catch (Exception e) {
            // A date that does not parse gives null instead of failing the whole listing.
            return null;
        }
    }

    private static String str(Object v) {
        return v == null ? null : v.toString();
    }

    private static String snippet(String body) {
        if (body == null) return "";
        return body.length() > 200 ? body.substring(0, 200) + "..." : body;
    }
}
