/*
 * Writes each payload into its own newly named spool file. open creates the file name, records it
 * as currentItem with size 0, opens it for truncation through FileOpenTask and keeps the stream
 * for closeStream. After the write, the stream is closed and, on success, the file is passed to
 * markSent. getBytesStored always returns 0.
 */
package com.ogury.analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSpool extends BaseSpool
{
    public FileOutputStream stream;

    public FileSpool(SpoolConfig conf)
    {
        super(conf);
    }

    @Override
    public long getBytesStored()
    {
        return 0;
    }

    @Override
    public void onWriteFinished(boolean success, long bytesWritten, Exception error)
    {
        // The stream is closed before the file is reported, so the tracker never sees a file still
        // open for writing.
        closeStream();
        if (success) markSent(currentItem);
    }

    @Override
    public void closeStream()
    {
        if(stream != null)
        {
            try
            {
                stream.close();
            }
            catch(IOException e)
            {

            }

            stream = null;
        }
    }

    @Override
    public void open(TaskExecutor executor, boolean releaseExecutor, final FileOpenTask.OpenCallback callback)
    {
        File file = getSpoolFile();
        long ts = System.currentTimeMillis();
        currentItem = new CacheEntry(file, file.getName(), 0, ts);

        FileOpenTask.OpenCallback openCb = new FileOpenTask.OpenCallback()
        {
            @Override
            public void onOpened(FileOutputStream output)
            {
                stream = output;
                if (callback != null) callback.onOpened(output);
            }
        };

        FileOpenTask task = new FileOpenTask(currentItem.file, false, openCb);
        task.executeOn(executor, releaseExecutor);
    }
}
