/*
 * Writes queued payload items into spool files and reports finished files to a tracker. A write
 * starts in enqueue: a non-empty payload triggers a directory lock acquired on the item's
 * executor. Once the lock is held, the subclass's open runs with a StreamWriteCallback that writes
 * the payload. Failures go through failItem, which notifies the item's completion and calls
 * dequeueNext to start the next queued item. State 0 means idle. drain sets state 2 while items
 * remain, so dequeueNext calls drain again once the queue is empty.
 */
package com.ogury.analytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseSpool
{
    public interface Key {}

    public interface Handle {}

    public SpoolConfig           spoolConfig;
    public ConfigurableLock      lock;
    public int                   state;
    public final List<SpoolItem> queue;
    public CacheEntry            currentItem;
    public Handle                listener;
    public Key                   key;

    public BaseSpool(SpoolConfig conf)
    {
        this(conf, new ConfigurableLock());
    }

    public BaseSpool(SpoolConfig conf, ConfigurableLock spoolLock)
    {
        // A null config or directory is rejected with IllegalArgumentException, and a missing
        // executor with IllegalStateException.
        if (conf == null) throw new IllegalArgumentException();
        if (conf.getDirectory() == null) throw new IllegalArgumentException();
        if (conf.getExecutor() == null) throw new IllegalStateException();

        spoolConfig = conf;
        lock = spoolLock;
        // Each single call on the list is synchronized, but dequeueNext still locks the list
        // itself so that its check and its remove happen as one step.
        queue = Collections.synchronizedList(new ArrayList<SpoolItem>());
        state = 0;
    }

    public abstract long getBytesStored();

    public abstract void onWriteFinished(boolean success, long bytesWritten, Exception error);

    public abstract void open(TaskExecutor executor, boolean releaseExecutor, FileOpenTask.OpenCallback callback);

    public abstract void closeStream();

    /**
     * Only acts when a listener is set and its tracker is RUNNING; the entry is recorded with
     * status 1, which handleFailure may later turn into 3.
     */
    public void markSent(CacheEntry entry)
    {
        if (listener != null)
        {
            SpoolTracker.Notifier t = (SpoolTracker.Notifier) listener;
            SpoolTracker tracker = t.tracker;

            if (tracker.state == SpoolTracker.RUNNING)
            {
                tracker.entries.put(entry, new EntryState(1, 0));

                // Re-arm failed entries that may still be retried
                for (EntryState entryState : tracker.entries.values())
                {
                    // Entries that earlier failed (status 3) and still allow a retry are re-armed
                    // each time another file is marked.
                    if (entryState.canRetry() && entryState.status == 3) entryState.retry();
                }

                if (tracker.config.autoFlush) tracker.onEntriesChanged();
            }
        }
    }

    /**
     * Does nothing while idle. With items still queued it only switches to state 2, so the
     * teardown runs later from dequeueNext once the queue has emptied.
     */
    public void drain(boolean clear)
    {
        if (state != 0)
        {
            if (!queue.isEmpty())
            {
                if (clear) queue.clear();

                state = 2;
            }
            else
            {
                // Dropping currentItem makes SizeLimitedSpool.open start a fresh file on the next
                // write.
                state = 0;
                closeStream();
                currentItem = null;

                if (key != null) ((SpoolTracker.Notifier) key).tracker.flushAll();
            }
        }
    }

    public void enqueue(SpoolItem item)
    {
        try
        {
            // A null or empty payload fails with reason 0 without acquiring the lock or touching
            // the executor.
            if (item.payload == null || item.payload.length == 0)
            {
                failItem(item, false, new IllegalArgumentException(), 0);
                return;
            }

            final TaskExecutor executor = item.executor;
            File directory = spoolConfig.directory;
            ConfigurableLock.OnLockAcquired lockCallback = new ConfigurableLock.OnLockAcquired() {
                @Override
                public void onLockAcquired()
                {
                    open(executor, false, new StreamWriteCallback(BaseSpool.this, item));
                }
            };

            // The lock is acquired asynchronously, so open runs only from the callback once the
            // lock is held.
            new ConfigurableLock.AcquireTask(directory, lockCallback).executeOn(executor, false);
        }
        catch(QueueRejectedException e)
        {
            // A rejection by the executor's queue is reported with reason 0, and any other
            // exception with reason 1.
            failItem(item, false, e, 0);
        }
        catch(Exception e)
        {
            failItem(item, false, e, 1);
        }
    }

    public File getSpoolFile()
    {
        // With prefix "log_", suffix ".tmp" and a clock reading of 12345, the file is
        // "log_12345.tmp"; two calls within one millisecond give the same name.
        return new File(spoolConfig.directory, spoolConfig.prefix + System.currentTimeMillis() + spoolConfig.suffix);
    }

    public void dequeueNext()
    {
        synchronized (queue)
        {
            if (!queue.isEmpty()) queue.remove(0);
        }

        if (!queue.isEmpty()) enqueue(queue.get(0));
        else if (state == 2) drain(false);
    }

    public void failItem(SpoolItem item, boolean success, Exception error, int reason)
    {
        // The item's executor is released before its completion hears the result.
        if (item.closeOnFail) IoUtils.releaseExecutor(item.executor);

        WriteCompletion completion = item.completion;
        if (completion != null) completion.notifyResult(success, error, reason);

        // Each failure advances the queue, so one bad item does not stall the items behind it.
        dequeueNext();
    }
}
