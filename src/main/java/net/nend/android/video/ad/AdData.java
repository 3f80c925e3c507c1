package net.nend.android.video.ad;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import net.nend.android.internal.utilities.s.VastAd;
import net.nend.android.internal.utilities.s.VastErrorCode;
import net.nend.android.video.exception.VastException;

import org.json.JSONObject;

/**
 * An ad from the ad response: "adType" is VAST or MRAID, "adm" the VAST document or the MRAID
 * markup. The parsed VastAd is not parcelled.
 */
public class AdData implements Parcelable {
    public static final Parcelable.Creator<AdData> CREATOR = new Parcelable.Creator<AdData>() {
        @Override
        public AdData createFromParcel(Parcel in) {
            return new AdData(in);
        }

        @Override
        public AdData[] newArray(int size) {
            return new AdData[size];
        }
    };

    public final VastAd.AdType adFormat;
    public final VastAd vastAd;
    public final String videoUrl;
    // The video to play: the URL until a cached file takes its place.
    public String videoPath;
    private final Bundle clickUrls;

    /**
     * Empty ad: no format and empty URLs, so isAvailable is false.
     */
    public AdData() {
        adFormat = null;
        vastAd = null;
        videoUrl = "";
        videoPath = "";
        clickUrls = new Bundle();
    }

    public AdData(Parcel in) {
        // Reads in the order writeToParcel writes: format, video URL, path, click URLs.
        String format = in.readString();
        adFormat = format == null ? null : VastAd.AdType.valueOf(format);
        // vastAd is never parcelled; an ad read back from a parcel has only its URLs.
        vastAd = null;
        videoUrl = in.readString();
        videoPath = in.readString();
        clickUrls = in.readBundle(getClass().getClassLoader());
    }

    /**
     * A VAST document whose parse recorded an error code throws VastException with that code and
     * the document's error URL.
     */
    public AdData(JSONObject responseJson) {
        try {
            adFormat = VastAd.parseAdType(responseJson.getString("adType"));
            clickUrls = new Bundle();
            if (adFormat == VastAd.AdType.VAST) {
                vastAd = new VastAd(responseJson.getString("adm"));
                if (vastAd.errorReporter.getErrorCode() != VastErrorCode.NONE) {
                    throw new VastException(vastAd.errorReporter.getErrorCode(), vastAd.errorUrl);
                }
                videoUrl = vastAd.mediaFileUrl;
            } else {
                vastAd = null;
                videoUrl = "";
            }
            videoPath = videoUrl;
        } catch (Throwable e) {
            // Rethrown as is, so callers get the VastException or JSONException itself, not a
            // wrapper.
            throw sneakyThrow(e);
        }
    }

    public void setClickUrl(String key, String url) {
        clickUrls.putString(key, url);
    }

    public boolean isAvailable() {
        // Only the video URL is checked; MRAID data has an empty one, so it is never available
        // here.
        return isResourceAvailable(videoUrl);
    }

    protected boolean isResourceAvailable(String url) {
        return URLUtil.isValidUrl(url);
    }

    /**
     * Playable ads are the MRAID ones, played as a page instead of a video.
     */
    public boolean isPlayable() {
        return adFormat == VastAd.AdType.MRAID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The format goes as its name, null kept as null, matching valueOf on the way in.
        dest.writeString(adFormat == null ? null : adFormat.name());
        dest.writeString(videoUrl);
        dest.writeString(videoPath);
        dest.writeBundle(clickUrls);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the Throwable leaves unchanged; the return type only lets callers
        // write throw.
        throw (T) thrown;
    }
}
