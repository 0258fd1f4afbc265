package app.core;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Gallery thumbnails keyed by media store image id; the capacity counts entries.
 */
public class ThumbnailCache extends LruCache<Long, Bitmap> {

    /**
     * sizeOf is not overridden, so each bitmap counts 1 and maxEntries is a number of bitmaps.
     */
    public ThumbnailCache(int maxEntries) {
        super(maxEntries);
    }
}
