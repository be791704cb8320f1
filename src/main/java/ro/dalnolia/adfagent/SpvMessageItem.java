/*
 * One parsed SPV message: id, cif, subject text, trimmed type, ISO received time.
 */
package ro.dalnolia.adfagent;

record SpvMessageItem(String id, String cif, String subject, String type, String receivedAtIso) {}
