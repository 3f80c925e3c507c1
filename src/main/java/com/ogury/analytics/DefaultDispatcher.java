package com.ogury.analytics;

import android.content.Context;

/**
 * Stores events in a spool over the storage folder and sends the spool files through the
 * transmitter.
 */
public class DefaultDispatcher implements Dispatcher {

    public BaseTransmitter sender;
    public BaseSpool spool;
    public SpoolTracker tracker;

    public DefaultDispatcher(Context context, DispatchPolicy policy, FileStorage storage, BaseTransmitter sender) {
        this.sender = sender;
        SpoolConfig conf = new SpoolConfig(storage.directory, sender.config.executor, policy.maxBytes, policy.keepOpen);
        spool = policy.maxBytes > 0 ? new SizeLimitedSpool(conf, storage.checkpoint) : new FileSpool(conf);
        tracker = new SpoolTracker(policy, sender, conf);
    }

    @Override
    public void start() {
        SpoolTracker.Notifier notifier = new SpoolTracker.Notifier(tracker);
        spool.listener = notifier;
        spool.key = notifier;
        spool.state = 1;
        sender.owner = new TransmitterOwner(tracker);
        tracker.start();
    }

    @Override
    public void store(byte[] payload, WriteCompletion completion) {
        SpoolItem item = new SpoolItem(payload, sender.config.executor, false, completion);
        spool.queue.add(item);
        // Only the head of the queue is written; dequeueNext starts the next one.
        if (spool.queue.size() == 1) spool.enqueue(item);
    }

    @Override
    public void flush(boolean clear, Callback callback) {
        tracker.flushCallback = callback;
        if (spool.state == 0) tracker.flushAll();
        else spool.drain(clear);
    }
}
