/*
 * Holds one process-wide LRU cache of bitmaps keyed by string, capped at an eighth of the maximum
 * heap, with sizes counted in kilobytes; lookups evict bitmaps that were recycled elsewhere.
 */
package net.nend.android.internal.utilities.q;

import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BitmapCache {
  private static final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
  /**
   * For example, a 256 MB heap is 262144 KB, giving a cap of 32768 KB.
   */
  private static final int cacheSize = maxMemoryKb / 8;
  private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
    @Override
    protected int sizeOf(String key, Bitmap value) {
      // Sizes in kilobytes so they share units with the cap.
      return value.getByteCount() / 1024;
    }
  };

  @Nullable
  public static Bitmap get(@NonNull String key) {
    Bitmap bitmap = cache.get(key);
    // drop entries whose bitmap has already been recycled
    if (bitmap != null && bitmap.isRecycled())  {
      cache.remove(key);
      bitmap = null;
    }
    return bitmap;
  }

  public static void put(@NonNull String key, Bitmap bitmap) {
    // A live bitmap already under the key is kept and the new one dropped; a missing or recycled
    // one is replaced.
    Bitmap cached = get(key);
    if (cached == null || cached.isRecycled()) {
      cache.put(key, bitmap);
    }
  }
}
