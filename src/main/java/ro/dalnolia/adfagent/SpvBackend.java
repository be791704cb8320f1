package ro.dalnolia.adfagent;

/**
 * The ANAF SPV service the agent drives: log in with the USB token, list
 * messages, and download them.
 */
interface SpvBackend {

    /** Logs in with the certificate on the USB token. */
    LoginResult login() throws Exception;

    /**
     * Whether an SPV session is currently held.
     */
    boolean isSessionActive();

    /** The CUI the current SPV session belongs to. */
    String activeCif();

    /** Fetches the messages of the last {@code zile} days for the given CUI. */
    MessagesResult fetchMessages(int zile, String cif) throws Exception;

    /** Downloads one message's payload. */
    DownloadedFile download(String messageId) throws Exception;
}
