/*
 * Records the chosen camera, with the microphone muted, into rolling MP4 segments in the app's var
 * directory: the current segment is cur.mp4 and the last closed one is prev.mp4. The single
 * instance from get() owns a HandlerThread, and start(), stop() and flushForReplay() only post
 * work to it, so stream, camera and segment changes happen in order on that thread. start() tears
 * down any earlier session, refuses while a stream or training uses the camera, prepares a
 * GenericStream and opens the first segment. rotateRunnable then closes and reopens segments every
 * three minutes until teardown().
 */
package com.daltafen.smartscore.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.audio.MicrophoneSource;
import com.pedro.encoder.input.sources.video.Camera2Source;
import com.pedro.library.base.recording.RecordController;
import com.pedro.library.generic.GenericStream;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * VAR-baneoptageren. Starter ikke mens kameraet bruges af stream eller træning.
 * Standard 720p/3 Mbps MP4 i to segmenter — cur.mp4 skifter hvert 3. minut (det lukkede segment
 * roteres hen i prev.mp4).
 */
public final class VarRecorder {

    /**
     * rotateRunnable is scheduled with this delay each time a segment opens.
     */
    private static final long SEGMENT_MS = 3 * 60_000L;   // 3 min pr. segment
    private static final String CUR = "cur.mp4", PREV = "prev.mp4";

    private static VarRecorder sInstance;
    private final Context app;
    private final HandlerThread thread;
    /**
     * This handler runs on the var-recorder background thread, and every method under internals is
     * posted to it.
     */
    private final Handler handler;

    private GenericStream stream;
    private Camera2Source cam;
    /**
     * Volatile because isRecording() and segments() read it from other threads while the recorder
     * thread writes it.
     */
    private volatile boolean recording = false;
    private String cameraId = "";
    /** Kamera-id'et start() senest fik udefra (før lokal override), så en ryddet override falder tilbage til det. */
    private String endpointCameraId = "";
    /**
     * The last accepted settings, which setLocalCameraId() reuses to restart with the same size,
     * frame rate and bitrate.
     */
    private int height = 720, fps = 30, kbps = 3000;

    /**
     * Loaded from the var_local preferences in the constructor, and static so effectiveCamera()
     * can read them without an instance.
     */
    public static volatile boolean sLocalDisabled = false;
    public static volatile String sLocalCameraId = "";

    private VarRecorder(Context ctx) {
        app = ctx.getApplicationContext();
        thread = new HandlerThread("var-recorder");
        thread.start();
        handler = new Handler(thread.getLooper());
        try { sLocalDisabled = app.getSharedPreferences("var_local", Context.MODE_PRIVATE).getBoolean("disabled", false);
            sLocalCameraId = app.getSharedPreferences("var_local", Context.MODE_PRIVATE).getString("cameraId", "");
            sMirror = app.getSharedPreferences("var_local", Context.MODE_PRIVATE).getBoolean("mirror", false); } catch (Throwable ignored) {}
    }

    /** Kamera-id som spejl-indstillingen gemmes under: det aktuelle kamera, ellers den lokale override. */
    public String mirrorCameraId() {
        // Example: with no camera started and the override "2", the result is "2"; with both empty
        // it is "".
        String id = cameraId;
        if (id == null || id.isEmpty()) id = sLocalCameraId;
        return id == null ? "" : id;
    }

    public boolean isMirror() { return CameraMirror.get(app, mirrorCameraId()); }
    public void setMirror(boolean on) {
        CameraMirror.set(app, mirrorCameraId(), on);
        sMirror = on;   // bagud-kompatibelt flag
        try { app.getSharedPreferences("var_local", Context.MODE_PRIVATE).edit().putBoolean("mirror", on).apply(); } catch (Throwable ignored) {}
    }

    /** Forældet globalt spejl-flag; spejlingen gemmes per kamera via CameraMirror. */
    @Deprecated
    public static volatile boolean sMirror = false;

    public void setLocalDisabled(boolean disabled) {
        sLocalDisabled = disabled;
        try { app.getSharedPreferences("var_local", Context.MODE_PRIVATE).edit().putBoolean("disabled", disabled).apply(); } catch (Throwable ignored) {}
        // Disabling also stops a running session, but enabling does not start one.
        if (disabled) stop();
    }

    /** Tom streng = ingen lokal override. */
    public void setLocalCameraId(String cameraId) {
        sLocalCameraId = cameraId == null ? "" : cameraId.trim();
        try { app.getSharedPreferences("var_local", Context.MODE_PRIVATE).edit().putString("cameraId", sLocalCameraId).apply(); } catch (Throwable ignored) {}
        // Restarting while recording makes the new override take effect at once, since start()
        // tears down first and resolves the camera through effectiveCamera().
        if (recording) start(endpointCameraId, height, fps, kbps);
    }

