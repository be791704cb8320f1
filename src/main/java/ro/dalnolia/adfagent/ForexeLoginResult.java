package ro.dalnolia.adfagent;

/**
 * Result of bringing the Forexebug session up: whether the session is active,
 * and the CIF bound to it.
 */
record ForexeLoginResult(boolean sessionActive, String cif) {}
