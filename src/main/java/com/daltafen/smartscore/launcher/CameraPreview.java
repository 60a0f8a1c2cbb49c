/*
 * Captures one JPEG from a Camera2 device and reports it through a Cb. Each attempt gets its own
 * HandlerThread with a timeout, chooses the camera and a YUV size, and sets an ImageReader as the
 * only output. It then opens the camera and starts a repeating preview request. The reader
 * listener drops warm-up frames, converts the first frame that qualifies to JPEG and delivers it.
 * A per-attempt done flag guarded by a lock lets exactly one of the timeout, success, failure or
 * retry paths tear down and call back. A disconnect or device error starts one fresh attempt.
 */
package com.daltafen.smartscore.launcher;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Native (Camera2) capture of ONE JPEG frame, which can be turned into a data-URL.
 *
 * Runs on its own HandlerThread (Camera2 callbacks need a Looper) with a hard
 * 12 s timeout and full resource teardown. Every failure path delivers onError.
 */
public final class CameraPreview {
    /**
     * For one public capture call, at most one of these methods is invoked; it runs on the
     * cam-preview thread or, for failures raised before the camera opens, on the calling thread.
     */
    public interface Cb { void onError(String err); void onJpeg(byte[] jpeg); }
    private CameraPreview() {}
    /**
     * Applies to each attempt separately, so a retried capture can take longer than 12 s in total,
     * plus the 1.5 s pause.
     */
    private static final long TIMEOUT_MS = 12000;
    /** Frames are discarded for at least this long after the first one arrives. */
    private static final long WARMUP_MS = 1000;

