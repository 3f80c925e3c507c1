package net.nend.android.internal.utilities.video;

/**
 * Errors the SDK finds in a video ad on the client side, before anything is played.
 */
public enum NendVideoAdClientError {
  /**
   * This number is what VideoAdException.getCode carries.
   */
  INVALID_AD_DATA(601);

  private final int code;

  NendVideoAdClientError(final int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
