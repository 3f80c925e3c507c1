/*
 * Builds the shared data of a video ad from a server JSON response or from a Parcel, and writes it
 * back to a Parcel. The JSON constructor picks one of two shapes by the inherited adFormat. MRAID
 * ads keep their markup and leave the resource fields empty, while other formats take their
 * companion resource and assets from the inherited vastAd and the response. isPlayable decides
 * which value isAvailable checks and whether setClickUrl keeps the URL locally. The Parcel
 * constructor and writeToParcel must read and write the same fields in the same order.
 */
package net.nend.android.video.ad.model;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import net.nend.android.internal.utilities.s.VastAd;
import net.nend.android.internal.utilities.s.VastErrorCode;
import net.nend.android.internal.utilities.vast.VastResourceUtils;
import net.nend.android.internal.utilities.video.NendVideoAdClientError;
import net.nend.android.video.ad.AdData;
import net.nend.android.video.exception.VastException;
import net.nend.android.video.exception.VideoAdException;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseVideoAd extends AdData {
    public static final Parcelable.Creator<BaseVideoAd> CREATOR = new Parcelable.Creator<BaseVideoAd>() {
        @Override
        public BaseVideoAd createFromParcel(Parcel in) {
            return null;
        }

        @Override
        public BaseVideoAd[] newArray(int size) {
            return null;
        }
    };

    public final String markup;
    public final String resourceUrl;
    public final String resourcePath;
    public String clickUrl;
    public final String[] assets;
    public String clickThroughUrl;
    public String endCardUrl;
    public String companionHtmlSource;
    public String htmlOnPlaying;
    /**
     * When true, no asset list is kept even if the response carries one.
     */
    public final boolean disableFileCache;

    private void initPlayable() {
    }

    public BaseVideoAd() {
        super();
        disableFileCache = false;
        markup = "";
        resourceUrl = "";
        resourcePath = "";
        clickUrl = "";
        assets = new String[0];
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them after the superclass data.
     * companionHtmlSource and htmlOnPlaying are not carried, so they are null on the rebuilt
     * object.
     */
    public BaseVideoAd(Parcel in) {
        super(in);
        resourceUrl = in.readString();
        resourcePath = in.readString();
        assets = in.createStringArray();
        clickThroughUrl = in.readString();
        endCardUrl = in.readString();
        clickUrl = in.readString();
        markup = in.readString();
        // The boolean is stored as a native boolean from API 29 on and as an int 1 or 0 before,
        // matching writeToParcel on the same device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            disableFileCache = in.readBoolean();
        } else {
            disableFileCache = in.readInt() == 1;
        }
    }

    public BaseVideoAd(JSONObject responseJson) {
        super(responseJson);
        try {
            // An absent or JSON-null flag counts as false.
            if (responseJson.isNull("disableFileCache")) {
                disableFileCache = false;
            } else {
                disableFileCache = responseJson.getBoolean("disableFileCache");
            }
            if (adFormat == VastAd.AdType.MRAID) {
                markup = responseJson.getString("adm");
                // isPlayable needs the markup to be a non-empty valid URL, so an MRAID response
                // whose adm fails that is rejected here.
                if (!isPlayable()) {
                    throw new VideoAdException(NendVideoAdClientError.INVALID_AD_DATA.getCode(), "Not found playable html...");
                }
                resourceUrl = "";
                resourcePath = "";
                assets = new String[0];
                initPlayable();
            } else {
                // Both the companion HTML and the resource URL must be non-empty, otherwise the ad
                // fails with a VAST error that carries the ad's error URL.
                if (TextUtils.isEmpty(vastAd.companionHtmlSource) || TextUtils.isEmpty(vastAd.resourceUrl)) {
                    throw new VastException(VastErrorCode.CANNOT_FIND_COMPANION_RESOURCE_WITH_SUPPORTED_TYPE, vastAd.errorUrl);
                }
                markup = "";
                resourceUrl = vastAd.resourceUrl;
                // Also stores the companion HTML in companionHtmlSource before deriving the
                // resource path from it.
                resourcePath = VastResourceUtils.getResourcePath(companionHtmlSource = vastAd.companionHtmlSource);
                htmlOnPlaying = responseJson.isNull("htmlOnPlaying")
                        ? ""
                        : responseJson.getString("htmlOnPlaying");
                // For example, a response with three assets yields a three-element array, but an
                // empty array when disableFileCache is true.
                if (responseJson.isNull("assets") || disableFileCache) {
                    assets = new String[0];
                } else {
                    JSONArray assetsArray = responseJson.getJSONArray("assets");
                    assets = new String[assetsArray.length()];
                    for (int i = 0; i < assets.length; i++) {
                        assets[i] = assetsArray.getString(i);
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, including the exceptions thrown above and JSON lookups on missing keys,
            // reaches the caller unchanged.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void setClickUrl(String key, String url) {
        // The URL is kept locally only for playable ads, but it is always passed on to the
        // superclass.
        if (isPlayable()) {
            clickUrl = url;
        }
        super.setClickUrl(key, url);
    }

    @Override
    public boolean isAvailable() {
        // Playable ads are checked against their markup, all others against the inherited
        // videoUrl.
        if (isPlayable()) {
            return isResourceAvailable(markup);
        } else {
            return isResourceAvailable(videoUrl);
        }
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
        // Setting a click-through URL clears the companion HTML.
        companionHtmlSource = null;
    }

    public void setEndCardUrl(String endCardUrl) {
        this.endCardUrl = endCardUrl;
        // Setting an end card URL clears the HTML shown during playback.
        htmlOnPlaying = null;
    }

    @Override
    public boolean isPlayable() {
        // True only when markup is non-empty, is a valid URL per URLUtil, and the superclass also
        // reports playable. For example, an empty markup gives false whatever the superclass says.
        return !(TextUtils.isEmpty(markup) || !URLUtil.isValidUrl(markup)) && super.isPlayable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(resourceUrl);
        dest.writeString(resourcePath);
        dest.writeStringArray(assets);
        dest.writeString(clickThroughUrl);
        dest.writeString(endCardUrl);
        dest.writeString(clickUrl);
        dest.writeString(markup);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dest.writeBoolean(disableFileCache);
        } else {
            dest.writeInt(disableFileCache ? 1 : 0);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
