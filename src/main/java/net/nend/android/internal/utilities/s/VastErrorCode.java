/*
 * Pairs each VAST error with the number getCode returns; the hundreds digit groups them: 1xx
 * response, 3xx wrapper, 4xx linear, 6xx companion, 9xx undefined.
 */
package net.nend.android.internal.utilities.s;

/**
 * VAST 3.0 error numbers, sent in the [ERRORCODE] macro of the error URL.
 */
public enum VastErrorCode {
  /**
   * Carries 0 and means no error was recorded; AdData compares a parse result against it.
   */
  NONE(0),
  XML_PARSING_ERROR(100),
  VAST_SCHEMA_VALIDATION_ERROR(101),
  VAST_VERSION_OF_RESPONSE_NOT_SUPPORTED(102),
  GENERAL_WRAPPER_ERROR(300),
  WRAPPER_LIMIT_REACHED(302),
  NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS(303),
  GENERAL_LINEAR_ERROR(400),
  FILE_NOT_FOUND(401),
  CANNOT_FIND_MEDIAFILE(403),
  GENERAL_COMPANIONADS_ERROR(600),
  CANNOT_FIND_COMPANION_RESOURCE_WITH_SUPPORTED_TYPE(604),
  UNDEFINED_ERROR(900);

  private final int code;

  VastErrorCode(final int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
