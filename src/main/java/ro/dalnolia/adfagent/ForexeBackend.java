package ro.dalnolia.adfagent;

import java.util.List;

/**
 * The operations performed on Forexebug.
 */
interface ForexeBackend {

  /** Brings up a Forexebug session. */
  ForexeLoginResult login() throws Exception;

  boolean isSessionActive();

  ForexeDocumentsResult listDocuments(List<Integer> categories) throws Exception;

  DownloadedFile download(String documentId, String fileName, int category) throws Exception;
}
