/*
 * Holds a loaded native ad and drives its video: view state (activation, seek time, context),
 * one-time view and progress tracking, stop tracking, stop and error callbacks to the media state
 * listener, and the opening of the click, information and full screen pages. The one constructor
 * takes a Builder, whose click action defaults to FullScreen. The seek time links inline and full
 * screen playback: notifyProgress updates it, and prepareMediaView and openFullScreen start from
 * it.
 */
package net.nend.android.nativevideo.connector;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import net.nend.android.NendAdNative;
import net.nend.android.NendAdNativeMediaStateListener;
import net.nend.android.NendAdNativeMediaView;
import net.nend.android.NendAdNativeVideo;
import net.nend.android.common.request.tracking.TrackingSender;
import net.nend.android.internal.utilities.NendLog;
import net.nend.android.internal.utilities.s.VastAd;
import net.nend.android.nativevideo.activity.FullScreenVideoActivity;
import net.nend.android.video.ad.AdData;

import java.lang.ref.WeakReference;

/**
 * A loaded native ad: its ad data (a VAST ad whose impression, pause, complete and progress URLs
 * are its view, stop and progress events), or only a fallback ad when it has no video.
 */
public class BaseNativeAdConnector implements NendAdNativeVideo {

    public enum ClickAction {
        LP, FullScreen
    }

    public enum State {
        INACTIVE, ACTIVE
    }

    /**
     * Null when the ad has no video; prepareMediaView and openFullScreen read its videoPath
     * directly, so they need hasVideo() to be true.
     */
    private final AdData adData;
    private final ClickAction clickAction;
    private final Bundle adSettings;
    private final NendAdNative fallbackAd;
    private final TrackingSender trackingSender = new TrackingSender();
    /**
     * Starts as a reference to null, so get() returns null until a context is set; being weak, it
     * does not keep the context alive.
     */
    private WeakReference<Context> contextReference = new WeakReference<>(null);
    /**
     * activate only sets this to ACTIVE; its size arguments are not used here.
     */
    private State state = State.INACTIVE;
    private int seekTime = 0;
    /**
     * These two flags let the view and progress events go out at most once per connector.
     */
    private boolean viewEventSent = false;
    private boolean progressEventSent = false;

    public BaseNativeAdConnector(Builder builder) {
        adData = builder.adData;
        clickAction = builder.clickAction;
        adSettings = builder.adSettings;
        fallbackAd = builder.fallbackAd;
    }

    @Override
    public boolean hasVideo() {
        return adData != null;
    }

    @Override
    public NendAdNative getFallbackAd() {
        return fallbackAd;
    }

    public AdData getAdData() {
        return adData;
    }

    public ClickAction getClickAction() {
        return clickAction;
    }

    public Bundle getAdSettings() {
        return adSettings;
    }

    public WeakReference<Context> getContextReference() {
        return contextReference;
    }

