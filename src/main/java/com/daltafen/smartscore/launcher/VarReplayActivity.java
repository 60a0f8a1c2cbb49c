/*
 * Plays recorded video segments full screen as one ExoPlayer playlist, with a seek bar,
 * play/pause, three speed buttons and a back button, all built in code. onCreate takes segment
 * paths from the "segments" extra, keeping only files that exist, or else from VarRecorder. If
 * none are left it shows only a message and a back button. Otherwise it queues the segments, seeks
 * into the last one, and derives each segment's wall-clock start from its file modification time
 * minus its metadata duration. A 200 ms ticker on the main thread then updates the seek bar and
 * the time text, and the player is released when the activity finishes or is destroyed.
 */
package com.daltafen.smartscore.launcher;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fuldskærms VAR-afspilning af de optagede segmenter via Media3/ExoPlayer.
 *
 * Afspilleren har en progress-bar med tid/hastighed/pause+tilbage-knapper.
 */
public final class VarReplayActivity extends Activity {

    /**
     * Main-looper handler that drives the ticker; its callbacks are removed in onPause when
     * finishing and in onDestroy.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Stays null when no segments are found, and is set back to null after release, so the callers
     * check it before use.
     */
    private ExoPlayer player;
    private SeekBar seek;
    private TextView time;
    private Button playBtn;
    /**
     * True while the user holds the thumb, so the ticker does not overwrite the position being
     * dragged.
     */
    private boolean dragging = false;
    /**
     * Selected playback rate; highlightSpeed compares it with each button's value within 0.001.
     */
    private float speed = 1.0f;
    private TextView headerClock;
    private long[] segStartWall; // start-tid (wall) pr. segment — ankeret til CLOCK-tiden
    /**
     * Formats in the device's default time zone; it is used only from onCreate and the main-thread
     * ticker.
     */
    private final SimpleDateFormat CLOCK = new SimpleDateFormat("HH:mm:ss", Locale.US);

