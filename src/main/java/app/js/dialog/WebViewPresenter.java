/*
 * Single-method interface that is handed an event name string to fire.
 */
package app.js.dialog;

public interface WebViewPresenter {

    void fire(String event);
}
