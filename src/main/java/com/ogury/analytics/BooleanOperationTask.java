/*
 * Calls IoUtils.prepare and then IoUtils.commit in compute, keeping any thrown exception in error
 * and returning whether both completed; onResult then notifies the listener.
 */
package com.ogury.analytics;

public class BooleanOperationTask extends ExecutableTask<Void, Void, Boolean> {
	public Exception error;
	public ResultCallback listener;

	public BooleanOperationTask(ResultCallback listener) {
		this.listener = listener;
	}

	@Override public Boolean compute(Void[] params) {
		// Reset first so a failure from an earlier run of compute does not linger.
		error = null;

		boolean success;
		try {
			IoUtils.prepare();
			IoUtils.commit();
			success = true;
		} catch (Exception e) {
			error = e;
			success = false;
		}

		return success;
	}

	@Override public void onResult(Boolean result) {
		// The listener takes no outcome; a failure stays in error.
		if (listener != null) listener.onCleared(null);
	}
}
