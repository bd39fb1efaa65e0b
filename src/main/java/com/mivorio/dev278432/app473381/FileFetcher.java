package com.mivorio.dev278432.app473381;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Fetches a URL over HTTP into a file, telling a listener the size and progress; the listener can
 * stop the transfer.
 */
final class FileFetcher {

    /** Follows a transfer; getBufferSize is asked after setTotalBytes. */
    interface TransferListener {
        void setTotalBytes(long totalBytes);

        /** Called after each full buffer and at the end; returns true to stop the transfer. */
        boolean onProgress(long progressBytes);

        int getBufferSize();
    }

    /**
     * Opens a GET connection to the URL; null when the URL is not an HTTP(S) one.
     * @param acceptHeader Accept header, or null
     * @param userAgent User-Agent header, or null for the default
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // A file: or other non-HTTP URL gives null before any header or timeout is set.
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return (HttpURLConnection) connection;
    }

    /** True if the response's content type (without parameters) is one of the given types. */
    static boolean hasContentTypeIn(HttpURLConnection connection, Collection<String> contentTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // "text/html; charset=utf-8" becomes "text/html".
        String mimeType = contentType.split(";")[0].trim();
        for (String type : contentTypes) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file. A failed response throws (a 404 as
     * FileNotFoundException); a failed or stopped transfer leaves no file behind.
     */
    static void saveToFile(HttpURLConnection connection, File toFile, TransferListener listener) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            // getContentLength gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());
            // The buffer size must be above zero: with a zero-length buffer the loop never sees a
            // short read.
            byte[] buffer = new byte[listener.getBufferSize()];
            long received = 0;
            boolean complete = false;
            OutputStream out = new FileOutputStream(toFile);
            try {
                int filled;
                do {
                    filled = 0;
                    int n;
                    // Reads until the buffer is full or the stream ends, so progress is reported
                    // per full buffer; read returns -1 at the end.
                    while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                        filled += n;
                    }
                    out.write(buffer, 0, filled);
                    received += filled;
                    if (listener.onProgress(received)) {
                        // complete stays false, so the finally below deletes the partial file.
                        return;
                    }
                } while (filled == buffer.length);
                complete = true;
            } finally {
                // The stream is closed before the delete so the file is not left open.
                out.close();
                if (!complete) {
                    //noinspection ResultOfMethodCallIgnored
                    toFile.delete();
                }
            }
        } finally {
            // Runs even when getInputStream throws for a failed response.
            connection.disconnect();
        }
    }
}
