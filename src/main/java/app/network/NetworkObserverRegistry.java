package app.network;

public interface NetworkObserverRegistry {
    /**
     * Selection and deselection are paired calls that take the same listener type.
     */
    void onSelected(NetworkStateListener networkStateListener);
    void onDeselected(NetworkStateListener networkStateListener);
}
