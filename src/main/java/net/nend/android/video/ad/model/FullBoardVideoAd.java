/*
 * Video ad data for the full-board format, adding a skip offset and an optional full-board object
 * to the base video ad. Instances come from a server response, from an existing full-board object,
 * or from a Parcel. The skip offset is read from the interstitial settings for MRAID and from the
 * parsed VAST ad for VAST, and is otherwise zero.
 */
package net.nend.android.video.ad.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.nend.android.NendAdFullBoard;

import org.json.JSONObject;

public class FullBoardVideoAd extends BaseVideoAd {
    public static final Parcelable.Creator<FullBoardVideoAd> CREATOR = new Parcelable.Creator<FullBoardVideoAd>() {
        @Override
        public FullBoardVideoAd createFromParcel(Parcel in) {
            return new FullBoardVideoAd(in);
        }

        @Override
        public FullBoardVideoAd[] newArray(int size) {
            return new FullBoardVideoAd[size];
        }
    };
    /**
     * Set only by fromFullBoard; null for ads built from JSON or a Parcel.
     */
    public NendAdFullBoard fullBoard;
    /**
     * Skip offset taken from the response.
     */
    public final int skipOffset;

    public static FullBoardVideoAd fromJson(JSONObject responseJson) {
        return new FullBoardVideoAd(responseJson);
    }

    /**
     * Starts from empty base fields. Because the empty markup makes isPlayable false, setClickUrl
     * leaves clickUrl empty and only forwards the blank key and URL to the superclass. The two
     * setters that follow also clear companionHtmlSource and htmlOnPlaying.
     */
    public static FullBoardVideoAd fromFullBoard(NendAdFullBoard fullBoard) {
        FullBoardVideoAd result = new FullBoardVideoAd();
        result.setClickUrl("", "");
        result.setClickThroughUrl("");
        result.setEndCardUrl("");
        result.fullBoard = fullBoard;
        return result;
    }

    private FullBoardVideoAd() {
        super();
        skipOffset = 0;
    }

    /**
     * Reads skipOffset after all base fields, matching the order in writeToParcel.
     */
    private FullBoardVideoAd(Parcel in) {
        super(in);
        skipOffset = in.readInt();
    }

    private FullBoardVideoAd(JSONObject responseJson) {
        super(responseJson);
        try {
            switch (adFormat) {
                case MRAID:
                    // A response without interstitial.skipOffset throws, and the catch below
                    // passes that error on.
                    skipOffset = responseJson
                            .getJSONObject("interstitial")
                            .getInt("skipOffset");
                    break;
                case VAST:
                    skipOffset = vastAd.skipOffsetSeconds;
                    break;
                default:
                    skipOffset = 0;
                    break;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(skipOffset);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
