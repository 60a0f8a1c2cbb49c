/*
 * Stand-in for androidx.media3's Player: only the listener the project implements.
 */
package androidx.media3.common;

public interface Player {
    interface Listener {
        default void onVideoSizeChanged(VideoSize videoSize) {}
    }
}
