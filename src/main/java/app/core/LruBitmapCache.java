package app.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;

/**
 * Frame list thumbnails keyed by image URI; the capacity counts entries.
 */
public class LruBitmapCache extends LruCache<Uri, Bitmap> {

    /**
     * sizeOf is not overridden, so each bitmap counts 1 and maxEntries is a number of bitmaps.
     */
    public LruBitmapCache(int maxEntries) {
        super(maxEntries);
    }
}
