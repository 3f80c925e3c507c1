/*
 * Callbacks for an ad page: readiness, closability, dialogs, trampoline, recovery parameters,
 * session and web-traffic starts, payout, completion, abort and close, with data passed as
 * strings.
 */
package app.js.bridge;

public interface JsBridgeHandler {
    void abort(String reason);

    void adDidComplete();

    void closeAd();

    void endOMSession();

    void pageReady();

    void payoutComplete();

    void presentDialog(String dialog);

    void setClosable(boolean closable);

    void setRecoveryPostParameters(String parameters);

    void setTrampoline(String trampoline);

    void startOMSession(String session);

    void startWebtraffic(String webTraffic);
}
