package com.ogury.analytics;

/**
 * Ends the write of one spool item: the spool updates its file, then the item is completed and
 * the queue moves on.
 */
public class ItemWriteCallback implements ByteWriteTask.WriteCallback {

    public final BaseSpool owner;
    public final SpoolItem item;

    public ItemWriteCallback(BaseSpool owner, SpoolItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onWriteResult(boolean success, long byteCount, Exception error) {
        // The spool records the write before the item is completed, so the item sees the file
        // already updated.
        owner.onWriteFinished(success, byteCount, error);
        // Called on success as well; success decides the outcome, and the reason passed is always
        // 1.
        owner.failItem(item, success, error, 1);
    }
}
