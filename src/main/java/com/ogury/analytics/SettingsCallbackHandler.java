/*
 * Base handler that finishes a settings request: both outcomes clear the busy flag and, when a
 * listener is set, act on the controller reached through it. On success it bumps a per-day fetch
 * counter in the store's preferences, keeps the new settings in the store and queues an
 * asynchronous save on a single-thread executor. It then reschedules a policy job on API 26+ when
 * the policy changed, posts a change notice to the main handler and applies the settings. On
 * failure it reports the error and applies stored settings or, lacking any, the defaults.
 */
package com.ogury.analytics;

import android.content.Context;
import android.os.Build;

public abstract class SettingsCallbackHandler {

    /**
     * Cleared first in both callbacks, before the listener check, so it resets even when no
     * listener is attached.
     */
    public boolean busy;
    public SettingsRequestListener listener;
    public Context context;

    public SettingsCallbackHandler(Context context) {
        this.context = context;
        this.busy = false;
    }

    /**
     * Callback handling
     */
    public void handleSuccess(SettingsCallbackHandler handler, RemoteSettings settings) {
        //Flag internal state
        this.busy = false;

        if (listener != null) {
            // The listener is cast to ControllerRequestListener, so it must be of that type whenever
            // it is non-null.
            ControllerRequestListener requestListener = (ControllerRequestListener) this.listener;

            //Count fetches per day
            SettingsStore store = requestListener.controller.store;
            int storedDay = store.getPreferences().getInt(SettingsStore.KEY_FETCH_DAY, 0);
            // Days since the epoch, from dividing milliseconds by 86,400,000 as a float; for
            // example, 1,700,000,000,000 ms gives 19675.9, which is floored to 19675.
            int today = (int) Math.floor(System.currentTimeMillis() / 8.64E07F);
            int fetchCount;
            // On a new day the stored day is replaced and the count restarts, so the first fetch
            // of each day writes a count of 1.
            if (storedDay == today) {
                fetchCount = store.getPreferences().getInt(SettingsStore.KEY_FETCH_COUNT, 0);
            } else {
                store.getEditor().putInt(SettingsStore.KEY_FETCH_DAY, today);
                fetchCount = 0;
            }
            store.getEditor().putInt(SettingsStore.KEY_FETCH_COUNT, fetchCount + 1);
            // The counter is bumped before the null check below, so a reply that yields null
            // settings still counts as a fetch.
            store.getEditor().apply();

            //Keep and persist the new settings
            // When settings is null the error is reported and the stored settings stay unchanged.
            if (settings == null) {
                ErrorReporter.report(new PayloadException(), 1);
                return;
            } else {
                // Kept in memory before the save is queued, so readers see the new settings even
                // if the save is rejected or fails; both of those cases are only reported.
                store.settings = settings;
                try {
                    TaskExecutor executor = ExecutorProvider.getInstance().getSingleThreadExecutor();
                    new SettingsSaveTask(store.context, settings, SettingsStore.SETTINGS_KEY, new SettingsSaveCallback(store))
                            .executeOn(executor, false);
                } catch (QueueRejectedException e) {
                    // A rejected queue is reported at level 0, and any other failure at level 1.
                    ErrorReporter.report(e, 0);
                } catch (Exception e) {
                    ErrorReporter.report(e, 1);
                }
            }

            Context controllerContext = requestListener.controller.context;
            SettingsPolicy policy = settings.policy;
            // The policy change is checked only on API 26 and above, and a job is scheduled only
            // when the tracker reports the policy as changed.
            if (Build.VERSION.SDK_INT >= 26) {
                PolicyTracker tracker = PolicyTracker.getInstance(controllerContext);
                if (tracker.hasChanged(policy)) {
                    PolicyJobScheduler.schedule(controllerContext, tracker.getConfig(), true);
                }
            }
            // The notifier is posted to the main handler rather than run inline; applySettings()
            // is called directly afterwards.
            ErrorReporter.getMainHandler().post(new SettingsChangeNotifier());
            requestListener.controller.applySettings();
        }
    }

    /**
     * The level is passed unchanged to ErrorReporter; with no listener, the failure is neither
     * reported nor acted on.
     */
    public void handleFailure(SettingsCallbackHandler handler, Exception exception, int level) {
        //Flag internal state
        this.busy = false;

        if (listener != null) {
            ControllerRequestListener requestListener = (ControllerRequestListener) this.listener;
            ErrorReporter.report(exception, level);

            //Fall back to stored settings when there are any
            SettingsController controller = requestListener.controller;
            if (controller.store.settings != null) {
                controller.applySettings();
            } else {
                controller.applyDefaults();
            }
        }
    }

}
