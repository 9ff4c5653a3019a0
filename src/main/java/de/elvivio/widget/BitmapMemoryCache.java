/*
 * Holds a single LruCache of bitmaps whose budget is counted in bytes. Once the total would pass
 * an eighth of the heap limit, the least recently used bitmaps are evicted.
 */
package de.elvivio.widget;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide cache of decoded bitmaps, by key, using at most an eighth of the heap.
 */
public class BitmapMemoryCache {

    private static final BitmapMemoryCache INSTANCE = new BitmapMemoryCache();

    private final LruCache<String, Bitmap> cache;

    public static BitmapMemoryCache getInstance() {
        return INSTANCE;
    }

    private BitmapMemoryCache() {
        // For example, a maxMemory of 256 MB gives 32 MB. The min keeps the int cast from
        // overflowing.
        int maxBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Must use the same unit as maxBytes; if each entry counted as 1, the limit would
                // be a count of bitmaps.
                return bitmap.getByteCount();
            }
        };
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
