/*
 * Declares what a native video view calls on a loaded ad: activation with a minimum size, video,
 * ad and information clicks, view and stop events from the player, a media state listener, and a
 * seek time that can be read and set.
 */
package net.nend.android.internal.connectors;

import android.app.Activity;

import net.nend.android.NendAdNativeMediaStateListener;

/**
 * What the app's native video views call on a loaded native video ad.
 */
public interface NendNativeVideoAdConnector {
    void sendEventVideoView(Activity activity, int resultCode, boolean isPassEnd);

    void activate(int minimumWidth, int minimumHeight);

    void clickVideo(Activity activity, int seekTime);

    void clickAd(Activity activity);

    void clickInformation(Activity activity);

    void sendEventVideoStop(Activity activity, boolean isCompletion);

    void setMediaStateListener(NendAdNativeMediaStateListener listener);

    String getVideoPath();

    int getSeekTime();

    void setSeekTime(int seekTime);

    String getClickUrl();

    NendNativeAdConnector getFallbackAdConnector();
}
