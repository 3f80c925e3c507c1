package net.nend.android.internal.utilities.p;

/**
 * Why an XmlDocument could not be parsed; NONE after a clean parse.
 */
public enum ParseError {
  /**
   * NONE is the only value that means the document parsed.
   */
  NONE, PARSE_CONFIGURATION_EXCEPTION, SAX_EXCEPTION, IO_EXCEPTION
}