    /**
     * Public entry point; it always starts at attempt 0.
     */
    public static void capture(Context ctx, String configuredCamera, Cb cb) {
        capture(ctx, configuredCamera, cb, 0);
    }
    /** attempt: 0 on the first try, 1 on the single retry. */
    private static void capture(final Context ctx, final String configuredCamera,
                                final Cb cb, final int attempt) {
        final HandlerThread thread = new HandlerThread("cam-preview");
        thread.start();
        final Handler h = new Handler(thread.getLooper());
        // Single-element arrays let the anonymous callbacks update these locals; done is read and
        // written only under lock and acts as the one-shot guard for this attempt.
        final boolean[] done = {false};
        final CameraDevice[] camRef = {null};
        final CameraCaptureSession[] sesRef = {null};
        final ImageReader[] readerRef = {null};
        final Object lock = new Object();

        // Closes the session, then the device, then the reader. quitSafely drops delayed messages
        // that are not yet due, so a pending timeout cannot fire after success.
        final Runnable cleanup = new Runnable() {
            @Override public void run() {
                try { if (sesRef[0] != null) sesRef[0].close(); } catch (Throwable ignored) {}
                try { if (camRef[0] != null) camRef[0].close(); } catch (Throwable ignored) {}
                try { if (readerRef[0] != null) readerRef[0].close(); } catch (Throwable ignored) {}
                try { thread.quitSafely(); } catch (Throwable ignored) {}
            }
        };

        // The timeout claims done first, so a frame or camera callback arriving after it is
        // ignored and cannot call back a second time.
        h.postDelayed(new Runnable() {
            @Override public void run() {
                synchronized (lock) { if (done[0]) return; done[0] = true; }
                cleanup.run();
                cb.onError("timeout — kameraet gav intet billede inden for 12 sek.");
            }
        }, TIMEOUT_MS);

        try {
            final CameraManager mgr = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            // Uden CAMERA-tilladelse kaster CameraManager SecurityException.
            List<String> available = Arrays.asList(mgr.getCameraIdList());
            // Reporting through fail keeps the one-shot rule and quits the thread already started.
            if (available.isEmpty()) { fail(cb, lock, done, cleanup, "ingen kameraer fundet på skærmen"); return; }
            // Brug det konfigurerede kamera-id; tomt = første kamera. Et id der
            // ikke findes på skærmen giver en klar fejl.
            String camId = configuredCamera == null ? "" : configuredCamera.trim();
            if (!camId.isEmpty() && !available.contains(camId)) {
                fail(cb, lock, done, cleanup, "kamera-id " + camId + " findes ikke på skærmen (fundne: " + available + ")");
                return;
            }
            // With no camera configured, the first id the manager lists is used.
            if (camId.isEmpty()) camId = available.get(0);
            final String usedId = camId;

            // Vælg den YUV-størrelse der er tættest på 960 px bredde, helst 16:9;
            // ellers 640×480.
            Size poster = new Size(640, 480);
            try {
                StreamConfigurationMap sm = mgr.getCameraCharacteristics(usedId)
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] sizes = sm == null ? null : sm.getOutputSizes(ImageFormat.YUV_420_888);
                if (sizes != null && sizes.length > 0) {
                    // Scoring: 960×540 scores 0, 1280×720 scores 320 and 1024×768 scores 64 + 400
                    // = 464, so 16:9 wins unless another size is much closer in width; on a tie
                    // the earlier size in the list is kept.
                    Size best = null; long bestScore = Long.MAX_VALUE;
                    for (Size s : sizes) {
                        long score = Math.abs(s.getWidth() - 960);
                        if (s.getWidth() * 9 != s.getHeight() * 16) score += 400;
                        if (score < bestScore) { bestScore = score; best = s; }
                    }
                    if (best != null) poster = best;
                }
            } catch (Throwable ignored) {}

            // With up to 3 buffers and acquireLatestImage, older frames are dropped, so the
            // listener always works on the newest one.
            final ImageReader reader = ImageReader.newInstance(poster.getWidth(), poster.getHeight(),
                    ImageFormat.YUV_420_888, 3);
            readerRef[0] = reader;
            final long[] warmupStart = {0};
            final int[] kept = {0};
            final long WARMUP_MIN_FRAMES = 5;
            reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override public void onImageAvailable(ImageReader r) {
                    Image img = null;
                    try {
                        img = r.acquireLatestImage();
                        if (img == null) return;
                        byte[] jpeg;
                        // Checking before conversion avoids encoding a frame after a timeout or
                        // failure has already ended the attempt.
                        synchronized (lock) { if (done[0]) return; }
                        long now = System.currentTimeMillis();
                        // Warm-up time is measured from the first delivered frame, not from when
                        // the camera opened.
                        if (warmupStart[0] == 0) warmupStart[0] = now;
                        // Vent mindst ~1 s og 5 frames før billedet tages.
                        kept[0]++;
                        // Both limits must be met; at 30 fps five frames arrive within about 0.17
                        // s, so the one-second limit usually decides.
                        if (now - warmupStart[0] < WARMUP_MS || kept[0] < WARMUP_MIN_FRAMES) return;
                        jpeg = toJpeg(img, 80); // NV21 → JPEG (ingen Bitmap-alloc)
                        // Checked again because the timeout can fire while the frame is being
                        // converted; whichever claims done first wins, and the loser returns while
                        // finally closes the image.
                        synchronized (lock) {
                            if (done[0]) return;
                            done[0] = true;
                        }
                        // The image is closed before cleanup closes its reader.
                        try { img.close(); img = null; } catch (Throwable ig) {}
                        cleanup.run();
                        if (jpeg != null && jpeg.length > 0) cb.onJpeg(jpeg);
                        else cb.onError("tomt billede fra kameraet");
                    } catch (Throwable t) {
                        fail(cb, lock, done, cleanup, "billed-fejl: " + t.getMessage());
                    } finally {
                        try { if (img != null) img.close(); } catch (Throwable ignored) {}
                    }
                }
            }, h);

            // Callbacks are posted to h, so camera events, frames and the timeout all run on the
            // same cam-preview thread.
            mgr.openCamera(usedId, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice camera) {
                    // Stored so that cleanup can close the device on every later path.
                    camRef[0] = camera;
                    try {
                        camera.createCaptureSession(Collections.singletonList(reader.getSurface()),
                            new CameraCaptureSession.StateCallback() {
                                @Override public void onConfigured(CameraCaptureSession session) {
                                    sesRef[0] = session;
                                    try {
                                        CaptureRequest.Builder rb = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                        rb.addTarget(reader.getSurface());
                                        // Automatisk eksponering/fokus/hvidbalance.
                                        rb.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                                        // The repeating request streams frames into the reader
                                        // until cleanup closes the session.
                                        session.setRepeatingRequest(rb.build(), null, h);
                                    } catch (Throwable t) {
                                        fail(cb, lock, done, cleanup, "kunne ikke starte kameraet: " + t.getMessage());
                                    }
                                }
                                @Override public void onConfigureFailed(CameraCaptureSession session) {
                                    fail(cb, lock, done, cleanup, "kameraet kunne ikke konfigureres (" + usedId + ")");
                                }
                            }, h);
                    } catch (Throwable t) {
                        fail(cb, lock, done, cleanup, "session-fejl: " + t.getMessage());
                    }
                }
                @Override public void onDisconnected(CameraDevice camera) {
                    // Storing the device lets cleanup close it before a retry.
                    camRef[0] = camera;
                    retryOrFail(ctx, configuredCamera, cb, attempt, lock, done, cleanup,
                            "kamera afbrudt (optaget af en anden funktion?)");
                }
                @Override public void onError(CameraDevice camera, int err) {
                    camRef[0] = camera;
                    retryOrFail(ctx, configuredCamera, cb, attempt, lock, done, cleanup,
                            "kamera-fejl " + err + " (" + errName(err) + ")");
                }
            }, h);
        } catch (SecurityException se) {
            fail(cb, lock, done, cleanup, "mangler kamera-tilladelse");
        } catch (Throwable t) {
            fail(cb, lock, done, cleanup, "fejl: " + t.getMessage());
        }
    }

    /** On the first attempt, tears down and retries once after 1.5 s;
     *  otherwise reports the error. */
    private static void retryOrFail(final Context ctx, final String configuredCamera,
                                    final Cb cb, final int attempt, final Object lock,
                                    final boolean[] done, final Runnable cleanup, final String error) {
        // Claims and tears down this attempt before any retry; the retry gets a new thread, lock
        // and done flag.
        synchronized (lock) { if (done[0]) return; done[0] = true; }
        cleanup.run();
        if (attempt == 0) {
            // The pause blocks the thread that delivered the camera callback before the second
            // attempt starts.
            try { Thread.sleep(1500); } catch (Throwable ignored) {}
            // The second attempt passes 1, so a further disconnect or error reports instead of
            // retrying again.
            capture(ctx, configuredCamera, cb, 1);
        } else {
            cb.onError(error);
        }
    }

    /**
     * Readable text for CameraDevice.StateCallback's error codes; any other code gives "ukendt".
     */
    private static String errName(int e) {
        switch (e) {
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE: return "i brug";
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE: return "for mange kameraer åbne";
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED: return "deaktiveret";
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE: return "kamera-enhedsfejl";
            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE: return "kamera-service-fejl";
            default: return "ukendt";
        }
    }

    /**
     * Shared failure path: only the first caller to claim done cleans up and reports, and later
     * calls do nothing.
     */
    private static void fail(Cb cb, Object lock, boolean[] done, Runnable cleanup, String err) {
        synchronized (lock) { if (done[0]) return; done[0] = true; }
        cleanup.run();
        cb.onError(err);
    }

    /** YUV_420_888 → JPEG (yuv420sp = NV21). Respekterer rowStride/pixelStride
     *  (planarformatet giver padding/interleaving på mange enheder). */
    private static byte[] toJpeg(Image image, int quality) {
        int w = image.getWidth(), hgt = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // Full-size luma plus quarter-size chroma pairs; for 960×540 that is 518400 + 259200 =
        // 777600 bytes.
        byte[] nv21 = new byte[w * hgt * 3 / 2];
        ByteBuffer yBuf = planes[0].getBuffer();
        int yRow = planes[0].getRowStride(), yPix = planes[0].getPixelStride();
        int pos = 0;
        for (int row = 0; row < hgt; row++) {
            int base = row * yRow;
            // With a pixel stride of 1, each row is copied in bulk from its row-stride offset, so
            // padding at row ends is skipped.
            if (yPix == 1) { yBuf.position(base); yBuf.get(nv21, pos, w); pos += w; }
            else { for (int col = 0; col < w; col++) nv21[pos++] = yBuf.get(base + col * yPix); }
        }
        // NV21 forventer V først, derefter U.
        ByteBuffer uBuf = planes[1].getBuffer(), vBuf = planes[2].getBuffer();
        int uRow = planes[1].getRowStride(), uPix = planes[1].getPixelStride();
        int vRow = planes[2].getRowStride(), vPix = planes[2].getPixelStride();
        // Chroma is sampled once per 2×2 block, so each output row holds w/2 V,U pairs, each read
        // through its plane's own strides.
        for (int row = 0; row < hgt / 2; row++) {
            for (int col = 0; col < w / 2; col++) {
                nv21[pos++] = vBuf.get(row * vRow + col * vPix);
                nv21[pos++] = uBuf.get(row * uRow + col * uPix);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null strides argument tells YuvImage the buffer is tightly packed, as it was built
        // above.
        new YuvImage(nv21, ImageFormat.NV21, w, hgt, null).compressToJpeg(new Rect(0, 0, w, hgt), quality, out);
        return out.toByteArray();
    }

    /** JPEG → data-URL. Base64.NO_WRAP: ét token uden linjeskift. */
    public static String toDataUrl(byte[] jpeg) {
        // The prefix marks the payload as Base64 JPEG, so the string can be used directly wherever
        // a data URL is accepted.
        return "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP);
    }
}
