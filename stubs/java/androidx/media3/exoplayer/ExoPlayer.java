/*
 * Stand-in for androidx.media3's ExoPlayer, which no reachable registry serves. Nothing is decoded
 * or drawn: it keeps the playlist, the current item and position, play/pause and speed, and lets
 * the position run with the clock while playing. Each item's duration is read from the MP4's mvhd
 * box; a file without one has an unknown duration (TIME_UNSET).
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.SystemClock;
import android.view.TextureView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Computes the position only when it is read, from the clock and the speed since the last rebase,
 * and stores listeners without ever calling them, where ExoPlayer reports the decoded video size
 * through onVideoSizeChanged.
 */
public class ExoPlayer implements Player {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final class Builder {
        public Builder(Context context) {}
        public ExoPlayer build() { return new ExoPlayer(); }
    }

    private final List<MediaItem> items = new ArrayList<>();
    private final List<Long> durations = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private boolean playWhenReady, prepared, released;
    private int index;
    private long basePos, baseAt;
    private float speed = 1f;

    public void addMediaItem(MediaItem item) { items.add(item); durations.add(TIME_UNSET); }
    /**
     * The view is ignored; ExoPlayer renders frames into it.
     */
    public void setVideoTextureView(TextureView view) {}
    public void addListener(Listener l) { listeners.add(l); }

    public void prepare() {
        for (int i = 0; i < items.size(); i++) durations.set(i, mp4Duration(items.get(i).uri));
        prepared = true;
        rebase(0);
    }

    public void setPlayWhenReady(boolean play) { long p = getCurrentPosition(); playWhenReady = play; rebase(p); }
    public boolean getPlayWhenReady() { return playWhenReady; }

    public void setPlaybackParameters(PlaybackParameters params) { long p = getCurrentPosition(); speed = params.speed; rebase(p); }
    public PlaybackParameters getPlaybackParameters() { return new PlaybackParameters(speed); }

    public void seekTo(long positionMs) { seekTo(index, positionMs); }

    public void seekTo(int itemIndex, long positionMs) {
        if (itemIndex < 0 || itemIndex >= items.size()) throw new IndexOutOfBoundsException("item " + itemIndex);
        index = itemIndex;
        long d = durations.get(index);
        rebase(Math.max(0, d > 0 ? Math.min(positionMs, d) : positionMs));
    }

    public int getCurrentMediaItemIndex() { advance(); return index; }

    public long getDuration() { return items.isEmpty() ? TIME_UNSET : durations.get(index); }

    public long getCurrentPosition() { advance(); return basePos; }

    public void release() { released = true; playWhenReady = false; items.clear(); durations.clear(); listeners.clear(); index = 0; basePos = 0; }

    /** Lader positionen løbe med uret og går videre til næste segment ved enden af det aktuelle. */
    private void advance() {
        if (!prepared || released || !playWhenReady || items.isEmpty()) return;
        long now = SystemClock.elapsedRealtime();
        long pos = basePos + (long) ((now - baseAt) * speed);
        long d = durations.get(index);
        while (d > 0 && pos >= d && index < items.size() - 1) { pos -= d; index++; d = durations.get(index); }
        if (d > 0 && pos > d) pos = d;
        basePos = pos; baseAt = now;
    }

    private void rebase(long pos) { basePos = pos; baseAt = SystemClock.elapsedRealtime(); }

    /** Varighed i ms fra moov/mvhd-boksen, ellers TIME_UNSET. */
    static long mp4Duration(String uri) {
        String path = uri.startsWith("file://") ? uri.substring(7) : uri;
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(path)))) {
            while (true) {
                long size = in.readInt() & 0xFFFFFFFFL;
                String type = new String(new byte[] {in.readByte(), in.readByte(), in.readByte(), in.readByte()}, "US-ASCII");
                if ("moov".equals(type)) continue;   // gå ned i moov
                if ("mvhd".equals(type)) {
                    int version = in.readByte();
                    in.skipBytes(3 + (version == 1 ? 16 : 8));
                    long timescale = in.readInt() & 0xFFFFFFFFL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    return timescale > 0 ? duration * 1000 / timescale : TIME_UNSET;
                }
                if (size < 8) return TIME_UNSET;
                in.skipBytes((int) (size - 8));
            }
        } catch (Exception e) {
            return TIME_UNSET;
        }
    }
}
