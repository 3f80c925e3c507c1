/*
 * Tracks spool files found in the configured directory, each with an EntryState, and uploads those
 * with status 1 through the transmitter. A file joins sending before it is read and leaves it when
 * the send completes or the read fails. A successful send drops the entry and deletes the file,
 * while any failure goes to sender.handleFailure with a new Notifier. flushAll parks the flush
 * callback while it rescans and resends, then fires it through flushPending once the sender is
 * idle.
 */
package com.ogury.analytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the spool files and their states, sends them through the transmitter, deletes the ones
 * sent, and ends a flush once nothing is in flight.
 */
public class SpoolTracker {

    public static final int RUNNING = 2;

    public static class Notifier implements BaseSpool.Handle, BaseSpool.Key, BaseTransmitter.Token {

        public final SpoolTracker tracker;

        public Notifier(SpoolTracker tracker) {
            this.tracker = tracker;
        }
    }

    /**
     * Insertion-ordered, so sends start in scan order; CacheEntry equality decides whether a
     * rescanned file is already tracked.
     */
    public final Map<CacheEntry, EntryState> entries = new LinkedHashMap<>();
    /**
     * Entries with a send in progress; onEntriesChanged skips these so a file is never sent twice
     * at once.
     */
    public final Set<CacheEntry> sending = new HashSet<>();
    public DispatchPolicy config;
    public BaseTransmitter sender;
    public SpoolConfig spoolConfig;
    public int state;
    public Dispatcher.Callback flushCallback;

    public SpoolTracker(DispatchPolicy config, BaseTransmitter sender, SpoolConfig spoolConfig) {
        this.config = config;
        this.sender = sender;
        this.spoolConfig = spoolConfig;
    }

    /**
     * Files left from an earlier run are taken up again.
     */
    public void start() {
        state = RUNNING;
        scan();
        if (config.autoFlush) onEntriesChanged();
    }

    public void scan() {
        File[] files = spoolConfig.directory.listFiles();
        // listFiles returns null when the directory is missing or unreadable; then nothing is
        // added.
        if (files == null) return;
        for (File file : files) {
            if (!file.getName().startsWith(spoolConfig.prefix) || !file.getName().endsWith(spoolConfig.suffix)) continue;
            CacheEntry entry = new CacheEntry(file, file.getName(), file.length(), file.lastModified());
            // New files start as EntryState(1, 0); status 1 is what onEntriesChanged sends, and
            // already-tracked entries keep their state.
            if (!entries.containsKey(entry)) entries.put(entry, new EntryState(1, 0));
        }
    }

    public void onEntriesChanged() {
        // Iterates over a copy, so a completion callback that removes entries during the loop
        // cannot break iteration.
        for (Map.Entry<CacheEntry, EntryState> e : new ArrayList<>(entries.entrySet())) {
            if (e.getValue().status == 1 && !sending.contains(e.getKey())) send(e.getKey());
        }
    }

    /**
     * Sends every file, failed ones that may still retry included, then ends the flush when idle.
     */
    public void flushAll() {
        Dispatcher.Callback callback = flushCallback;
        // Cleared during the resend so flushPending cannot fire it early, then restored
        // afterwards.
        flushCallback = null;
        scan();
        for (EntryState entryState : entries.values()) {
            // Only status-3 entries still allowed another try are reset via retry before the send
            // pass.
            if (entryState.status == 3 && entryState.canRetry()) entryState.retry();
        }
        onEntriesChanged();
        flushCallback = callback;
        // While the sender is busy, the callback stays parked in flushCallback for a later
        // flushPending.
        if (!sender.isBusy()) flushPending();
    }

    public void flushPending() {
        Dispatcher.Callback callback = flushCallback;
        if (callback != null) {
            // Cleared before the call, so the callback fires at most once even if onFinished leads
            // to another flushPending.
            flushCallback = null;
            callback.onFinished();
        }
    }

    public void send(final CacheEntry entry) {
        // Added before reading, so a concurrent onEntriesChanged skips this entry.
        sending.add(entry);
        byte[] bytes;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Reads the whole file into memory before it is handed to the sender.
            IoUtils.copy(new FileInputStream(entry.file), output, true, true);
            bytes = output.toByteArray();
        } catch (IOException e) {
            sending.remove(entry);
            // A read failure reports reason 0 and leaves the entry tracked, since only success
            // removes it.
            sender.handleFailure(new Notifier(this), entry, e, 0);
            return;
        }
        sender.send(bytes, new BaseTransmitter.Callback() {
            @Override
            public void onComplete(byte[] payload, boolean success, Exception cause, int reason) {
                sending.remove(entry);
                if (success) {
                    // Success is the only path that drops the entry and deletes its file.
                    entries.remove(entry);
                    entry.file.delete();
                } else {
                    sender.handleFailure(new Notifier(SpoolTracker.this), entry, cause, reason);
                }
            }
        });
    }
}