    /**
     * Reposts itself every 200 ms even while player is null, until its callbacks are removed.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (player != null) {
                long dur = Math.max(0, player.getDuration());
                long pos = Math.max(0, player.getCurrentPosition());
                // Scales position to the 0..1000 range set by seek.setMax; e.g. pos 30000 and dur
                // 120000 give 250, with the multiply done in long.
                if (!dragging && dur > 0) seek.setProgress((int) (pos * 1000L / dur));
                if (time != null) time.setText("kl. " + currentWallClock() + "   " + fmt(pos) + " / " + fmt(dur));
            }
            ui.postDelayed(this, 200);
        }
    };

    /**
     * Converts dp to pixels and truncates, so at density 2.0 dp(14) gives 28.
     */
    private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // An explicit "mirror" extra wins over the recorder's setting; a scaleX of -1 flips the
        // picture horizontally.
        boolean mirror = getIntent() != null && getIntent().hasExtra("mirror")
                ? getIntent().getBooleanExtra("mirror", false)
                : VarRecorder.get(this).isMirror();
        TextureView view = new TextureView(this);
        view.setScaleX(mirror ? -1f : 1f);
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // If the extra is present but none of its files exist, segments ends up empty and the
        // empty-state path runs, with no fallback to VarRecorder.
        final String[] intentSegs = (getIntent() != null) ? getIntent().getStringArrayExtra("segments") : null;
        final List<String> segments;
        if (intentSegs != null && intentSegs.length > 0) {
            List<String> filtered = new ArrayList<>();
            for (String s : intentSegs) {
                if (s != null && new File(s).exists()) filtered.add(s);
            }
            segments = filtered;
        } else {
            segments = VarRecorder.segments(this);
        }
        // No player or ticker is created on this path, so onPause and onDestroy find player null.
        if (segments.isEmpty()) {
            TextView msg = new TextView(this);
            msg.setText("Ingen VAR-optagelse klar endnu — prøv igen om et øjeblik");
            msg.setTextColor(Color.WHITE); msg.setTextSize(22);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT); lp.gravity = Gravity.CENTER;
            root.addView(msg, lp);
            setContentView(root); root.addView(backButton(), topEnd());
            return;
        }

        player = new ExoPlayer.Builder(this).build();
        // Playlist order follows the list, so media item index i lines up with segStartWall[i].
        for (String seg : segments) player.addMediaItem(MediaItem.fromUri("file://" + seg));
        player.setVideoTextureView(view);
        // Resizes the TextureView each time the decoded video size is reported.
        player.addListener(new Player.Listener() {
            @Override public void onVideoSizeChanged(VideoSize size) { fitVideo(view, root, size); }
        });
        player.setPlayWhenReady(true);
        player.prepare();
        // Start 170 s inde i det seneste segment.
        try { player.seekTo(segments.size() - 1, 170000L); } catch (Throwable ignore) {}

        // Til HH:MM:SS-urtiden pr. segment: finish-tid (fil-mtime) - durationMs = starttid,
        // varigheden fra Android-metadata (udføres kun én gang pr. afspilning, ikke i ticker-loop).
        segStartWall = new long[segments.size()];
        // The loop runs at least once here and overwrites this value, so after the loop it holds
        // the last segment's modification time.
        long lastMtime = System.currentTimeMillis();
        for (int i = 0; i < segments.size(); i++) {
            // File.lastModified returns 0 for a file that has gone missing.
            lastMtime = new File(segments.get(i)).lastModified();
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            long dur = 0;
            try {
                mmr.setDataSource(segments.get(i));
                String s = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Duration is in milliseconds; any failure leaves 0. E.g. a modification time of
                // 12:05:00 and a duration of 300000 give a start of 12:00:00.
                if (s != null) dur = Long.parseLong(s.trim());
            } catch (Throwable ignore) {
                dur = 0;
            }
            // Release has its own try, so a failure there still lets the start time be stored.
            try { mmr.release(); } catch (Throwable ignore) {}
            segStartWall[i] = lastMtime - dur;
        }
        headerClock = new TextView(this);
        headerClock.setTextColor(0xFFE5E7EB); headerClock.setTextSize(18);
        headerClock.setTypeface(Typeface.DEFAULT_BOLD);
        headerClock.setBackground(roundedBg(0xCC18181B));
        headerClock.setPadding(dp(16), dp(8), dp(16), dp(8));
        // Spans from the first segment's derived start to the last segment's modification time.
        headerClock.setText("🎞 Optaget kl. " + CLOCK.format(new Date(segStartWall[0])) + " – " + CLOCK.format(new Date(lastMtime)));
        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.gravity = Gravity.TOP | Gravity.START; hlp.topMargin = dp(16); hlp.leftMargin = dp(20);
        root.addView(headerClock, hlp);

        // --- kontrolpanel ---
        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setBackgroundColor(0xCC000000);
        controls.setPadding(dp(24), dp(10), dp(24), dp(22));

        LinearLayout timeRow = new LinearLayout(this);
        timeRow.setOrientation(LinearLayout.HORIZONTAL);
        timeRow.setGravity(Gravity.CENTER_VERTICAL);
        time = new TextView(this);
        time.setTextColor(0xFFFFFFFF); time.setTextSize(20);
        time.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        time.setText("--:--:--");
        time.setMinWidth(dp(230));
        seek = new SeekBar(this);
        seek.setMax(1000);
        seek.setMinimumHeight(dp(64));

        // Tyk rundet spor + klippet fremskridt.
        GradientDrawable track = new GradientDrawable();
        track.setColor(0xFF3F3F46); track.setCornerRadius(dp(10)); track.setSize(0, dp(20));
        GradientDrawable prog = new GradientDrawable();
        prog.setColor(0xFF10B981); prog.setCornerRadius(dp(10)); prog.setSize(0, dp(20));
        // SeekBar sets the level of the android.R.id.progress layer, and the ClipDrawable shows
        // that share of the green bar from the start edge.
        ClipDrawable clip = new ClipDrawable(prog, Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{track, clip});
        layers.setId(0, android.R.id.background); layers.setId(1, android.R.id.progress);
        seek.setProgressDrawable(layers);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL); thumb.setColor(0xFFFFFFFF);
        thumb.setSize(dp(52), dp(52)); thumb.setStroke(dp(4), 0xFF10B981);
        // Offset 0 and no split track keep the rounded track continuous under the thumb.
        seek.setThumb(thumb); seek.setThumbOffset(0); seek.setSplitTrack(false);

        LinearLayout.LayoutParams seekLp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        seekLp.leftMargin = dp(22); seekLp.rightMargin = dp(14);
        seek.setLayoutParams(seekLp);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Ticker updates arrive with fromUser false, so only touches seek. The seek uses
                // the current item's duration; e.g. a duration of 300000 with p=500 seeks to
                // 150000 within that segment.
                if (fromUser && player != null && player.getDuration() > 0)
                    player.seekTo(player.getDuration() * p / 1000L);
            }
            @Override public void onStartTrackingTouch(SeekBar s) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar s) { dragging = false; }
        });
        timeRow.addView(time); timeRow.addView(seek);
        controls.addView(timeRow);

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        buttonRow.setPadding(0, dp(14), 0, 0);

        // Starts as the pause symbol because playWhenReady was set true above.
        playBtn = bigButton("⏸", null);
        playBtn.setOnClickListener(v -> {
            if (player == null) return;
            // Toggles playWhenReady rather than the playing state, so the label follows the
            // request even while buffering.
            boolean playing = player.getPlayWhenReady();
            player.setPlayWhenReady(!playing);
            playBtn.setText(playing ? "▶" : "⏸");
        });
        buttonRow.addView(playBtn);

        buttonRow.addView(spacer());
        // Each button is tagged "spd" plus Float.toString of its value, e.g. "spd0.25" and
        // "spd1.0", which markSpeed rebuilds the same way.
        Button slow = speedBtn("0.25x", 0.25f), half = speedBtn("0.5x", 0.5f), norm = speedBtn("1x", 1f);
        buttonRow.addView(slow); buttonRow.addView(half); buttonRow.addView(norm);

        buttonRow.addView(spacer());
        Button back = bigButton("← Tilbage til spil", null);
        back.setBackground(roundedBg(0xFF059669));
        back.setOnClickListener(v -> finish());
        buttonRow.addView(back);

        controls.addView(buttonRow);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.gravity = Gravity.BOTTOM;
        root.addView(controls, clp);

        setContentView(root);
        // Runs after setContentView because highlightSpeed searches the window's decor view.
        startTicker();
        highlightSpeed();
    }

    /**
     * Removing first ensures a repeated call never leaves two ticker loops running.
     */
    private void startTicker() { ui.removeCallbacks(ticker); ui.post(ticker); }

    /**
     * Minutes do not wrap at 60, so 3725000 ms prints "62:05".
     */
    private static String fmt(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /**
     * Uses the current media item index to pick the segment start; an index out of range or any
     * exception yields the placeholder.
     */
    private String currentWallClock() {
        try {
            int idx = player.getCurrentMediaItemIndex();
            if (segStartWall == null || idx < 0 || idx >= segStartWall.length) return "--:--:--";
            // Wall time is the segment's derived start plus the position inside that segment.
            return CLOCK.format(new Date(segStartWall[idx] + player.getCurrentPosition()));
        } catch (Throwable t) { return "--:--:--"; }
    }

    private Button speedBtn(String label, final float s) {
        Button b = bigButton(label, null);
        b.setOnClickListener(v -> {
            speed = s;
            if (player != null) {
                // Changes speed only; the one-argument PlaybackParameters keeps pitch at 1.
                try { player.setPlaybackParameters(new PlaybackParameters(s)); } catch (Throwable ignore) {}
            }
            highlightSpeed();
        });
        b.setTag("spd" + s);
        return b;
    }

    private void highlightSpeed() {
        markSpeed(0.25f); markSpeed(0.5f); markSpeed(1f);
    }

    private void markSpeed(float s) {
        // Searches the whole window tree, so it finds nothing before the layout is attached and
        // then does nothing.
        View v = findViewWithTagRecursive((ViewGroup) getWindow().getDecorView(), "spd" + s);
        if (v instanceof Button) ((Button) v).setBackground(roundedBg(Math.abs(speed - s) < 0.001f
                ? 0xFF059669 : 0xFF27272A));
    }

    private GradientDrawable roundedBg(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(14));
        return d;
    }

    /**
     * Depth-first, checking each child before descending into it; returns the first match or null.
     */
    private View findViewWithTagRecursive(ViewGroup parent, Object tag) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            if (tag.equals(c.getTag())) return c;
            if (c instanceof ViewGroup) {
                View f = findViewWithTagRecursive((ViewGroup) c, tag);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Every caller here passes a null tag, so the tag branch is not used.
     */
    private Button bigButton(String label, Object tag) {
        Button b = new Button(this);
        b.setText(label); b.setAllCaps(false);
        b.setTextSize(22); b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(0xFFFFFFFF);
        b.setBackground(roundedBg(0xFF27272A));
        b.setPadding(dp(28), dp(18), dp(28), dp(18));
        b.setMinimumHeight(dp(68));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(6); lp.rightMargin = dp(6);
        b.setLayoutParams(lp);
        if (tag != null) b.setTag(tag);
        return b;
    }

    /**
     * A 40dp-wide, 1px-high gap between button groups.
     */
    private View spacer() {
        View v = new View(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(40), 1);
        v.setLayoutParams(lp);
        return v;
    }

    private Button backButton() {
        Button b = bigButton("← Tilbage til spil", null);
        b.setOnClickListener(v -> finish());
        return b;
    }

    /**
     * Letterboxes the video: fits the root's width, then falls back to its height if the picture
     * would be too tall.
     */
    private void fitVideo(TextureView view, FrameLayout root, VideoSize size) {
        if (size == null || size.width <= 0 || size.height <= 0) return;
        // Before the first layout pass the root measures 0, so the fit is retried after layout.
        if (root.getWidth() == 0 || root.getHeight() == 0) { root.post(() -> fitVideo(view, root, size)); return; }
        // Applies the pixel aspect ratio when it is set; e.g. 1920x1080 gives 1.778, and a
        // 1280x800 root gets a 1280x720 view.
        float videoAspect = size.width * (size.pixelWidthHeightRatio > 0 ? size.pixelWidthHeightRatio : 1f) / size.height;
        int rw = root.getWidth(), rh = root.getHeight();
        int w = rw, h = Math.round(rw / videoAspect);
        // If fitting the width makes the view taller than the root, fit the height and shrink the
        // width instead.
        if (h > rh) { h = rh; w = Math.round(rh * videoAspect); }
        view.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
    }

    /**
     * Places the empty-state back button in the top-right corner.
     */
    private FrameLayout.LayoutParams topEnd() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.topMargin = dp(16); lp.rightMargin = dp(16);
        return lp;
    }

    @Override protected void onPause() {
        super.onPause();
        // Releases early when leaving; nulling player makes the onDestroy release skip it.
        if (isFinishing()) {
            ui.removeCallbacks(ticker);
            if (player != null) { try { player.release(); } catch (Throwable ignore) {} player = null; }
        }
    }

    @Override protected void onDestroy() {
        ui.removeCallbacks(ticker);
        if (player != null) { try { player.release(); } catch (Throwable ignore) {} player = null; }
        super.onDestroy();
    }
}
