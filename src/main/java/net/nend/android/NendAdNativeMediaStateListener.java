package net.nend.android;

/**
 * Observes the video of a native video ad, inline and in full screen.
 */
public interface NendAdNativeMediaStateListener {
    /**
     * seekTime is the position in milliseconds where playback stopped.
     */
    void onStopPlay(NendAdNativeMediaView mediaView, int seekTime);

    void onCompletePlay(NendAdNativeMediaView mediaView);

    void onOpenFullScreen(NendAdNativeMediaView mediaView);

    void onCloseFullScreen(NendAdNativeMediaView mediaView);

    void onError(int errorCode, String errorMessage);
}
