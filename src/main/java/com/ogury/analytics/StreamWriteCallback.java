/*
 * Finishes a spool write once the file stream is open, by running a ByteWriteTask on the item's
 * executor that writes the payload. An ItemWriteCallback reports the result back to the owning
 * spool. A null stream fails the item with IOException and reason 0. Scheduling errors map to
 * reason 0 for a queue rejection and to reason 1 otherwise, as in enqueue.
 */
package com.ogury.analytics;

import java.io.FileOutputStream;
import java.io.IOException;

public class StreamWriteCallback implements FileOpenTask.OpenCallback
{
    public final BaseSpool owner;
    public final SpoolItem item;

    public StreamWriteCallback(BaseSpool owner, SpoolItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onOpened(FileOutputStream output)
    {
        if (output != null)
        {
            try
            {
                ItemWriteCallback writeCb = new ItemWriteCallback(owner, item);

                // Writes the item's payload to the opened stream
                ByteWriteTask writeTask = new ByteWriteTask(output, false, writeCb);
                writeTask.executeOn(item.executor, false, item.payload);
            }
            catch (QueueRejectedException e)
            {
                owner.failItem(item, false, e, 0);
            }
            catch (Exception e)
            {
                owner.failItem(item, false, e, 1);
            }
        }
        else
        {
            owner.failItem(item, false, new IOException(), 0);
        }
    }
}
