/*
 * Keeps one static tracker that turns tracked events into payloads and either transmits them at
 * once or stores them through a dispatcher, depending on the endpoint's kind. Events tracked
 * before the tracker is active are queued in a static list and replayed by init after start. state
 * moves from IDLE to ACTIVE on start, to FLUSHING when flush is called with sends outstanding, and
 * back to IDLE when the dispatcher flush finishes. pendingSends counts sends in progress; send
 * raises it and onSendFinished lowers it, calling flush again when it reaches zero while flushing.
 */
package com.ogury.analytics;

import android.content.Context;

import java.util.LinkedList;

public class EventTracker {
	private static final int ACTIVE = 1;
	private static final int IDLE = 0;
	private static final int FLUSHING = 2;
	public static final String cacheName = EventConstants.cacheName;
	public static final String cacheFolder = EventConstants.cacheFolder;
	public static EventTracker instance;
	public static LinkedList<PendingEvent> pendingEvents;

	public Context context;
	public Dispatcher dispatcher;
	public EventConfig config;
	public BaseTransmitter sender;
	/**
	 * Holds IDLE, ACTIVE or FLUSHING, and its zero default is IDLE.
	 */
	public int state;
	public int pendingSends;

	/**
	 * Called after a flush completes, if it has been set.
	 */
	public Dispatcher.Callback stateListener;
	public FileStorage storage;

	public EventTracker(Context context, EventConfig config, DispatchPolicy policy, TransmitterConfig transmitConfig) throws TrackerInitException {
		if (config.getEndpoint() == null)
			throw new TrackerInitException();
		if (config.getApiKey() == null)
			throw new TrackerInitException();
		this.context = context;
		try {
			this.config = config;
			storage = new FileStorage(context, cacheName, cacheFolder, 0L);
			sender = new HttpTransmitter(context, transmitConfig);
			dispatcher = new DefaultDispatcher(context, policy, storage, sender);
		} catch (Exception e) {
			throw new TrackerInitException(e);
		}
	}

	public static void init(Context context, EventConfig config, DispatchPolicy policy, TransmitterConfig transmitConfig) throws TrackerInitException {
		// While an instance is active a second init is ignored, but an idle or flushing instance
		// is replaced.
		if (isActive())
			return;
		instance = new EventTracker(context, config, policy, transmitConfig);
		try {
			instance.start();
		} catch (Exception e) {
			// A tracker that fails to start is left idle, so isActive stays false and later track
			// calls keep queuing.
			instance.setIdle();
			throw new TrackerInitException(e);
		}
		if (pendingEvents != null) {
			for (PendingEvent event : pendingEvents)
				instance.send(event);
			clearPending();
		}
	}

	public static void track(Event event) {
		if (event == null)
			return;
		// The timestamp is taken at track time, so queued events keep the time they were tracked.
		PendingEvent newEvent = new PendingEvent(System.currentTimeMillis(), event.payload, event.endpointId);
		if (isActive())
			instance.send(newEvent);
		else {
			if (pendingEvents == null)
				pendingEvents = new LinkedList<>();
			pendingEvents.add(newEvent);
		}
	}

	public static boolean isActive() {
		return instance != null && instance.state == ACTIVE;
	}

	public static boolean isIdle() {
		// Having no instance at all counts as idle.
		return instance == null || instance.state == IDLE;
	}

	public static void clearPending() {
		if (pendingEvents != null)
			pendingEvents.clear();
	}

	private void start() {
		if (state != IDLE)
			return;
		state = ACTIVE;
		pendingSends = 0;
		dispatcher.start();
	}

	public final void flush() {
		// With two sends outstanding, flush only sets FLUSHING; the first onSendFinished brings
		// the count to 1, and the second brings it to 0 and calls flush again, which now reaches
		// the dispatcher.
		if (pendingSends > 0) {
			state = FLUSHING;
			return;
		}
		dispatcher.flush(false, new Dispatcher.Callback() {
			@Override
			public void onFinished() {
				state = IDLE;
				if (stateListener != null)
					stateListener.onFinished();
			}
		});
	}

	private void setIdle() {
		state = IDLE;
	}

	public void send(PendingEvent event) {
		// Events sent while idle or flushing are dropped, not queued.
		if (state == IDLE || state == FLUSHING)
			return;
		final int endpointId = event.endpointId;
		EventEndpoint endpoint = null;
		for (EventEndpoint e : config.endpoints) {
			if (e.id == endpointId) {
				endpoint = e;
				break;
			}
		}
		// Events for an unknown endpoint id are dropped before they are counted.
		if (endpoint == null)
			return;

		// The count is raised before the task exists, so each path out must end in onSendFinished:
		// here on queue rejection, at the catch inside the callback, and through EventSendCallback
		// after a successful transmit.
		pendingSends++;

		final EventEndpoint target = endpoint;

		try {
			new EventSendTask(context, event, new EventSendTask.Callback() {
				@Override
				public void onSend(SendStatus status, byte[] buf) {
					try {
						// kind 1 is sent right away, kind 0 is stored by the dispatcher
						if (target.kind == 1)
							sender.send(buf, new EventSendCallback(EventTracker.this));
						else if (target.kind == 0)
							dispatcher.store(buf, new StoreCallback(EventTracker.this));
					} catch (Exception e) {
						// If sending or storing throws, this send is closed out at once so the
						// counter does not stay raised.
						EventTracker.this.onSendFinished();
					}
				}
			}).executeOn(config.executor, false);
		} catch (QueueRejectedException e) {
			onSendFinished();
			ErrorReporter.report(e, 0);
		}
	}

	public final void onSendFinished() {
		pendingSends--;
		if (pendingSends == 0 && state == FLUSHING)
			flush();
	}
}
