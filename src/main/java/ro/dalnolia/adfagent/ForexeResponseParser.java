/*
 * Turns a JSON listing into a ForexeDocumentsResult. A body that is not JSON, not an object, or
 * carries success false raises IllegalStateException. Otherwise each row's mesajTab object becomes
 * one document, with the type and category read from nested objects when present. The primary CIF
 * is the first non-null cif among the kept rows, and the total is the body's number or -1.
 */
package ro.dalnolia.adfagent;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parses Forexebug {@code loadAll} JSON into normalized documents.
 */
final class ForexeResponseParser {

  private ForexeResponseParser() {}

  static ForexeDocumentsResult parseLoadAll(String json) {
    Object parsed;
    try {
      parsed = Json.parse(json);
    } catch (Exception e) {
      // This catches, for example, an HTML page, and quotes at most its first 200 characters.
      throw new IllegalStateException(
          "Forexebug did not return JSON (likely still on the login wall): " + snippet(json), e);
    }
    if (!(parsed instanceof Map<?, ?> body)) {
      throw new IllegalStateException("Unexpected Forexebug response shape: " + snippet(json));
    }
    // Only an explicit Boolean false fails; a missing or non-boolean success passes.
    if (body.get("success") instanceof Boolean success && !success) {
      throw new IllegalStateException("Forexebug error: " + str(body.get("message")));
    }

    List<ForexeDocument> docs = new ArrayList<>();
    String primaryCif = null;
    // A missing or non-list rows value yields an empty document list with no error.
    if (body.get("rows") instanceof List<?> rows) {
      for (Object row : rows) {
        // Rows that are not objects, or have no mesajTab object, are skipped silently.
        if (!(row instanceof Map<?, ?> rowMap) || !(rowMap.get("mesajTab") instanceof Map<?, ?> m)) {
          continue;
        }
        String id = str(m.get("id"));
        String cif = str(m.get("cif"));
        String name = str(m.get("numeFisier"));
        String description = str(m.get("descriere"));

        String docTypeCode = null;
        String docTypeName = null;
        String categoryCode = null;
        String categoryLabel = null;
        if (m.get("nomTipDocument") instanceof Map<?, ?> tip) {
          docTypeCode = str(tip.get("tipDocumentCode"));
          docTypeName = str(tip.get("tipDocumentNume"));
          if (tip.get("nomDocumentCategory") instanceof Map<?, ?> cat) {
            categoryCode = str(cat.get("nomCategoryCode"));
            categoryLabel = str(cat.get("nomCategoryLabel"));
          }
        }

        String created = epochMillisToIso(m.get("dataCreare"));
        String valid = epochMillisToIso(m.get("valabilitate"));

        docs.add(new ForexeDocument(id, cif, name, description, categoryCode, categoryLabel,
            docTypeCode, docTypeName, created, valid));
        // A null cif leaves primaryCif null, so a later row can still set it.
        if (primaryCif == null) {
          primaryCif = cif;
        }
      }
    }
    // A fractional total is truncated, e.g. 42.0 becomes 42.
    int total = body.get("total") instanceof Number n ? n.intValue() : -1;
    return new ForexeDocumentsResult(docs, primaryCif, total);
  }

  private static String epochMillisToIso(Object o) {
    // For example, 0 becomes "1970-01-01T02:00+02:00". A non-numeric value becomes null.
    if (o instanceof Number n) {
      return Instant.ofEpochMilli(n.longValue())
          .atZone(ZoneId.of("Europe/Bucharest"))
          .toOffsetDateTime()
          .toString();
    }
    return null;
  }

  private static String str(Object o) {
    return o == null ? null : o.toString();
  }

  private static String snippet(String s) {
    if (s == null) {
      return "";
    }
    // For example, a 500-character body becomes its first 200 characters plus "...".
    return s.length() > 200 ? s.substring(0, 200) + "..." : s;
  }
}
