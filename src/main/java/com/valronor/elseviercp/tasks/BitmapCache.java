/*
 * Memory cache for Volley's image loader that keys bitmaps by URL and evicts the least recently
 * used entries once their summed size, counted in kilobytes, passes the limit.
 */
package com.valronor.elseviercp.tasks;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache extends LruCache<String, Bitmap> implements com.android.volley.toolbox.ImageLoader.ImageCache {

    public BitmapCache() {
        this(defaultCacheSize());
    }

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    public static int defaultCacheSize() {
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Uses one eighth of the heap limit in KB; for example, a 256 MB heap gives 32768.
        return maxMemory / 8;
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Size in KB by integer division: a 100x100 ARGB_8888 bitmap (400 bytes per row) counts as
        // 39, and one under 1 KB counts as 0.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
