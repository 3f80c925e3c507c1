/*
 * Checks that BitmapCache keeps the first bitmap put under a key, ignores a later put for that
 * key, and returns null once the kept bitmap is recycled. Also checks that NativeAdDetector
 * reports false when called directly, while NativeVideoAdLoader().load() returns true.
 */
package net.nend.android.internal.utilities.q

import android.graphics.Bitmap
import net.nend.unity.plugin.NativeVideoAdLoader
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitmapCacheTest {
    @Test
    fun keepsTheFirstLiveBitmapAndDropsRecycledOnes() {
        val first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        BitmapCache.put("k", first)
        BitmapCache.put("k", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        assertSame(first, BitmapCache.get("k"))
        first.recycle()
        assertNull(BitmapCache.get("k"))
    }

    @Test
    fun detectsACallThroughAnAdapter() {
        assertFalse(NativeAdDetector.isRunningInAdapter())
        assertTrue(NativeVideoAdLoader().load())
    }
}
