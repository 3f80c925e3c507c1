package app.initialization

import app.ad.component.InitializationDelegate

/**
 * The outcome of a core update or rollback: the controller now running the new core, or why there
 * is none.
 */
internal sealed class ConsentResult {
    class ConsentGranted(val controller: InitializationDelegate) : ConsentResult()
    /**
     * error is the same message that was sent with the client error report.
     */
    class ConsentDenied(val error: String) : ConsentResult()
}
