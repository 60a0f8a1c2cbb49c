/*
 * Stand-in for androidx.media3's MediaItem, which no reachable registry serves: one playlist entry.
 */
package androidx.media3.common;

public final class MediaItem {
    public final String uri;

    private MediaItem(String uri) { this.uri = uri; }

    public static MediaItem fromUri(String uri) { return new MediaItem(uri); }
}
