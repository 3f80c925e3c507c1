/*
 * Appends payloads to one current spool file until its size passes maxSize, then reports that file
 * through markSent and starts a new one. The current file's size is stored in the checkpoint
 * preferences after each successful write and reset to 0 on rollover. With keepOpen, the stream
 * stays open between writes and is reused by open.
 */
package com.ogury.analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SizeLimitedSpool extends BaseSpool
{
    public final SpoolCheckpoint checkpoint;
    public final long            maxSize;
    public FileOutputStream      stream;

    public SizeLimitedSpool(SpoolConfig conf, SpoolCheckpoint checkpoint)
    {
        super(conf);
        this.checkpoint = checkpoint;
        // The limit is clamped to between 1024 and 104857600 bytes, so 500 becomes 1024 and
        // 200000000 becomes 104857600.
        this.maxSize = Math.min(Math.max(conf.getMaxBytes(), 1024L), 104857600L);
    }

    @Override
    public long getBytesStored()
    {
        // The bytes written to the current file, kept under the checkpoint key.
        return checkpoint.preferences.getLong(checkpoint.key, checkpoint.defaultValue);
    }

    @Override
    public void onWriteFinished(boolean success, long bytesWritten, Exception error)
    {
        // Without keepOpen, each write ends by closing the stream, so the next open reopens the
        // file in append mode.
        if (!spoolConfig.keepOpen) closeStream();

        if (success)
        {
            // The size grows only on success, so a failed write never pushes the file toward
            // rollover.
            currentItem.size += bytesWritten;
            currentItem.lastModified = System.currentTimeMillis();
            checkpoint.editor.putLong(checkpoint.key, currentItem.size).apply();
        }
    }

    @Override
    public void open(TaskExecutor executor, boolean releaseExecutor, final FileOpenTask.OpenCallback callback)
    {
        // Start a new file when there is none yet or the current one grew too large
        if (currentItem == null || currentItem.size > maxSize)
        {
            // The check runs before the write, so a file can exceed maxSize by one payload: with a
            // limit of 1024 and a size of 1000, a 500-byte write still goes in, and the next open
            // rolls over at 1500.
            if (currentItem != null)
            {
                if (spoolConfig.keepOpen) closeStream();

                // The finished file is reported as a new CacheEntry holding the same file, key,
                // size and time.
                markSent(new CacheEntry(currentItem.file, currentItem.key, currentItem.size, currentItem.lastModified));
            }

            long ts = System.currentTimeMillis();
            File file = getSpoolFile();
            currentItem = new CacheEntry(file, file.getName(), 0, ts);

            // The stored size is reset so getBytesStored matches the new, empty file.
            checkpoint.editor.putLong(checkpoint.key, 0).apply();
        }

        if (spoolConfig.keepOpen && stream != null)
        {
            if (callback != null) callback.onOpened(stream);
            return;
        }

        // Opening in append mode keeps the earlier payloads when the same file is reopened between
        // writes.
        new FileOpenTask(currentItem.file, true, new FileOpenTask.OpenCallback()
        {
            @Override
            public void onOpened(FileOutputStream output)
            {
                stream = output;
                if (callback != null) callback.onOpened(output);
            }
        }).executeOn(executor, releaseExecutor);
    }

    @Override
    public void closeStream()
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException e) { }
            stream = null;
        }
    }
}
