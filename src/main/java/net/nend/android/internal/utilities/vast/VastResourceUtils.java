package net.nend.android.internal.utilities.vast;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class VastResourceUtils {
  private VastResourceUtils() {
  }

  /**
   * The file name the companion HTML is kept under, relative to the ad's cache folder: the MD5 of
   * the source in hex plus ".html", so the same source always maps to the same file.
   */
  @NonNull
  public static String getResourcePath(@NonNull final String htmlSource) {
    try {
      final byte[] digest = MessageDigest.getInstance("MD5").digest(htmlSource.getBytes(StandardCharsets.UTF_8));
      final StringBuilder builder = new StringBuilder();
      for (byte b : digest) {
        // %02x keeps leading zeros: byte 0x0a gives "0a", so the name is always 32 hex digits plus
        // ".html".
        builder.append(String.format("%02x", b));
      }
      return builder.append(".html").toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide MD5, so this is not expected.
      throw new IllegalStateException(e);
    }
  }
}
