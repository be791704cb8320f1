package ro.dalnolia.adfagent;

/**
 * A downloaded file: the raw bytes plus the reported content type and
 * file name.
 */
record DownloadedFile(byte[] content, String contentType, String fileName) {}
