/*
 * Outcome of an SPV login: the session's CUI and whether it is active.
 */
package ro.dalnolia.adfagent;

record LoginResult(String cif, boolean sessionActive) {}
