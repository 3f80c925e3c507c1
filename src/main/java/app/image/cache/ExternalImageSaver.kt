/*
 * Writes a bitmap as a file into the shared Pictures directory on external storage. It then passes
 * the file to the media scan helper and returns the file's path, or null if writing threw an
 * IOException.
 */
package app.image.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.os.Environment
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ExternalImageSaver(private val appContext: Context) : ImageSaver {
    override fun saveImage(fileName: String, bitmap: Bitmap): String? {
        // The folder is created on demand, so a save can proceed even when Pictures does not exist
        // yet.
        val baseDir = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES)
        if (!baseDir.exists()) {
            baseDir.mkdirs()
        }
        return try {
            val imageFile = File(baseDir, fileName)
            // Always JPEG, whatever extension fileName has.
            // Closed before scanFile so the file is complete on disk.
            FileOutputStream(imageFile).use { fos ->
                bitmap.compress(CompressFormat.JPEG, 100, fos)
                fos.flush()
            }
            PermissionUtils.scanFile(appContext, imageFile.absolutePath)
            // Returns the path built from baseDir and fileName, not the absolute path handed to
            // the scan.
            imageFile.path
        } catch (e: IOException) {
            HyprMXLog.e("Exception when trying to store a picture", e)
            null
        }
    }
}
