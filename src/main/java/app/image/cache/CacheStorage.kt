/*
 * Suspending reads, writes and deletes of a cache journal, each found through the given Context.
 */
package app.image.cache

import android.content.Context
import org.json.JSONObject

/**
 * Keeps a cache journal on disk.
 */
interface CacheStorage {
    suspend fun writeJournal(context: Context, content: String): Boolean
    suspend fun deleteJournal(context: Context): Boolean
    suspend fun readJournal(context: Context): JSONObject
}
