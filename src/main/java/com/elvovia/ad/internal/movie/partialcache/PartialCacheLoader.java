/*
 * Streams the HTTP body into the partial file on one background thread, flushing each chunk before
 * it is reported so that readers of the file see those bytes. The first chunk triggers
 * onCacheReady, and later chunks and the final completion trigger onCacheBuffered. A reply other
 * than 200, an I/O failure or a short body becomes DOWNLOAD_FAILED. stop() sets a flag and
 * disconnects to end a blocked read, and a stopped run reports neither completion nor error.
 */
package com.elvovia.ad.internal.movie.partialcache;

import com.elvovia.ad.internal.ErrorInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the video over HTTP into the partial file and reports the cache as it grows, so that
 * playing can start before the download ends.
 */
public class PartialCacheLoader implements Runnable {
    public interface Listener {
        /** The first bytes are in the file. */
        void onCacheReady(PartialCacheContext partialCache);

        /** More bytes arrived, or the download completed. */
        void onCacheBuffered(PartialCacheContext partialCache);

        void onCacheError(ErrorInfo errorInfo);
    }

    private final String url;
    private final PartialCacheContext partialCache;
    private final Listener listener;
    /**
     * Volatile because stop() runs on a different thread from the download loop.
     */
    private volatile boolean stopped;
    /**
     * Kept so that stop() can disconnect the connection and end a blocked read.
     */
    private volatile HttpURLConnection connection;
    private Thread thread;

    public PartialCacheLoader(final String url, final PartialCacheContext partialCache,
                              final Listener listener) {
        this.url = url;
        this.partialCache = partialCache;
        this.listener = listener;
    }

    public synchronized void start() {
        // There is at most one download thread; once the loader is stopped, start() does nothing.
        if (thread == null && !stopped) {
            thread = new Thread(this, "PartialCacheLoader");
            thread.start();
        }
    }

    /** Stops the download; nothing is reported after this. */
    public void stop() {
        stopped = true;
        final HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    @Override
    public void run() {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // The length is -1 when the server sends none, which skips the size check below.
            partialCache.contentLength = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(partialCache.file)) {
                final byte[] buffer = new byte[8192];
                int read;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    // Flushed before the report, so an extractor opening the file sees these
                    // bytes.
                    out.flush();
                    // cachedBytes is 0 only before the first chunk, so onCacheReady is sent once
                    // and every later chunk goes to onCacheBuffered.
                    final boolean first = partialCache.cachedBytes == 0L;
                    partialCache.cachedBytes += read;
                    if (first) {
                        listener.onCacheReady(partialCache);
                    } else {
                        listener.onCacheBuffered(partialCache);
                    }
                }
            }
            // A stopped download ends here without marking the file complete.
            if (stopped) {
                return;
            }
            // If the length is known and the byte count differs, for example 600_000 of 1_000_000,
            // the download fails instead of marking a partial file complete.
            if (partialCache.contentLength >= 0L
                    && partialCache.cachedBytes != partialCache.contentLength) {
                throw new IOException("download ended at " + partialCache.cachedBytes + " of "
                        + partialCache.contentLength + " bytes");
            }
            // complete is set before the last onCacheBuffered, so that update lets the decoders
            // queue end of stream.
            partialCache.complete = true;
            listener.onCacheBuffered(partialCache);
        } catch (IOException e) {
            // Disconnecting in stop() makes the read throw, and that failure is not reported.
            if (!stopped) {
                listener.onCacheError(new ErrorInfo(ErrorInfo.DOWNLOAD_FAILED, String.valueOf(e)));
            }
        } finally {
            // Disconnects on every exit: success, failure and stop.
            final HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }
    }
}
