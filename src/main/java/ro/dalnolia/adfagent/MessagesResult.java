package ro.dalnolia.adfagent;

import java.util.List;

/**
 * One SPV message listing. primaryCif is the first message's cif; rightsCui is the response's
 * top-level cui.
 */
record MessagesResult(List<SpvMessageItem> messages, String primaryCif, String rightsCui) {}
