/*
 * Parses a VAST 3.0 XML response into immutable fields that describe one inline ad: its media
 * file, click-through and tracking URLs, companion end-card content, and skip and progress
 * offsets. The constructor parses once. Each field getter then walks from the root again through
 * getInlineAd, getCreatives, getLinear or getCompanion, so the same lookups repeat. Problems are
 * recorded in errorReporter, which keeps only the first code set, so the order of calls in the
 * constructor decides which error wins. Static helpers fill or strip bracketed URL macros and map
 * an ad-type string to a supported AdType.
 */
package net.nend.android.internal.utilities.s;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.nend.android.internal.utilities.p.XmlDocument;
import net.nend.android.internal.utilities.p.XmlElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class VastAd {
  public final String trackingUrl;
  public final String videoClickTrackingUrl;
  public final String companionClickTrackingUrl;
  public final String completeTrackingUrl;
  public final String skipTrackingUrl;
  public final String pauseTrackingUrl;
  public final String progressTrackingUrl;
  public final String impressionUrl;
  public final String errorUrl;
  public final String adTitle;
  public final String advertiser;
  public final String description;
  public final int skipOffsetSeconds;
  public final int progressOffsetSeconds;
  public final String iFrameResource;
  public final String companionHtmlSource;
  public final String resourceUrl;
  public final String companionClickThrough;
  public final String videoClickThrough;
  public final String iconClickThrough;
  public final String mediaFileUrl;
  /**
   * Instance initialisers run before the constructor body, so this reporter already exists when
   * parseXml and the getters record errors into it.
   */
  public VastErrorReporter errorReporter = new VastErrorReporter();
  /**
   * Double-brace initialisation: an anonymous ArrayList subclass filled in its own instance
   * initialiser, listing both AdType values.
   */
  static final ArrayList<AdType> supportedAdTypes = new ArrayList<AdType>() {
    {
      add(AdType.VAST);
      add(AdType.MRAID);
    }
  };

  public VastAd(final String responseBody) {
    // Parsing runs first, so a parse or version error is the code the reporter keeps; codes that
    // later getters try to set are then only logged as already set.
    final XmlDocument doc = parseXml(responseBody);

    // Getter order matters: this one runs first, so after parsing, the first code kept comes from
    // its inline, creative, linear or media-file checks.
    mediaFileUrl = getMediaFileUrl(doc);
    iconClickThrough = getIconClickThrough(doc);
    videoClickThrough = getVideoClickThrough(doc);
    companionClickThrough = getCompanionClickThrough(doc);
    iFrameResource = getIFrameResource(doc);
    companionHtmlSource = getCompanionHtmlSource(doc);
    resourceUrl = getResourceUrl(doc);
    progressOffsetSeconds = getProgressOffset(doc);
    skipOffsetSeconds = getSkipOffset(doc);
    adTitle = getAdTitle(doc);
    advertiser = getAdvertiser(doc);
    description = getDescription(doc);
    errorUrl = getErrorUrl(doc);
    impressionUrl = getImpressionUrl(doc);
    pauseTrackingUrl = getTrackingEventUrl(doc, TrackingEvent.PAUSE);
    skipTrackingUrl = getTrackingEventUrl(doc, TrackingEvent.SKIP);
    completeTrackingUrl = getTrackingEventUrl(doc, TrackingEvent.COMPLETE);
    progressTrackingUrl = getTrackingEventUrl(doc, TrackingEvent.PROGRESS);
    videoClickTrackingUrl = getVideoClickTracking(doc);
    companionClickTrackingUrl = getCompanionClickTracking(doc);
    trackingUrl = getFirstTrackingUrl(doc);

    validate();
  }

  @Nullable
  private String getDescription(XmlDocument doc) {
    String description = "";
    final XmlElement inlineAd = getInlineAd(doc);
    if (inlineAd != null) {
      final List<XmlElement> list = inlineAd.selectNodes("Description");
      if (!list.isEmpty()) {
        description = list.get(0).getText();
      }
    }
    // A missing InLine or Description, or an empty one, yields "" rather than null.
    return !TextUtils.isEmpty(description) ? description : "";
  }

  @Nullable
  private String getTrackingEventUrl(XmlDocument doc, TrackingEvent trackingEvent) {
    final XmlElement linear = getLinear(doc);
    if (linear != null) {
      for (XmlElement element : linear.selectNodes("TrackingEvents/Tracking")) {
        // The lowercased enum name must equal the event attribute; for example, PROGRESS matches
        // event="progress". The first matching Tracking wins and its trimmed text is the URL; no
        // match gives null.
        if (trackingEvent.toString().toLowerCase(Locale.ROOT).equals(element.getAttribute("event"))) {
          return element.getText();
        }
      }
    }
    return null;
  }

  public static String removeUnknownMacros(@Nullable String url) {
    if (!TextUtils.isEmpty(url)) {
      // Matches non-greedy bracket tokens: in "u?e=[ERRORCODE]&c=[CACHEBUSTING]" they are
      // "[ERRORCODE]" and "[CACHEBUSTING]", and only the second is unknown, giving
      // "u?e=[ERRORCODE]&c=". "[]" is not matched because at least one character is needed. The
      // matcher keeps reading the original string, so reassigning url inside the loop does not
      // disturb it.
      Matcher matcher = Pattern.compile("\\[.+?]").matcher(url);
      while (matcher.find()) {
        String group = matcher.group();
        if (!getKnownMacros().contains(group)) {
          // replace removes every occurrence of the token, not just this match.
          url = url.replace(group, "");
        }
      }
    }

    return url;
  }

  private static String toMacro(MacroType macroType) {
    return "[" + macroType.toString() + "]";
  }

  @NonNull
  public static String replaceMacro(@NonNull final MacroType macroType, @Nullable String url, @Nullable String replaceString) {
    // Both values must be non-empty; otherwise url is returned as given and unknown macros are not
    // stripped.
    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(replaceString)) {
      // Example: ERRORCODE with "405" turns "u?e=[ERRORCODE]&x=[FOO]" into "u?e=405&x=" once
      // unknown macros are stripped.
      url = url.replace(toMacro(macroType), replaceString);
      return removeUnknownMacros(url);
    }

    return url;
  }

  private static List<String> getKnownMacros() {
    // Rebuilt on every call; yields "[TIMESPENTVIEWING]" and "[ERRORCODE]".
    List<String> list = new ArrayList<>();
    for (MacroType macroType : MacroType.values()) {
      list.add(toMacro(macroType));
    }
    return list;
  }

  /**
   * Converts "HH:mm:ss" to seconds, e.g. "00:00:05" is 5 and "00:01:30" is 90. Null or empty gives
   * -1, as does an unparsable value such as "10%" (logged below API 26).
   */
  static int parseOffsetSeconds(String timeString) {
    if (!TextUtils.isEmpty(timeString)) {
      // On API 26+ ISO_LOCAL_TIME also accepts "00:05" (giving 300) and fractions: "00:00:05.500"
      // gives 5, because toSecondOfDay drops the fraction.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
          return LocalTime.parse(timeString, DateTimeFormatter.ISO_LOCAL_TIME).toSecondOfDay();
        } catch (DateTimeParseException e) {
          return -1;
        }
      }

      try {
        // Below API 26 the text needs hours, minutes and seconds, so "00:05" fails here and gives
        // -1, although API 26+ gives 300.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
        Date date = format.parse(timeString);
        if (date != null) {
          Calendar cal = Calendar.getInstance();
          cal.setTime(date);
          // The parser and the Calendar both use the default time zone, so the fields read back
          // are the ones parsed; for example, "01:02:03" gives 3600 + 120 + 3 = 3723.
          return (cal.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (cal.get(Calendar.MINUTE) * 60) + cal.get(Calendar.SECOND);
        }
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }

    return -1;
  }

  private String getAdvertiser(XmlDocument doc) {
    String advertiser = "";
    final XmlElement inlineAd = getInlineAd(doc);
    if (inlineAd != null) {
      final List<XmlElement> list = inlineAd.selectNodes("Advertiser");
      if (!list.isEmpty()) {
        advertiser = list.get(0).getText();
      }
    }
    // Same empty-string fallback as getDescription.
    return !TextUtils.isEmpty(advertiser) ? advertiser : "";
  }


  private void validate() {
  }

  @Nullable
  private String checkNotEmpty(@Nullable String clickThrough) {
    // Records the no-ads code for a null or empty value but still returns the value unchanged;
    // only the video and icon click-throughs pass through here.
    if (TextUtils.isEmpty(clickThrough)) {
      errorReporter.setErrorCode(VastErrorCode.NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS);
    }
    return clickThrough;
  }

  @Nullable
  private String getVideoClickThrough(final XmlDocument doc) {
    String videoClickThrough = "";
    final XmlElement linear = getLinear(doc);
    if (linear != null) {
      // selectText gives null when there is no ClickThrough, so the field can end up null rather
      // than "".
      videoClickThrough = linear.selectText("VideoClicks/ClickThrough");
    }
    return checkNotEmpty(videoClickThrough);
  }

  @Nullable
  private String getFirstTrackingUrl(final XmlDocument doc) {
    String tracking = "";
    final XmlElement companion = getCompanion(doc);
    if (companion != null) {
      // The companion's first Tracking is taken, whatever its event attribute says.
      final List<XmlElement> trackingEvents = companion.selectNodes("TrackingEvents/Tracking");
      if (!trackingEvents.isEmpty()) {
        tracking = trackingEvents.get(0).getText();
      }
    }
    return tracking;
  }

  @Nullable
  public static AdType parseAdType(@NonNull final String adType) throws JSONException {
    try {
      // valueOf is exact and case-sensitive: "VAST" works, while "vast" or " VAST" throws and
      // becomes the same JSONException as an unsupported type.
      final AdType result = AdType.valueOf(adType);
      if (!supportedAdTypes.contains(result)) {
        throw new JSONException("Unknown adType " + adType + ".");
      }
      return result;
    } catch (IllegalArgumentException e) {
      throw new JSONException("Unknown adType " + adType + ".");
    }
  }

  private XmlDocument parseXml(String responseBody) {
    final XmlDocument doc = new XmlDocument(responseBody);
    // IO_EXCEPTION has no case of its own and falls to UNDEFINED_ERROR; the version check runs
    // only after a successful parse.
    switch (doc.getParseError()) {
      case NONE:
        if (!isVast30(doc)) {
          errorReporter.setErrorCode(VastErrorCode.VAST_VERSION_OF_RESPONSE_NOT_SUPPORTED);
        }
        break;
      case PARSE_CONFIGURATION_EXCEPTION:
        errorReporter.setErrorCode(VastErrorCode.XML_PARSING_ERROR);
        break;
      case SAX_EXCEPTION:
        errorReporter.setErrorCode(VastErrorCode.VAST_SCHEMA_VALIDATION_ERROR);
        break;
      default:
        errorReporter.setErrorCode(VastErrorCode.UNDEFINED_ERROR);
        break;
    }
    return doc;
  }

  @Nullable
  private XmlElement getInlineAd(final XmlDocument doc) {
    XmlElement inline = null;
    final List<XmlElement> ads = doc.selectNodes("VAST/Ad");
    // Exactly one Ad is required; zero or several give null. Several InLine elements under that Ad
    // record WRAPPER_LIMIT_REACHED, after which the no-ads code below is only logged as already
    // set.
    if (ads.size() == 1) {
      final List<XmlElement> inlines = ads.get(0).selectNodes("InLine");
      if (!inlines.isEmpty()) {
        if (inlines.size() == 1) {
          inline = inlines.get(0);
        } else {
          errorReporter.setErrorCode(VastErrorCode.WRAPPER_LIMIT_REACHED);
        }
      }
    }
    // Many getters call this, so the code is attempted repeatedly; the reporter keeps whichever
    // came first.
    if (inline == null) {
      errorReporter.setErrorCode(VastErrorCode.NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS);
    }
    return inline;
  }

  @NonNull
  private List<XmlElement> getCreatives(final XmlDocument doc) {
    final XmlElement inlineAd = getInlineAd(doc);
    if (inlineAd != null) {
      final List<XmlElement> creatives = inlineAd.selectNodes("Creatives/Creative");
      if (!creatives.isEmpty()) {
        return creatives;
      }
    }
    // An empty list rather than null lets getLinear and getCompanion loop without a check.
    errorReporter.setErrorCode(VastErrorCode.NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS);
    return new ArrayList<>();
  }

  @Nullable
  private String getCompanionClickThrough(final XmlDocument doc) {
    String companionClickThrough = "";
    final XmlElement companion = getCompanion(doc);
    if (companion != null) {
      companionClickThrough = companion.selectText("CompanionClickThrough");
    }
    return companionClickThrough;
  }

  @Nullable
  private XmlElement getCompanion(final XmlDocument doc) {
    XmlElement companionElement = null;
    // Only the first Creative that has CompanionAds is examined. If its CompanionAds has no
    // Companion, the search stops with null instead of trying later creatives; otherwise its first
    // Companion is used.
    for (XmlElement element : getCreatives(doc)) {
      final List<XmlElement> companionAds = element.selectNodes("CompanionAds");
      if (!companionAds.isEmpty()) {
        final List<XmlElement> companions = companionAds.get(0).selectNodes("Companion");
        if (!companions.isEmpty()) {
          companionElement = companions.get(0);
        } else {
          errorReporter.setErrorCode(VastErrorCode.GENERAL_COMPANIONADS_ERROR);
        }
        break;
      }
    }
    return companionElement;
  }

  @Nullable
  private String getIFrameResource(final XmlDocument doc) {
    String iFrameResource = "";
    final XmlElement companion = getCompanion(doc);
    if (companion != null) {
      // selectText may give null, so a missing IFrameResource leaves null here, not ""; the other
      // companion and linear text lookups behave the same way.
      iFrameResource = companion.selectText("IFrameResource");
    }
    return iFrameResource;
  }

  /**
   * The companion's HTMLResource, the HTML shown as the end card.
   */
  @Nullable
  private String getCompanionHtmlSource(final XmlDocument doc) {
    String htmlSource = "";
    final XmlElement companion = getCompanion(doc);
    if (companion != null) {
      htmlSource = companion.selectText("HTMLResource");
    }
    return htmlSource;
  }

  /**
   * The companion's StaticResource, the URL of the resource its HTML uses.
   */
  @Nullable
  private String getResourceUrl(final XmlDocument doc) {
    String resourceUrl = "";
    final XmlElement companion = getCompanion(doc);
    if (companion != null) {
      resourceUrl = companion.selectText("StaticResource");
    }
    return resourceUrl;
  }

  @Nullable
  private String getErrorUrl(final XmlDocument doc) {
    String errorUrl = "";
    final XmlElement inlineAd = getInlineAd(doc);
    if (inlineAd != null) {
      final List<XmlElement> errors = inlineAd.selectNodes("Error");
      if (!errors.isEmpty()) {
        // Only the first Error element's trimmed text is used; getImpressionUrl likewise takes the
        // first Impression.
        errorUrl = errors.get(0).getText();
      }
    }
    return errorUrl;
  }

  @Nullable
  private String getImpressionUrl(final XmlDocument doc) {
    String impressionUrl = "";
    final XmlElement inlineAd = getInlineAd(doc);
    if (inlineAd != null) {
      final List<XmlElement> impressions = inlineAd.selectNodes("Impression");
      if (!impressions.isEmpty()) {
        impressionUrl = impressions.get(0).getText();
      }
    }
    return impressionUrl;
  }

  @Nullable
  private String getIconClickThrough(final XmlDocument doc) {
    String iconClickThrough = "";
    final XmlElement linear = getLinear(doc);
    if (linear != null) {
      final List<XmlElement> icons = linear.selectNodes("Icons/Icon");
      if (!icons.isEmpty()) {
        // Only the first Icon is read; a missing icon or IconClickThrough is then recorded through
        // checkNotEmpty.
        iconClickThrough = icons.get(0).selectText("IconClicks/IconClickThrough");
      }
    }
    return checkNotEmpty(iconClickThrough);
  }

  private boolean isVast30(final XmlDocument doc) {
    final List<XmlElement> vastList = doc.selectNodes("VAST");
    if (!vastList.isEmpty()) {
      // Exact string match: "3.0" passes, while "3" or "2.0" do not. A missing root VAST records
      // UNDEFINED_ERROR here, before parseXml tries to set the version error.
      return "3.0".equals(vastList.get(0).getAttribute("version"));
    } else {
      errorReporter.setErrorCode(VastErrorCode.UNDEFINED_ERROR);
    }

    return false;
  }

  /**
   * Reads the Linear's skipoffset attribute; if it is absent the result is -1.
   */
  private int getSkipOffset(final XmlDocument doc) {
    final XmlElement linear = getLinear(doc);
    if (linear != null) {
      // An absent attribute gives null, which parseOffsetSeconds maps to -1; a percentage form
      // such as "10%" also gives -1.
      return parseOffsetSeconds(linear.getAttribute("skipoffset"));
    }
    return -1;
  }

  @Nullable
  private String getAdTitle(final XmlDocument doc) {
    String adTitle = "";
    final XmlElement inlineAd = getInlineAd(doc);
    if (inlineAd != null) {
      final List<XmlElement> list = inlineAd.selectNodes("AdTitle");
      if (!list.isEmpty()) {
        adTitle = list.get(0).getText();
      }
    }
    return !TextUtils.isEmpty(adTitle) ? adTitle : "";
  }

  @Nullable
  private String getVideoClickTracking(final XmlDocument doc) {
    String videoClickTracking = "";
    final XmlElement linear = getLinear(doc);
    if (linear != null) {
      videoClickTracking = linear.selectText("VideoClicks/ClickTracking");
    }

    return videoClickTracking;
  }

  @Nullable
  private String getCompanionClickTracking(final XmlDocument doc) {
    String companionClickTracking = "";
    final XmlElement companion = getCompanion(doc);
    if (companion != null) {
      companionClickTracking = companion.selectText("CompanionClickTracking");
    }
    return companionClickTracking;
  }

  @Nullable
  private XmlElement getLinear(final XmlDocument doc) {
    XmlElement linear = null;
    for (XmlElement element : getCreatives(doc)) {
      // Only a creative whose sequence attribute is exactly "1" supplies the Linear, and creatives
      // without that attribute are skipped. The first such creative decides, even when it has no
      // Linear, which records GENERAL_LINEAR_ERROR.
      if ("1".equals(element.getAttribute("sequence"))) {
        final List<XmlElement> linearList = element.selectNodes("Linear");
        if (!linearList.isEmpty()) {
          linear = linearList.get(0);
        } else {
          errorReporter.setErrorCode(VastErrorCode.GENERAL_LINEAR_ERROR);
        }
        break;
      }
    }

    if (linear == null) {
      // Any failure to find a Linear also tries GENERAL_WRAPPER_ERROR, which is kept only if
      // nothing was recorded before.
      errorReporter.setErrorCode(VastErrorCode.GENERAL_WRAPPER_ERROR);
    }
    return linear;
  }

  @Nullable
  private String getMediaFileUrl(final XmlDocument doc) {
    String mediaFileUrl = "";
    final XmlElement linear = getLinear(doc);
    if (linear != null) {
      final List<XmlElement> mediaFiles = linear.selectNodes("MediaFiles/MediaFile");
      if (!mediaFiles.isEmpty()) {
        // The first MediaFile is taken as is, with no choice by type, size or bitrate.
        mediaFileUrl = mediaFiles.get(0).getText();
      } else {
        // With no MediaFile, FILE_NOT_FOUND is attempted first, so it wins over the
        // CANNOT_FIND_MEDIAFILE attempted below.
        errorReporter.setErrorCode(VastErrorCode.FILE_NOT_FOUND);
      }
    }

    if (TextUtils.isEmpty(mediaFileUrl)) {
      errorReporter.setErrorCode(VastErrorCode.CANNOT_FIND_MEDIAFILE);
    }
    return mediaFileUrl;
  }

  private int getProgressOffset(final XmlDocument doc) {
    final XmlElement linear = getLinear(doc);
    if (linear != null) {
      final List<XmlElement> trackingElements = linear.selectNodes("TrackingEvents/Tracking");
      for (XmlElement element : trackingElements) {
        // This reads the same first progress Tracking that getTrackingEventUrl uses for
        // progressTrackingUrl, so the offset and the URL belong together; for example,
        // offset="00:00:10" gives 10.
        if ("progress".equals(element.getAttribute("event"))) {
          return parseOffsetSeconds(element.getAttribute("offset"));
        }
      }
    }
    return -1;
  }

  public enum AdType {
    VAST, MRAID
  }

  public enum MacroType {
    /**
     * Each name in brackets forms a recognised macro token such as [ERRORCODE];
     * removeUnknownMacros keeps only these.
     */
    TIMESPENTVIEWING, ERRORCODE
  }

  public enum TrackingEvent {
    /**
     * Names are lowercased to match the event attribute of Tracking elements.
     */
    PAUSE, SKIP, COMPLETE, PROGRESS
  }
}
