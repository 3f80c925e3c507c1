/*
 * Writes the kit's messages to the Android log at debug level under the caller's tag.
 */
package com.belrorix.adkit.internal

import android.util.Log

/** The kit's logger. */
class AdKitLogger {
  fun ads(tag: String, message: String) {
    Log.d(tag, message)
  }
}
