/*
 * Sends byte payloads as HTTP POST requests to config.url through HttpSender on the configured
 * executor. The subclass builds the request parameters and decides which status codes count as
 * success. pendingCount tracks sends in progress and is decremented on every path before the
 * caller's callback runs. After each callback, flushIfIdle asks the owner's tracker to flush once
 * nothing is pending. An optional NotificationCanceller is started on the first active request and
 * told to schedule a cancel after each response.
 */
package com.ogury.analytics;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Superclass for types that send data to a remote host.
 */
public abstract class BaseTransmitter
{
    public interface Callback
    {
        /**
         * Reason is 0 for sends refused locally; on network errors it is whatever HttpSender
         * reports.
         */
        void onComplete(byte[] payload, boolean success, Exception cause, int reason);
    }

    public interface Marker {}
    public interface Token {}

    public Context           context;
    public TransmitterConfig config;
    public Marker            owner;
    /**
     * Kept atomic because it is decremented from HttpSender callbacks as well as from send itself.
     */
    public AtomicInteger     pendingCount;
    public NotificationCanceller session;

    /**
     * Creates a new transmitter without a session canceller.
     * 
     * @param ctx
     *            The application context.
     * @param conf
     *            The transmitter configuration.
     * 
     * @throws TransmitterException
     *             If <code>conf</code> is <code>null</code> or has no executor.
     */
    public BaseTransmitter(Context ctx, TransmitterConfig conf) throws TransmitterException
    {
        this(ctx, conf, null);
    }

    /**
     * The canceller may be null, in which case acquireSession and releaseSession do nothing.
     */
    public BaseTransmitter(Context ctx, TransmitterConfig conf, NotificationCanceller canceller)
            throws TransmitterException
    {
        if(conf == null) throw new TransmitterException();
        if(conf.getExecutor() == null) throw new TransmitterException();
        
        this.context = ctx;
        this.config = conf;
        this.pendingCount = new AtomicInteger(0);
        this.session = canceller;
    }

    public abstract RequestParams buildParams(Context ctx, TransmitterConfig conf);

    public abstract boolean isSuccess(int statusCode);

    public void send(final byte[] bytes, final Callback callback)
    {
        // The count is raised before the checks, and each early return lowers it again before
        // notifying, so flushIfIdle sees the true count.
        pendingCount.incrementAndGet();

        // A null payload, or a missing or empty URL, fails at once with HttpError and reason 0,
        // and no request is made.
        if(bytes == null || config.url == null || config.url.isEmpty())
        {
            pendingCount.decrementAndGet();
            notifyCallback(callback, bytes, false, new HttpError(), 0);
            return;
        }

        if(!NetworkUtils.hasActiveConnection(context))
        {
            pendingCount.decrementAndGet();
            notifyCallback(callback, bytes, false, new HttpError(), 0);
            return;
        }

        // The session is acquired only after the checks pass, so each acquire is paired with the
        // release in one of the two HttpSender callbacks.
        acquireSession();

        RequestParams params = buildParams(context, config);
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        HttpRequest request = new HttpRequest(config.url, HttpRequest.POST, params, input);

        HttpSender.send(config.executor, false, request, new HttpSender.RequestCallback()
        {
            @Override
            public void onSuccess(HttpRequest req, HttpResponse response)
            {
                // The count is lowered before notifying so the flushIfIdle inside notifyCallback
                // can see zero when this was the last request.
                pendingCount.decrementAndGet();

                int statusCode = response.code;
                releaseSession(BaseTransmitter.this);

                // If isSuccess accepts only 2xx, a 503 response reaches the callback as failure
                // with HttpError("503") and reason 0.
                if (isSuccess(statusCode))
                {
                    notifyCallback(callback, bytes, true, null, 0);
                    return;
                }

                notifyCallback(callback, bytes, false, new HttpError(String.valueOf(statusCode)), 0);
            }

            @Override
            public void onError(HttpRequest req, Exception error, int reason)
            {
                pendingCount.decrementAndGet();

                releaseSession(BaseTransmitter.this);
                notifyCallback(callback, bytes, false, error, reason);
            }
        });
    }

    public boolean isBusy()
    {
        return pendingCount.get() > 0;
    }

    /**
     * The flush check runs even when no callback was given.
     */
    public final void notifyCallback(Callback callback, byte[] bytes, boolean success, Exception error, int reason)
    {
        if (callback != null) callback.onComplete(bytes, success, error, reason);
        flushIfIdle();
    }

    public final void flushIfIdle()
    {
        if (owner != null && !isBusy()) ((TransmitterOwner) owner).tracker.flushPending();
    }

    /**
     * With a null token only the idle flush check runs.
     */
    public final void handleFailure(Token token, CacheEntry entry, Exception error, int reason)
    {
        if (token != null)
        {
            SpoolTracker.Notifier t = (SpoolTracker.Notifier) token;
            SpoolTracker tracker = t.tracker;

            // A missing file is dropped; other failures mark a pending entry as failed
            if (error instanceof FileNotFoundException)
            {
                // FileNotFoundException removes the entry outright, so it is not retried.
                tracker.entries.remove(entry);
            }
            else
            {
                EntryState state = tracker.entries.get(entry);
                // Only an entry still at status 1, as recorded by markSent, becomes 3, which
                // markSent can later re-arm if it allows a retry.
                if (state != null && state.status == 1) state.status = 3;
            }

            tracker.onEntriesChanged();
        }
        flushIfIdle();
    }

    public final void acquireSession()
    {
        NotificationCanceller canceller = session;
        if (canceller != null)
        {
            // The counter lives on the canceller, and in mode 1 only the call that raises it to 1
            // starts the session.
            int active = ++canceller.pendingCount;
            NotificationConfig settings = canceller.config;

            // Only the first active request starts the session
            if (settings.mode == 1 && active == 1)
            {
                SessionStarter.start(canceller.context, settings.iconUrl, settings.executor, false,
                        new NotificationImageCallback(canceller));
            }
        }
    }

    public static void releaseSession(BaseTransmitter transmitter)
    {
        // This only schedules a cancel and leaves the canceller's pendingCount as it is.
        if (transmitter.session != null) transmitter.session.scheduleCancel();
    }
}
