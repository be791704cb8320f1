package ro.dalnolia.adfagent;

import java.util.List;

/**
 * A Forexebug listing. {@code total} is Forexebug's own figure, or -1 when
 * the response carries none.
 */
record ForexeDocumentsResult(List<ForexeDocument> documents, String primaryCif, int total) {}
