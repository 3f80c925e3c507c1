package com.elvovia.ad.internal.movie.partialcache;

import com.elvovia.ad.internal.movie.partialcache.audio.AudioDecoder;
import com.elvovia.ad.internal.movie.partialcache.video.VideoDecoder;

import java.io.File;

/**
 * The video as far as it has been downloaded: the partial file, how much of it has arrived, and
 * the decoders reading it. The handlers get it as their argument on the player's thread.
 */
public class PartialCacheContext {
    public final File file;

    /**
     * Bytes written to the file so far. Only the loader's thread adds to it.
     */
    public volatile long cachedBytes;

    /**
     * Stays -1 when the server gives no length.
     */
    public volatile long contentLength = -1L;

    /** The whole video is in the file. */
    public volatile boolean complete;

    public VideoDecoder videoDecoder;

    public AudioDecoder audioDecoder;

    public boolean soundEnabled;

    /** Position in ms where playback of this cache starts. */
    public long basePosition;

    public PartialCacheContext(final File file) {
        this.file = file;
    }
}
