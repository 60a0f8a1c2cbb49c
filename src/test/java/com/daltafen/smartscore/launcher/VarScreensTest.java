/*
 * Covers the VAR chain: VarRecorder writes rolling segments under files/var, VarReplayActivity
 * plays them in an ExoPlayer with pause, seek, speed and back controls, and TrainingActivity takes
 * the camera away from VAR while it is active and flips its preview according to CameraMirror. The
 * main looper's fake clock is advanced with idleFor, and the recorder's own handler looper is
 * idled separately so that its queued work runs. Views are reached by recursive search, by tag, or
 * by reading private fields through reflection.
 */
package com.daltafen.smartscore.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import java.io.File;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** VAR: optagelse i segmenter, afspilningsskærmen og træningsskærmen. */
@RunWith(RobolectricTestRunner.class)
public class VarScreensTest extends KioskTestBase {

    /**
     * Depth-first search that checks the root before its children; it returns the first match or
     * null.
     */
    private static View find(View v, java.util.function.Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    private static View withText(Activity a, String text) {
        // Matches the full text exactly, not a substring.
        return find(a.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    @Test
    public void recordingRotatesSegmentsAndReplayPlaysThemWithSeekSpeedPauseAndBack() throws Exception {
        VarRecorder rec = VarRecorder.get(app);
        rec.start("1", 720, 30, 3000);
        assertTrue(waitFor(rec::isRecording, 5000));
        File prev = new File(new File(app.getFilesDir(), "var"), "prev.mp4");
        // cur.mp4 is the open segment; prev.mp4 appears only after a rotation.
        assertTrue(waitFor(() -> new File(prev.getParentFile(), "cur.mp4").exists(), 5000));
        // The handler is read by reflection so that its looper can be idled.
        Looper varLooper = ((android.os.Handler) get(rec, "handler")).getLooper();
        shadowOf(varLooper).idle();
        // 181 s is just past the 3 minutes after which, per the assertion label, the segment
        // rotates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertTrue("segmentet skiftes efter 3 min", waitFor(() -> { shadowOf(varLooper).idle(); return prev.exists(); }, 5000));
        // Only the closed prev.mp4 is listed while cur.mp4 is still open.
        assertEquals("optageren tager ikke det åbne segment med", 1, VarRecorder.segments(app).size());
        // Another 20 s are recorded into the new segment, which is why a duration of at least 19 s
        // is expected later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        rec.stopSyncOnMain();
        List<String> segs = VarRecorder.segments(app);
        // After stopping, both segments are listed, with prev.mp4 first.
        assertEquals(2, segs.size());
        assertTrue(segs.get(0).endsWith("prev.mp4"));

        ActivityController<VarReplayActivity> c = Robolectric.buildActivity(VarReplayActivity.class).setup();
        VarReplayActivity a = c.get();
        ExoPlayer player = (ExoPlayer) get(a, "player");
        // Playback starts at index 1, the newer of the two segments.
        assertEquals(1, player.getCurrentMediaItemIndex());
        assertTrue(player.getPlayWhenReady());

        Button play = (Button) get(a, "playBtn");
        // The first click pauses playback and switches the label to the play symbol.
        play.performClick();
        assertFalse(player.getPlayWhenReady());
        assertEquals("▶", play.getText().toString());
        SeekBar seek = (SeekBar) get(a, "seek");
        // Progress 500 is expected to land at exactly half the duration.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
        assertEquals(player.getDuration() / 2, player.getCurrentPosition());
        assertTrue(player.getDuration() >= 19_000);

        a.getWindow().getDecorView().findViewWithTag("spd0.25").performClick();
        assertEquals(0.25f, player.getPlaybackParameters().speed, 0.001f);
        // Resumes at quarter speed.
        play.performClick();
        long from = player.getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // 4 s of clock at 0.25 speed gives 1000 ms of media, within 50 ms.
        assertEquals("kvart fart", from + 1000, player.getCurrentPosition(), 50);

        withText(a, "← Tilbage til spil").performClick();
        assertTrue(a.isFinishing());
        // Takes the activity through the rest of its lifecycle before the test ends.
        c.pause().stop().destroy();
    }

    @Test
    public void replayWithoutRecordingSaysSo() {
        // The single segment path points to a missing file, so there is nothing to play.
        Intent i = new Intent(app, VarReplayActivity.class).putExtra("segments", new String[] {"/findes/ikke.mp4"});
        VarReplayActivity a = Robolectric.buildActivity(VarReplayActivity.class, i).setup().get();
        assertNotNull(withText(a, "Ingen VAR-optagelse klar endnu — prøv igen om et øjeblik"));
        withText(a, "← Tilbage til spil").performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void trainingHoldsVarOffAndMirrorsItsCamera() throws Exception {
        // commit writes synchronously, so the training camera is stored before the activity is
        // built.
        app.getSharedPreferences("training", 0).edit().putString("cameraId", "1").commit();
        CameraMirror.set(app, "1", true);
        VarRecorder rec = VarRecorder.get(app);
        // VAR records camera 0 while training uses camera 1, yet the assertion below expects
        // training to stop VAR anyway.
        rec.start("0", 720, 30, 3000);
        assertTrue(waitFor(rec::isRecording, 5000));

        Activity web = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Calls openTraining as the page would; Robolectric records the started intent instead of
        // launching it.
        bridge(findWeb(web.getWindow().getDecorView()), "openTraining");
        idle(100);
        Intent started = shadowOf(app).getNextStartedActivity();
        // Built from the recorded intent so that its extras reach the activity.
        ActivityController<TrainingActivity> c = Robolectric.buildActivity(TrainingActivity.class, started).setup();
        TrainingActivity t = c.get();
        assertTrue(TrainingActivity.sActive);
        assertFalse("træningen tager kameraet fra VAR", rec.isRecording());
        assertNotNull(withText(t, "Træning — kamera 1"));
        TextureView view = (TextureView) find(t.getWindow().getDecorView(), v -> v instanceof TextureView);
        // A scaleX of -1 is a horizontal flip, here requested for camera 1.
        assertEquals(-1f, view.getScaleX(), 0f);

        // A start request while training is active must be refused and logged.
        rec.start("0", 720, 30, 3000);
        assertTrue(waitFor(() -> diagHas("VAR starter ikke"), 5000));
        assertFalse(rec.isRecording());

        withText(t, "← Tilbage").performClick();
        assertTrue(t.isFinishing());
        c.pause().stop().destroy();
        // sActive must be cleared once the activity is destroyed.
        assertFalse(TrainingActivity.sActive);

        CameraMirror.set(app, "1", false);
        // Built without an intent; with mirroring switched off for camera 1 the preview must keep
        // a scale of 1.
        TrainingActivity plain = Robolectric.buildActivity(TrainingActivity.class).setup().get();
        assertEquals(1f, ((TextureView) find(plain.getWindow().getDecorView(), v -> v instanceof TextureView)).getScaleX(), 0f);
    }
}
