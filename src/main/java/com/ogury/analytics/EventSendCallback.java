/*
 * On success it tells the tracker the send has finished, and on failure it hands the payload to
 * the tracker's dispatcher to store.
 */
package com.ogury.analytics;

public class EventSendCallback implements BaseTransmitter.Callback {
	public final EventTracker tracker;
	public EventSendCallback(EventTracker tracker) {
		this.tracker = tracker;
	}
	@Override
	public void onComplete(byte[] payload, boolean success, Exception error, int reason) {
		if (success)
			tracker.onSendFinished();
		else {
			tracker.dispatcher.store(payload, new StoreCallback(tracker));
		}
	}
}
