/*
 * Saves a bitmap at full quality through the MediaStore into the Pictures folder of the primary
 * external volume. It picks PNG or JPEG from the file name's extension. The row is inserted as
 * pending, filled through the content resolver and then marked not pending, and the path of its
 * content URI is returned.
 */
package app.image.cache

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.provider.MediaStore
import java.io.File

class MediaStoreImageSaver(private val appContext: Context) : ImageSaver {
    override fun saveImage(fileName: String, bitmap: Bitmap): String? {
        val compressFormat: CompressFormat
        val mimeType: String

        // Anything without a .png extension is stored as JPEG
        if (File(fileName).extension.equals("png", ignoreCase = true)) {
            compressFormat = CompressFormat.PNG
            mimeType = "image/png"
        } else {
            compressFormat = CompressFormat.JPEG
            mimeType = "image/jpeg"
        }
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/")
            // IS_PENDING set to 1 keeps the item hidden from other apps while its bytes are being
            // written.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = appContext.contentResolver.insert(
            MediaStore.Images.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY
            ), contentValues
        )

        // Returns null when the insert gives no URI or no output stream can be opened for it.
        return uri?.let { imageUri ->
            appContext.contentResolver.openOutputStream(imageUri)?.use { stream ->
                bitmap.compress(compressFormat, 100, stream)
            } ?: return null
            // Clearing the values first makes the update change only IS_PENDING, so the name, type
            // and folder stay as inserted.
            contentValues.clear()
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
            appContext.contentResolver.update(imageUri, contentValues, null, null)
            imageUri.path
        }
    }
}
