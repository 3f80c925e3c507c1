/*
 * Singleton holding three static handles shared through the class; clearHandles sets all three
 * back to null.
 */
package app.initialization.engine;

public final class SessionHolder implements SessionState {
    public static final SessionHolder INSTANCE = new SessionHolder();
    public static ViewHandle viewHandle;
    public static AdPresentation stateHandle;
    public static ActivityPresentation listenerHandle;

    public void clearHandles() {
        viewHandle = null;
        stateHandle = null;
        listenerHandle = null;
    }
}
