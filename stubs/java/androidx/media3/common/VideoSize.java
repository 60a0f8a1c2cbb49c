/*
 * Stand-in for androidx.media3's VideoSize: the decoded picture's size.
 */
package androidx.media3.common;

public final class VideoSize {
    public final int width, height;
    public final float pixelWidthHeightRatio;

    public VideoSize(int width, int height) { this(width, height, 1f); }

    public VideoSize(int width, int height, float pixelWidthHeightRatio) {
        this.width = width; this.height = height; this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    }
}
