package com.ogury.analytics;

/**
 * A task could not be queued on its executor.
 */
public class QueueRejectedException extends RuntimeException {

    /**
     * Unchecked, so a rejected executeOn reaches the caller unless caught, as SessionStarter does.
     */
    public QueueRejectedException() {
    }

    public QueueRejectedException(Throwable cause) {
        super(cause);
    }
}
