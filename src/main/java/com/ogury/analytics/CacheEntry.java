/*
 * Holds one spool file with its key, byte size and last-modified time.
 */
package com.ogury.analytics;

import java.io.File;

/**
 * One spool file; entries are the same when their files are.
 */
public class CacheEntry {

    public File file;
    public String key;
    public long size;
    public long lastModified;

    public CacheEntry(File file, String key, long size, long lastModified) {
        this.file = file;
        this.key = key;
        this.size = size;
        this.lastModified = lastModified;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CacheEntry && ((CacheEntry) other).file.equals(file);
    }

    /**
     * hashCode follows the file, matching equals, so two entries for one file with different sizes
     * count as one in a hash set.
     */
    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
