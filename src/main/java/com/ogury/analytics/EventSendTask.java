/*
 * Runs as an ExecutableTask: compute builds the bytes, then onResult hands them to the callback
 * together with a status.
 */
package com.ogury.analytics;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * Turns an event into the bytes that are sent or spooled: its payload as one UTF-8 line.
 */
public class EventSendTask extends ExecutableTask<Void, Void, byte[]> {

    public interface Callback {
        void onSend(SendStatus status, byte[] buf);
    }

    public Context context;
    public PendingEvent event;
    public Callback callback;

    public EventSendTask(Context context, PendingEvent event, Callback callback) {
        this.context = context;
        this.event = event;
        this.callback = callback;
    }

    @Override
    public byte[] compute(Void... params) {
        // A null payload yields null, which onResult reports as EMPTY; an empty payload still
        // yields a single newline byte and READY.
        return event.payload == null ? null : (event.payload + "\n").getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void onResult(byte[] bytes) {
        // With no callback set, the result is dropped.
        if (callback != null) callback.onSend(bytes == null ? SendStatus.EMPTY : SendStatus.READY, bytes);
    }
}
