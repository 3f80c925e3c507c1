/*
 * Fetches the device advertising identifier on a task executor and reports the outcome to an
 * AaidCallback. fetch stores the listener in a field that the inner AaidTask reads when it
 * finishes, so a later fetch replaces the listener seen by earlier tasks. A rejected queue reports
 * error code 0, while a failed or empty lookup reports code 1.
 */
package com.ogury.analytics;

import android.content.Context;

import com.ogury.core.internal.InternalCore;
import com.ogury.core.internal.aaid.OguryAaid;

public class AaidFetcher {
	public AaidCallback listener;
	public Context context;

	public AaidFetcher(Context context) {
		this.context = context;
	}

	public void fetch(TaskExecutor executor, boolean releaseExecutor, AaidCallback listener) {
		// A null listener is rejected before any task is queued.
		if (listener == null)
			throw new IllegalArgumentException();
		this.listener = listener;
		try {
			new AaidTask().executeOn(executor, releaseExecutor);
		} catch (QueueRejectedException e) {
			if (this.listener != null)
				this.listener.onAaidError(this, e, 0);
		}
	}

	public class AaidTask extends ExecutableTask<Void, Void, OguryAaid> {

		public Exception error;

		@Override
		public OguryAaid compute(Void... voids) {
			OguryAaid id = null;
			try {
				id = InternalCore.getAaid(context);
			} catch (Exception e) {
				// The exception is kept so that onResult can pass it on, since compute itself
				// returns only the identifier.
				error = e;
			}
			return id;
		}

		@Override
		public void onResult(OguryAaid result) {
			if (result != null) {
				if (listener != null)
					listener.onAaidReceived(AaidFetcher.this, result);
			} else {
				// Code 1 covers both a thrown exception and a null identifier, and in the latter
				// case error is null.
				if (listener != null)
					listener.onAaidError(AaidFetcher.this, error, 1);
			}
		}
	}

	public interface AaidCallback {
		void onAaidReceived(AaidFetcher fetcher, OguryAaid aaid);
		void onAaidError(AaidFetcher fetcher, Exception error, int code);
	}
}
