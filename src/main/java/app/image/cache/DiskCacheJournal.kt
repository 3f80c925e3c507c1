/*
 * Keeps a cache journal as one JSON text file, named by journalName, in the app's private files
 * directory, and runs each write, read and delete on the IO dispatcher. A write replaces the whole
 * file. A read parses the file back into a JSONObject. A read returns an empty object when the
 * file is missing or when reading or parsing throws; only the throwing case is logged and reported
 * to the client error controller.
 */
package app.image.cache

import android.content.Context
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DiskCacheJournal(private val journalName: String, private val clientErrorController: ClientErrorControllerIf) :
    CacheStorage {
    companion object {
        private const val FILE_READER_BUFFER_SIZE = 8192
    }

    override suspend fun writeJournal(context: Context, content: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // MODE_PRIVATE truncates any earlier journal, so after a write the file holds only
                // the given content, encoded as UTF-8 to match the reader.
                context.openFileOutput(journalName, Context.MODE_PRIVATE).use {
                    it.write(content.toByteArray())
                }
                true
            } catch (e: Exception) {
                HyprMXLog.d("Exception writing cache journal to disk")
                false
            }
        }
    }

    override suspend fun deleteJournal(context: Context): Boolean {
        return withContext(Dispatchers.IO) {
            // Returns false when no file existed or it could not be removed.
            File(context.filesDir, journalName).delete()
        }
    }

    override suspend fun readJournal(context: Context): JSONObject {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(context.filesDir, journalName)
                // A missing file is not treated as an error, so nothing is reported here.
                if (!file.exists()) {
                    JSONObject()
                } else {
                    file.bufferedReader(Charsets.UTF_8, FILE_READER_BUFFER_SIZE).use {
                        val contents = it.readText()
                        JSONObject(contents)
                    }
                }
            } catch (e: Exception) {
                val errorMessage = "Error loading $journalName from disk."
                HyprMXLog.e(errorMessage)
                clientErrorController.sendClientError(ErrorType.HYPRErrorTypeFailureToLoad, errorMessage, 2)
                JSONObject()
            }
        }
    }
}
