package ro.dalnolia.adfagent;

/**
 * One Forexebug document. Timestamps are ISO-8601 strings with the
 * {@code Europe/Bucharest} offset.
 */
record ForexeDocument(
    String id,
    String cif,
    String fileName,
    String description,
    String categoryCode,
    String categoryLabel,
    String docTypeCode,
    String docTypeName,
    String createdAtIso,
    String validUntilIso) {}
