package app.network;

public interface NetworkObserverRegistry {
    /**
     * Adding and removing are paired calls that take the same listener type.
     */
    void addListener(NetworkStateListener networkStateListener);
    void removeListener(NetworkStateListener networkStateListener);
}
