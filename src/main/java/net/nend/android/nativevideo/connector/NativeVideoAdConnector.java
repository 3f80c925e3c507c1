package net.nend.android.nativevideo.connector;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import net.nend.android.NendAdNativeMediaStateListener;
import net.nend.android.NendAdNativeMediaView;
import net.nend.android.NendAdNativeVideo;
import net.nend.android.core.nativead.connector.NativeAdConnector;
import net.nend.android.internal.connectors.NendNativeAdConnector;
import net.nend.android.internal.connectors.NendNativeVideoAdConnector;

public class NativeVideoAdConnector extends BaseNativeAdConnector implements NendNativeVideoAdConnector {

    private NendAdNativeMediaStateListener mediaStateListener;
    private NendAdNativeMediaView mediaView;
    private boolean restartPending = false;
    // Receives the results sent back while the video is shown in full screen
    private ResultReceiver resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // With no ad data, only close (1) and error (13) are handled, because the other cases
            // read ad data or send events for it.
            if (getAdData() == null && resultCode != 1 && resultCode != 13) {
                return;
            }

            switch (resultCode) {
                case 10:
                    // Prepares the view again with the sizes that activate stored as the view's
                    // minimum width and height.
                    prepareMediaView(mediaView.getMinimumWidth(), mediaView.getMinimumHeight(), mediaView, mediaStateListener);
                    break;

                case 11:
                    // Bundle.getInt returns 0 for a missing key, so a malformed result reports
                    // zero progress instead of throwing.
                    notifyProgress(getContextReference().get(), resultData.getInt("totalMsec"), resultData.getInt("remainingMsec"));
                    break;

                case 12:
                    boolean isCompletion = resultData.getBoolean("isCompletion");
                    // The listener receives the seek time before any reset below, so it sees where
                    // playback stopped.
                    notifyFullScreenStop(getContextReference().get(), getSeekTime(), isCompletion, mediaView, mediaStateListener, mediaView.fullScreen);
                    // Start over once playback completed or the user left the player
                    if (isCompletion || restartPending) {
                        // This flag is set only by the click URL and information cases, so it is
                        // consumed by the first stop that follows one of them.
                        restartPending = false;
                        setSeekTime(0);
                    }
                    break;

                case 13:
                    int errorCode = resultData.getInt("errorCode");
                    String errorMessage = resultData.getString("errorMessage");
                    notifyError(errorCode, errorMessage, mediaStateListener);
                    break;

                case 2:
                    openClickUrl(getContextReference().get(), resultData.getString("click_url"));
                    // After leaving the player for the landing page, the next stop result rewinds
                    // the video to the start.
                    restartPending = true;
                    break;

                case 3:
                    openInformation(getContextReference().get());
                    // The next stop result also rewinds after the information page is opened from
                    // full screen.
                    restartPending = true;
                    break;

                case 1:
                    // The flag is cleared before the listener runs, so the listener sees the view
                    // as no longer full screen.
                    mediaView.fullScreen = false;
                    if (mediaStateListener != null) {
                        mediaStateListener.onCloseFullScreen(mediaView);
                    }
                    break;
            }
        }
    };

    public NativeVideoAdConnector(BaseNativeAdConnector connector) {
        super(toConnectorParams(connector));
        setContextReference(connector.getContextReference());
        setState(connector.getState());
        mediaView = new NendAdNativeMediaView(connector.getContextReference().get());
    }

    private static Builder toConnectorParams(NendAdNativeVideo nativeVideo) {
        // A video ad copies its ad data, click action and settings. Otherwise only the fallback ad
        // is carried over, and the ad data stays unset.
        if (nativeVideo.hasVideo()) {
            BaseNativeAdConnector baseAd = (BaseNativeAdConnector) nativeVideo;
            return new Builder().setAdData(baseAd.getAdData())
                    .setClickAction(baseAd.getClickAction())
                    .setAdSettings(baseAd.getAdSettings());
        }
        return new Builder().setFallbackAd(nativeVideo.getFallbackAd());
    }

    /**
     * This method needs to be called when an ad is shown to a user
     */
    @Override
    public void sendEventVideoView(Activity activity, int resultCode, boolean isPassEnd) {
        if (shouldSendViewEvent(resultCode, isPassEnd)) {
            sendViewEvent(activity);
        }
    }

    /**
     * Set the minimum size of the media view and activate the ad
     */
    @Override
    public void activate(int minimumWidth, int minimumHeight) {
        // The sizes are stored on the media view before activation, because the re-prepare result
        // (10) reads them back from it.
        mediaView.setMinimumWidth(minimumWidth);
        mediaView.setMinimumHeight(minimumHeight);
        super.activate(minimumWidth, minimumHeight);
    }

    /**
     * This method needs to be called when a video is clicked by a user
     */
    @Override
    public void clickVideo(Activity activity, int seekTime) {
        // Click actions other than LP and FullScreen do nothing here.
        switch (getClickAction()) {
            case LP:
                openClickUrl(activity, getClickUrl());
                break;
            case FullScreen:
                // The seek time must be stored before opening, so the full screen player resumes
                // from the inline position.
                setSeekTime(seekTime);
                openFullScreen(activity, resultReceiver);
                if (mediaStateListener != null) {
                    mediaStateListener.onOpenFullScreen(mediaView);
                }
                // The flag is set after onOpenFullScreen, so the listener still sees the view as
                // inline.
                mediaView.fullScreen = true;
                break;
        }
    }

    /**
     * This method needs to be called when a detail is clicked by a user
     */
    @Override
    public void clickAd(Activity activity) {
        openClickUrl(activity, getClickUrl());
    }

    /**
     * This method needs to be called when an information is clicked by a user
     */
    @Override
    public void clickInformation(Activity activity) {
        openInformation(activity);
    }

    /**
     * This method needs to be called when a video is stopped by a user
     */
    @Override
    public void sendEventVideoStop(Activity activity, boolean isCompletion) {
        sendStopEvent(activity, isCompletion);
    }


    /**
     * Apply a listener to observe the video status
     */
    @Override
    public void setMediaStateListener(NendAdNativeMediaStateListener listener) {
        mediaStateListener = listener;
    }

    /**
     * Return the video path
     *
     * @return video path
     */
    @Override
    public String getVideoPath() {
        return getAdData().videoPath;
    }

    /**
     * Get the current seek time
     */
    @Override
    public int getSeekTime() {
        return super.getSeekTime();
    }

    /**
     * Set the seek time
     */
    @Override
    public void setSeekTime(int seekTime) {
        super.setSeekTime(seekTime);
    }

    /**
     * Return a click URL
     */
    @Override
    public String getClickUrl() {
        return super.getClickUrl();
    }

    /**
     * Get the connector for the fallback ad
     */
    @Override
    public NendNativeAdConnector getFallbackAdConnector() {
        // Each call builds a new connector around the current fallback ad.
        return new NativeAdConnector(getFallbackAd());
    }
}
