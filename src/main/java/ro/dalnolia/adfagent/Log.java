package ro.dalnolia.adfagent;

/**
 * Routes agent messages to stdout and, when a GUI is attached, to the window's
 * log area.
 */
final class Log {

    /**
     * Volatile so server threads see a window attached from the main thread.
     */
    private static volatile AgentWindow window;

    private Log() {}

    static void attach(AgentWindow w) {
        window = w;
    }

    static void info(String message) {
        System.out.println(message);
        AgentWindow w = window;
        // Read once into a local so a concurrent attach cannot change it between the check and the
        // call.
        if (w != null) w.appendLog(message);
    }
}
