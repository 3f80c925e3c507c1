/*
 * Keeps a core JavaScript bundle in a file under the app's private files directory, and falls back
 * to a bundled asset when that file is missing or unreadable. updateBuildVersion compares a build
 * number saved in private shared preferences with the compiled-in one and deletes the stored file
 * when they differ, so a script from another build is not reused. Every read, write, existence
 * check and delete resolves its file through getCoreJsFilePath.
 */
package app.ad.component

import android.content.Context
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CoreJsFileStore(
    private val applicationContext: Context
) : CoreJsSource {
    /**
     * Cached result of getCoreJsFilePath; null until its first call.
     */
    private var coreJsFilePath: String? = null

    /*
        Deletes the stored core JS when the SDK build version saved in the preferences
        differs from the current one, then saves the current build version.
     */
    override suspend fun updateBuildVersion() = withContext(Dispatchers.IO) {
        val hyprMXSharedPrefs = applicationContext.getSharedPreferences("hyprmx_prefs_internal", Context.MODE_PRIVATE)
        // A missing key reads as 0, which differs from SDK_BUILD_VERSION, so a fresh install also
        // takes the delete-and-save branch.
        val currentBuildVersion = hyprMXSharedPrefs.getInt(SDK_BUILD_VERSION_KEY, 0)
        if (currentBuildVersion != SDK_BUILD_VERSION) {
            deleteCoreJs()
            val editor = hyprMXSharedPrefs.edit()
            // apply writes the preference asynchronously rather than blocking this coroutine.
            editor.putInt(SDK_BUILD_VERSION_KEY, SDK_BUILD_VERSION).apply()
        }
    }

    suspend fun coreJsExists(): Boolean = fileExists(getCoreJsFilePath())

    override suspend fun writeCoreJs(contents: String): Boolean = withContext(Dispatchers.IO) {
        HyprMXLog.d("writetoCoreJSFile")
        writeFile(getCoreJsFilePath(), contents)
    }

    suspend fun readCoreJsFile(): String? = withContext(Dispatchers.IO) {
        readFile(getCoreJsFilePath())
    }

    override suspend fun deleteCoreJs(): Boolean = withContext(Dispatchers.IO) {
        val file = File(getCoreJsFilePath())
        try {
            // delete returns false when no file exists, so false does not by itself mean an error.
            file.delete()
        } catch (e: SecurityException) {
            HyprMXLog.e("Failed to delete core JS file", e)
            false
        }
    }

    /**
     * Builds filesDir/hyprMX_js/hyprMX_sdk_core.js on the first call, creating the directory if
     * needed, and returns the cached string afterwards.
     */
    suspend fun getCoreJsFilePath(): String = withContext(Dispatchers.IO) {
        coreJsFilePath
            ?: "${applicationContext.filesDir.absolutePath}/$DIRECTORY_NAME".let { fullDirectoryName ->
                val directory = File(fullDirectoryName)
                if (!directory.exists()) {
                    directory.mkdirs()
                }
                val path = "$fullDirectoryName/$FILE_NAME"
                coreJsFilePath = path
                path
            }
    }

    override suspend fun loadCoreJsFromAssets(): String = withContext(Dispatchers.IO) {
        val readAsset = {
            applicationContext.assets.open(ASSETS_FILE_NAME).bufferedReader().use {
                it.readText()
            }
        }

        if (!coreJsExists()) {
            readAsset()
        } else {
            // A file that exists but throws FileNotFoundException on opening makes readFile return
            // null, which falls back to the asset.
            readCoreJsFile() ?: readAsset()
        }
    }

    suspend fun fileExists(filePath: String): Boolean = File(filePath).exists()

    suspend fun writeFile(filePath: String, content: String): Boolean = withContext(Dispatchers.IO) {
        try {
            File(filePath).bufferedWriter().use {
                it.write(content)
            }
            true
        } catch (e: IOException) {
            // Only IOException is caught here; any other exception reaches the caller.
            HyprMXLog.e("Failed writing to file.")
            false
        }
    }

    suspend fun readFile(filePath: String): String? {
        return try {
            File(filePath).bufferedReader().use { it.readText() }
        } catch (e: FileNotFoundException) {
            HyprMXLog.e("Error reading file for path $filePath", e)
            // Only FileNotFoundException is turned into null; other read errors propagate.
            null
        }
    }

    companion object {
        private const val DIRECTORY_NAME = "hyprMX_js"
        private const val FILE_NAME = "hyprMX_sdk_core.js"
        private const val ASSETS_FILE_NAME = "sdk_core.min.js"
        private const val SDK_BUILD_VERSION_KEY = "sdk_build_version"
        /**
         * Changing this number makes the next updateBuildVersion call delete the stored core JS.
         */
        private const val SDK_BUILD_VERSION = 235
    }
}
