package app.core;

import android.net.Uri;

/**
 * One frame of the animation: its image, size and delay in 1/60 s.
 */
public class FrameInfo {

    public Uri uri;
    public int width;
    public int height;
    public int delay;

    public FrameInfo() {
    }

    /**
     * Copies field by field; both frames then refer to the same Uri object.
     */
    public FrameInfo(FrameInfo other) {
        this.uri = other.uri;
        this.width = other.width;
        this.height = other.height;
        this.delay = other.delay;
    }
}