    public void setContextReference(WeakReference<Context> contextReference) {
        this.contextReference = contextReference;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void activate(int minimumWidth, int minimumHeight) {
        state = State.ACTIVE;
    }

    public int getSeekTime() {
        return seekTime;
    }

    public void setSeekTime(int seekTime) {
        this.seekTime = seekTime;
    }

    public String getClickUrl() {
        return getVastAd() != null ? getVastAd().videoClickThrough : null;
    }

    private VastAd getVastAd() {
        return adData != null ? adData.vastAd : null;
    }

    /**
     * The view counts once, when the player reports RESULT_OK or playback passed the end.
     */
    protected boolean shouldSendViewEvent(int resultCode, boolean isPassEnd) {
        // Example: RESULT_OK (-1) with isPassEnd false sends, RESULT_CANCELED (0) with isPassEnd
        // true also sends, and any call after sendViewEvent returns false.
        return !viewEventSent && (resultCode == Activity.RESULT_OK || isPassEnd);
    }

    protected void sendViewEvent(Context context) {
        // Set before the null check, so an ad without a VastAd still counts as viewed and is not
        // asked again.
        viewEventSent = true;
        if (getVastAd() != null) {
            trackingSender.send(context, getVastAd().impressionUrl, TrackingSender.EventType.VIEW);
        }
    }

    protected void sendStopEvent(Context context, boolean isCompletion) {
        if (getVastAd() != null) {
            // Completion picks the complete URL, anything else the pause URL, both sent as the
            // STOP type.
            String url = isCompletion ? getVastAd().completeTrackingUrl : getVastAd().pauseTrackingUrl;
            trackingSender.send(context, url, TrackingSender.EventType.STOP);
        }
    }

    /**
     * Keeps the position played so far as the seek time, and sends the progress event once playback
     * passes the VAST progress offset.
     */
    protected void notifyProgress(Context context, int totalMsec, int remainingMsec) {
        // Example: totalMsec 30000 and remainingMsec 12000 give position 18000, saved as the seek
        // time; with progressOffsetSeconds 15 the threshold is 15000, so the progress URL goes out
        // now and never again.
        int position = totalMsec - remainingMsec;
        setSeekTime(position);
        VastAd vastAd = getVastAd();
        // A negative offset never sends the event.
        if (vastAd != null && !progressEventSent && vastAd.progressOffsetSeconds >= 0
                && position >= vastAd.progressOffsetSeconds * 1000) {
            progressEventSent = true;
            trackingSender.send(context, vastAd.progressTrackingUrl, TrackingSender.EventType.PROGRESS);
        }
    }

    /**
     * The full screen player stopped: the stop event goes out, and the listener hears of it while
     * the view is still in full screen.
     */
    protected void notifyFullScreenStop(Context context, int seekTime, boolean isCompletion, NendAdNativeMediaView mediaView,
                                        NendAdNativeMediaStateListener listener, boolean fullScreen) {
        // Sent whether or not a listener is set or the view is in full screen; only onStopPlay
        // gets the seek time.
        sendStopEvent(context, isCompletion);
        if (listener != null && fullScreen) {
            if (isCompletion) {
                listener.onCompletePlay(mediaView);
            } else {
                listener.onStopPlay(mediaView, seekTime);
            }
        }
    }

    protected void notifyError(int errorCode, String errorMessage, NendAdNativeMediaStateListener listener) {
        if (listener != null) {
            listener.onError(errorCode, errorMessage);
        }
    }

    protected void prepareMediaView(int minimumWidth, int minimumHeight, final NendAdNativeMediaView mediaView,
                                    final NendAdNativeMediaStateListener listener) {
        mediaView.setMinimumWidth(minimumWidth);
        mediaView.setMinimumHeight(minimumHeight);
        // Playback resumes at the saved seek time; player errors reach the listener with what as
        // the code and extra in the message.
        mediaView.prepare(adData.videoPath, seekTime, (mp, what, extra) -> {
            notifyError(what, "Failed to play the video (" + extra + ")", listener);
            return true;
        });
    }

    protected void openClickUrl(Context context, String url) {
        openUrl(context, url);
    }

    /**
     * Opens the information page, the VAST icon's click-through.
     */
    protected void openInformation(Context context) {
        if (getVastAd() != null) {
            openUrl(context, getVastAd().iconClickThrough);
        }
    }

    protected void openFullScreen(Activity activity, ResultReceiver resultReceiver) {
        Intent intent = new Intent(activity, FullScreenVideoActivity.class);
        intent.putExtra(FullScreenVideoActivity.EXTRA_RESULT_RECEIVER, resultReceiver);
        // These extras carry the video path and current seek time, so full screen play continues
        // where the inline view stopped.
        intent.putExtra(FullScreenVideoActivity.EXTRA_VIDEO_PATH, adData.videoPath);
        intent.putExtra(FullScreenVideoActivity.EXTRA_SEEK_TIME, seekTime);
        intent.putExtra(FullScreenVideoActivity.EXTRA_CLICK_URL, getClickUrl());
        activity.startActivity(intent);
    }

    private static void openUrl(Context context, String url) {
        // A missing context or an empty URL opens nothing; getClickUrl and the icon click-through
        // can be null.
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the context need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            NendLog.warn("No browser for " + url);
        }
    }

    public static class Builder {
        private AdData adData;
        /**
         * FullScreen unless setClickAction sets another action.
         */
        private ClickAction clickAction = ClickAction.FullScreen;
        private Bundle adSettings;
        private NendAdNative fallbackAd;

        public Builder setAdData(AdData adData) {
            this.adData = adData;
            return this;
        }

        public Builder setClickAction(ClickAction clickAction) {
            this.clickAction = clickAction;
            return this;
        }

        public Builder setAdSettings(Bundle adSettings) {
            this.adSettings = adSettings;
            return this;
        }

        public Builder setFallbackAd(NendAdNative fallbackAd) {
            this.fallbackAd = fallbackAd;
            return this;
        }
    }
}
