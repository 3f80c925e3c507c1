/*
 * Single-method callback that is handed one message string to log.
 */
package app.ad.component;

public interface JsLifecycleListener {
    void log(String message);
}