    /** Det kamera-id optageren senest er startet med ("" = intet). */
    public String currentCameraId() {
        return cameraId;
    }

    /** Det kamera der faktisk bruges (lokal override sejrer, ellers det angivne). */
    public static String effectiveCamera(String endpointCameraId) {
        if (sLocalCameraId != null && !sLocalCameraId.isEmpty()) return sLocalCameraId;
        return endpointCameraId != null ? endpointCameraId : "";
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; contexts passed to
     * later calls are ignored.
     */
    public static synchronized VarRecorder get(Context ctx) {
        if (sInstance == null) sInstance = new VarRecorder(ctx);
        return sInstance;
    }

    public boolean isRecording() { return recording; }

    /** Mappen "var" i appens interne filer. */
    public static File varDir(Context ctx) {
        File d = new File(ctx.getApplicationContext().getFilesDir(), "var");
        d.mkdirs();
        return d;
    }

    /** prev.mp4 + cur.mp4 (kun når optageren står stille) — sorteret ældst→nyest, kun filer over 1 KB. */
    public static List<String> segments(Context ctx) {
        File d = varDir(ctx);
        // cur.mp4 er ikke færdigskrevet mens optageren kører — den tages kun med når der ikke optages.
        boolean optagerAktiv = sInstance != null && sInstance.recording;
        List<File> fs = new ArrayList<>();
        File prev = new File(d, PREV), cur = new File(d, CUR);
        // Files of 1024 bytes or less are skipped, and sorting by modification time puts the older
        // segment first.
        if (prev.exists() && prev.length() > 1024) fs.add(prev);
        if (!optagerAktiv && cur.exists() && cur.length() > 1024) fs.add(cur);
        Collections.sort(fs, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        List<String> out = new ArrayList<>();
        for (File f : fs) out.add(f.getAbsolutePath());
        return out;
    }

    /**
     * Lukker det aktuelle segment og starter et nyt, så det senest optagne ligger færdigskrevet
     * i prev.mp4.
     */
    public void flushForReplay() {
        // Posted so it runs after any pending start or stop. After the rotation, prev.mp4 holds
        // everything up to this call, ready for segments().
        handler.post(() -> {
            if (recording && stream != null) rotate();
        });
    }

    /** Stopper optageren på dens egen tråd og venter op til 2,5 s på at det er sket. */
    void stopSyncOnMain() {
        // Returns after teardown has run or after 2.5 s, whichever comes first.
        final CountDownLatch latch = new CountDownLatch(1);
        handler.post(() -> { try { teardown(); } finally { latch.countDown(); } });
        try { latch.await(2500, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
    }

    public void start(String camId, int h, int f, int kb) {
        handler.post(() -> {
            try {
                // Tearing down first lets start() also act as a restart with new parameters.
                teardown();
                if (CameraStreamController.get(app).isStreaming() || TrainingActivity.sActive) {
                    DiagLog.log(app, "var", "VAR starter ikke: kameraet bruges af stream/træning");
                    return;
                }
                this.endpointCameraId = camId == null ? "" : camId;
                this.cameraId = effectiveCamera(camId);
                // Only 480, 720 and 1080 are accepted, and anything else falls back to 720. An fps
                // below 1 becomes 30, and the bitrate is raised to at least 500 kbps. Example:
                // start("", 600, 0, 200) records 1280x720 at 30 fps and 500 kbps.
                this.height = (h == 480 || h == 720 || h == 1080) ? h : 720;
                this.fps = f > 0 ? f : 30;
                this.kbps = Math.max(500, kb);

                try {   // giv tilladelserne via root
                    RootUtil.run(Arrays.asList(
                            "pm grant " + app.getPackageName() + " android.permission.RECORD_AUDIO",
                            "pm grant " + app.getPackageName() + " android.permission.CAMERA"),
                            null);
                } catch (Throwable ignored) {}
                cam = new Camera2Source(app);
                MicrophoneSource mic = new MicrophoneSource();
                mic.mute();   // lyd optages ikke
                stream = new GenericStream(app, NOOP, cam, mic);
                // The width follows 16:9, rounded up to an even number: 480 gives 854, 720 gives
                // 1280 and 1080 gives 1920.
                int w = (height * 16 / 9 + 1) & ~1;
                if (!stream.prepareVideo(w, height, kbps * 1000, fps)) { fail("prepareVideo fejlede"); return; }
                if (!stream.prepareAudio(44100, false, 128 * 1000)) { fail("prepareAudio fejlede"); return; }
                // This must be true before startSegment(), which returns early otherwise.
                recording = true;
                startSegment(true);
                DiagLog.log(app, "var", "lokal VAR-optager startet " + w + "x" + height + "@" + fps
                        + " cam=" + cameraId);
            } catch (Throwable t) {
                fail("fejl: " + t.getMessage());
            }
        });
    }

    public void stop() {
        handler.post(() -> {
            teardown();
            DiagLog.log(app, "var", "lokal VAR-optager stoppet");
        });
    }

    // ---- internals (alt på optager-tråden) ----

    private void startSegment(boolean rotatePrev) {
        if (!recording || stream == null) return;
        File dir = varDir(app);
        File cur = new File(dir, CUR);
        // rotér det færdige segment hen før vi åbner et nyt
        if (rotatePrev && cur.exists() && cur.length() > 1024) {
            new File(dir, PREV).delete();
            cur.renameTo(new File(dir, PREV));
        }
        try {
            stream.startRecord(cur.getAbsolutePath(), RecordController.RecordTracks.ALL, REC_LISTENER);
        } catch (Throwable t) {
            fail("startRecord: " + t.getMessage());
            return;
        }
        // Skift til det ønskede kamera når kilden kører
        if (!cameraId.isEmpty()) reopenWhenRunning(stream, cam, cameraId, 0);
        // Removing first keeps only one pending rotation.
        handler.removeCallbacks(rotateRunnable);
        handler.postDelayed(rotateRunnable, SEGMENT_MS);
    }

    private final Runnable rotateRunnable = this::rotate;

    private void rotate() {
        if (!recording || stream == null) return;
        // Stopping the recording closes cur.mp4, so startSegment() can move it to prev.mp4.
        try { stream.stopRecord(); } catch (Throwable ignored) {}
        // næste segment starter straks
        startSegment(true);
    }

    /**
     * Venter (op til 40 forsøg à 120 ms) på at kameraet kører og åbner så det ønskede kamera-id,
     * hvis et andet er åbent.
     */
    private void reopenWhenRunning(final GenericStream s, final Camera2Source c, final String wantedId, final int tries) {
        // Gives up after 41 scheduled checks, about 4.9 s at 120 ms each.
        if (tries > 40) return;
        handler.postDelayed(() -> {
            try {
                // Comparing against the live stream drops retries left over from a session that
                // has since been torn down or replaced.
                if (stream != s || c == null) return;   // optageren er væk/erstattet — gør intet
                if (!c.isRunning()) { reopenWhenRunning(s, c, wantedId, tries + 1); return; }
                String open = null;
                try { open = c.getCurrentCameraId(); } catch (Throwable ignored) {}
                if (!wantedId.equals(open)) {
                    c.openCameraId(wantedId);
                    DiagLog.log(app, "var", "VAR skiftede til kamera id=" + wantedId + " (åbnede som " + open + ")");
                }
            } catch (Throwable ignored) {}
        }, 120);
    }

    private void teardown() {
        // Clearing this first makes any queued rotate or startSegment run return early. When idle,
        // teardown only resets the flag and the camera reference.
        recording = false;
        handler.removeCallbacks(rotateRunnable);
        if (stream != null) {
            try { if (stream.isRecording()) stream.stopRecord(); } catch (Throwable ignored) {}
            try { stream.release(); } catch (Throwable ignored) {}
            stream = null;
        }
        cam = null;
    }

    private void fail(String reason) {
        // A failed start or segment therefore leaves no half-open session marked as recording.
        teardown();
        DiagLog.log(app, "var", "FEJL: " + reason);
    }

    /**
     * Status changes are ignored; only recording errors reach the diagnostic log.
     */
    private final RecordController.Listener REC_LISTENER = new RecordController.Listener() {
        @Override public void onStatusChange(RecordController.Status status) {}
        @Override public void onError(Exception e) { DiagLog.log(app, "var", "record-fejl: " + e.getMessage()); }
    };

    /**
     * GenericStream takes a connection callback even though only local recording is used here, so
     * every connection event is ignored.
     */
    private final ConnectChecker NOOP = new ConnectChecker() {
        @Override public void onConnectionStarted(String url) {}
        @Override public void onConnectionSuccess() {}
        @Override public void onConnectionFailed(String reason) {}
        @Override public void onNewBitrate(long bitrate) {}
        @Override public void onDisconnect() {}
        @Override public void onAuthError() {}
        @Override public void onAuthSuccess() {}
    };
}
