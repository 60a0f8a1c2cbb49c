/*
 * Runs one live camera stream and reports its status through a callback, and also builds a static
 * JSON listing of the device's cameras. start and stop only record the listener and post their
 * work to the main handler, so every teardown, setup and camera switch runs one after another on
 * one thread. start releases any earlier stream, calls VarRecorder's stopSyncOnMain, asks a root
 * shell to grant camera and microphone permissions, builds a GenericStream from a Camera2 source
 * and a microphone source, prepares the encoders and connects. It then polls until the camera runs
 * so it can switch to the chosen id. Connection callbacks set the streaming flag and forward
 * "live" or an error, and every failure tears the stream down.
 */
package com.daltafen.smartscore.launcher;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.audio.MicrophoneSource;
import com.pedro.encoder.input.sources.video.Camera2Source;
import com.pedro.library.generic.GenericStream;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Singleton: get hands out one shared instance, so every caller shares the same stream, flag and
 * listener.
 */
public final class CameraStreamController {
    /** Kamera-id som streamen på denne enhed har reserveret. "" = intet. */
    public static volatile String sReservedStreamCameraId = "";

    public interface Listener {
        /** status = "live", "stoppet", eller en fejlbesked */
        void onStatus(String status);
    }

    private static CameraStreamController sInstance;

    /**
     * Synchronized so two threads calling at the same time still build only one instance. The
     * context is used only on the first call, and later arguments are ignored.
     */
    public static synchronized CameraStreamController get(Context c) {
        if (sInstance == null) sInstance = new CameraStreamController(c);
        return sInstance;
    }

    private final Context app;
    /**
     * All stream setup, teardown and camera switching is posted to this handler, so the stream
     * field is only used on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Listener listener;

    /* Den aktive stream (Camera2Source + MicrophoneSource); null når intet kører. */
    private GenericStream stream;
    /**
     * Volatile because the connection callbacks and teardown write it, while isStreaming may read
     * it from any thread.
     */
    private volatile boolean streaming;

    /**
     * Receives the connection events from GenericStream. Only success, failure, disconnect and
     * auth failure do anything; the started and auth-success events are ignored.
     */
    private final ConnectChecker checker = new ConnectChecker() {
        @Override public void onConnectionStarted(final String url) { }
        @Override public void onConnectionSuccess() {
            // The flag turns true only here, once the connection succeeds, and not when
            // startStream is called.
            streaming = true;
            DiagLog.log(app, "stream", "forbundet (live)");
            if (listener != null) listener.onStatus("live");
        }
        // Goes through fail, so the stream is released and the reason reaches the current
        // listener.
        @Override public void onConnectionFailed(final String reason) {
            fail("forbindelse fejlede: " + reason);
        }
        // A disconnect only clears the flag. It neither releases the stream nor notifies the
        // listener.
        @Override public void onDisconnect() { streaming = false; }
        @Override public void onAuthError() { fail("auth-fejl"); }
        @Override public void onAuthSuccess() { }
    };

    /**
     * Keeps the application context, so the long-lived singleton does not hold the Activity or
     * Service passed to get.
     */
    private CameraStreamController(final Context c) { this.app = c.getApplicationContext(); }

    public boolean isStreaming() { return streaming; }

    /**
     * Start en stream direkte fra kameraet.
     */
    public void start(final String rtmpUrl, final int videoHeight, final int fps,
                      final int videoKbps, final boolean withAudio,
                      final String cameraId, final Listener l) {
        // The listener is replaced before the posted work runs, so any callback for the old stream
        // in that gap already goes to the new listener.
        this.listener = l;
        main.post(new Runnable() {
            @Override public void run() {
                try {
                    // Releases any previous stream first, so a second start restarts the stream
                    // rather than running two.
                    teardown();
                    /* Stop VarRecorders sync, så vi kan overtage kameraet. */
                    try { VarRecorder.get(app).stopSyncOnMain(); } catch (Throwable ignored) { }
                    /* Automatisk granting af RECORD_AUDIO og CAMERA. */
                    try {
                        // Both grants are sent to RootUtil as one command list with no output
                        // callback. Any failure is swallowed, and setup goes on regardless.
                        List<String> grants = Arrays.asList(
                                "pm grant " + app.getPackageName() + " android.permission.RECORD_AUDIO",
                                "pm grant " + app.getPackageName() + " android.permission.CAMERA"
                        );
                        RootUtil.run(grants, null);
                    } catch (Throwable ignored) { }

                    final Camera2Source camSrc = new Camera2Source(app);
                    final MicrophoneSource micSrc = new MicrophoneSource();
                    // With withAudio false the microphone source is still attached and prepared,
                    // only muted.
                    if (!withAudio) micSrc.mute();
                    stream = new GenericStream(app, checker, camSrc, micSrc);

                    /* Vælg kamera-id (det valgte hvis det findes, ellers det første). */
                    final String pickedId = pickCameraId(cameraId, camSrc);

                    /* Opsæt encoder (16:9). */
                    int h = (videoHeight == 480 || videoHeight == 720 || videoHeight == 1080) ? videoHeight : 720;
                    // Only 480, 720 and 1080 are accepted; anything else becomes 720. Width
                    // follows 16:9, rounded up to even, e.g. 720 → 1280, 1080 → 1920, 480 → 854.
                    int w = (h * 16 / 9 + 1) & ~1;
                    // Bitrate has a floor of 500 kbps and is passed in bits per second, e.g. 300 →
                    // 500 → 500000. An fps of 0 or below falls back to 30.
                    int vKbps = Math.max(500, videoKbps);
                    int vFps = fps > 0 ? fps : 30;
                    // Each prepare failure calls fail and returns, so nothing is started and the
                    // stream is released.
                    if (!stream.prepareVideo(w, h, vKbps * 1000, vFps)) { fail("prepareVideo fejlede (" + w + "x" + h + "@" + vFps + ")"); return; }
                    // Audio is fixed at 44100 Hz, stereo flag false and 128 kbps, whatever the
                    // arguments are.
                    if (!stream.prepareAudio(44_100, false, 128 * 1000)) { fail("prepareAudio fejlede"); return; }
                    /* Sæt mikrofonens mute-tilstand eksplicit efter prepareAudio. */
                    try { if (withAudio) micSrc.unMute(); else micSrc.mute(); } catch (Throwable e) { }

                    /* Tilføj streamid hvis URL'en mangler en reel sti. */
                    String endpoint = ensureStreamId(rtmpUrl);
                    // The outcome is reported later through checker, not by this call. The log
                    // line below therefore does not mean the stream is live.
                    stream.startStream(endpoint);
                    DiagLog.log(app, "stream", "startStream → " + w + "x" + h + "@" + vFps + " " + videoKbps + "kbps cam=" + pickedId + " audio=" + withAudio + " → " + endpoint);
                    /* Åbn det valgte kamera, når streamen reelt kører. */
                    if (pickedId != null) reopenWhenRunning(stream, camSrc, pickedId, 0);
                } catch (Throwable e) {
                    // Any exception during setup ends here, and fail releases whatever was built.
                    // The message may be null.
                    fail("fejl: " + e.getMessage());
                }
            }
        });
    }

    /** Stop stream. */
    public void stop(final Listener l) {
        // Also replaces the listener, so later connection events are reported to l.
        this.listener = l;
        main.post(new Runnable() {
            @Override public void run() {
                // The main handler runs posts in order, so a start followed by stop ends stopped.
                // Pending camera-switch checks then see that stream has changed and quit.
                teardown();
                if (l != null) l.onStatus("stoppet");
                DiagLog.log(app, "stream", "stoppet");
            }
        });
    }

    private static final int REOPEN_MAX_TICKS = 40; // 40*120 ms = ~5 sek

    /**
     * Checks every 120 ms until the camera source runs, then switches to camId if another camera
     * is open. Attempts 0 through 40 each schedule one check, so it gives up after 41 checks,
     * about 4.9 s.
     */
    private void reopenWhenRunning(final GenericStream myStream, final Camera2Source cam, final String camId, final int attempt) {
        if (attempt > REOPEN_MAX_TICKS) { DiagLog.log(app, "stream", "kamera-valg opgav (kom aldrig i gang) id=" + camId); return; }
        main.postDelayed(new Runnable() { @Override public void run() {
            try {
                if (stream != myStream) return;             // stoppet/skiftet siden
                /* Vent til kameraet kører, før vi skifter kamera. */
                if (!cam.isRunning()) { reopenWhenRunning(myStream, cam, camId, attempt + 1); return; }

                String current = null;
                // A failed lookup leaves current null, which never equals camId, so the switch is
                // still attempted.
                try { current = cam.getCurrentCameraId(); } catch (Throwable ignored) { }
                if (camId.equals(current)) return;          // allerede det valgte kamera — færdig

                cam.openCameraId(camId);
                DiagLog.log(app, "stream", "skiftede til valgt kamera id=" + camId + " (åbnede som " + current + ")");
            } catch (Throwable ignored) { }
        } }, 120);
    }

    /**
     * Can be called repeatedly. With no stream only the flag is cleared. stopStream and release
     * are guarded separately, so a failure in one still runs the other, and stream always ends up
     * null.
     */
    private void teardown() {
        streaming = false;                 // sæt flaget UDEN for stream!=null-guarden, så det altid nulstilles
        if (stream != null) {
            try { if (stream.isStreaming()) stream.stopStream(); } catch (Throwable ignored) { }
            try { stream.release(); } catch (Throwable ignored) { }
            stream = null;
        }
    }

    /**
     * Tears down before notifying, so the listener gets the reason after the stream is released
     * and isStreaming is false.
     */
    private void fail(final String reason) {
        teardown();
        DiagLog.log(app, "stream", "FEJL: " + reason);
        if (listener != null) listener.onStatus(reason);
    }

    /** Tilføjer "streamid=smartscore" til URL'er uden reel sti. URL'er der allerede har
     *  streamid eller en sti returneres uændret. */
    static String ensureStreamId(final String endpoint) {
        if (endpoint == null) return null;
        try {
            if (endpoint.contains("streamid=")) return endpoint;      // allerede tagget
            URI u = URI.create(endpoint.trim());
            String path = u.getPath();
            if (path != null && path.length() > 1) return endpoint;   // URL med sti → intet
        } catch (Throwable ignored) { /* fald til workaround nedenfor */ }
        // Also reached when URI parsing throws. The suffix is added to the untrimmed input, while
        // parsing used the trimmed form.
        return endpoint + (endpoint.contains("?") ? "&" : "?") + "streamid=smartscore";
    }

    /** Godkend det valgte kameraId hvis fundet, ellers det første tilgængelige. */
    private String pickCameraId(final String selectedId, final Camera2Source cam) {
        // Ids are sorted as strings, so "10" comes before "2". The trimmed selection is used only
        // if it is listed, e.g. " 1 " with ids [0, 1] gives "1"; otherwise the first sorted id is
        // used.
        try {
            CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
            List<String> ids = new ArrayList<String>();
            if (cm != null) ids.addAll(Arrays.asList(cm.getCameraIdList()));
            Collections.sort(ids);
            DiagLog.log(app, "stream", "kameraer: ids=" + ids + " valgt=" + (selectedId == null ? "" : selectedId));
            if (selectedId != null && !selectedId.trim().isEmpty() && ids.contains(selectedId.trim()))
                return selectedId.trim();
            if (!ids.isEmpty()) return ids.get(0);
        } catch (Throwable ignored) { }
        try {
            // Reached when CameraManager is missing, lists nothing or throws. A null result means
            // start skips the camera switch.
            String[] all = cam.camerasAvailable();
            if (all != null && all.length > 0) return all[0];
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * JSON af kameraerne på enheden (Camera2-id + opløsning + vendt + navn) og USB-kameraerne (navn,
     * fra UsbManager), {@code {"list":[…],"usb":[…],"varLocal":"…","streamReserved":"…"}}.
     */
    public static String camerasJson(final Context ctx) {
        /* USB-kameraer (UVC-klassen) fra UsbManager — kun navnene. */
        List<String> usb = new ArrayList<String>();
        // Each USB device is named once, on its first video-class interface, however many such
        // interfaces it has.
        try {
            UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
            if (um != null) {
                for (UsbDevice d : um.getDeviceList().values())
                    for (int i = 0; i < d.getInterfaceCount(); i++)
                        if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                            usb.add(camName(d));
                            break;
                        }
            }
        } catch (Throwable ignored) { }

        /* Brug USB-navnet som navn på ikke-front-kameraer KUN når der er præcis ét USB-kamera;
         * med flere kan vi ikke vide hvilket Camera2-kamera der hører til hvilket. */
        String onlyUsbName = (usb.size() == 1) ? usb.get(0) : "";

        // Entries are joined by commas into the body of a JSON array. A camera whose
        // characteristics throw is still listed, with w and h of 0.
        StringBuilder list = new StringBuilder();
        try {
            CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            if (cm != null) {
                List<String> ids = new ArrayList<String>(Arrays.asList(cm.getCameraIdList()));
                Collections.sort(ids);
                for (String id : ids) {
                    boolean front = false;
                    int w = 0, h = 0;
                    try {
                        CameraCharacteristics ch = cm.getCameraCharacteristics(id);
                        Integer f = ch.get(CameraCharacteristics.LENS_FACING);
                        if (f != null) front = (f == CameraCharacteristics.LENS_FACING_FRONT);
                        // Keeps the largest SurfaceTexture output size by pixel count, computed in
                        // long. For example 1920x1080 (2073600) beats 1280x720 (921600), and on a
                        // tie the first size seen is kept.
                        long best = 0;
                        StreamConfigurationMap map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        if (map != null) for (Size s : map.getOutputSizes(SurfaceTexture.class)) {
                            long px = (long) s.getWidth() * s.getHeight(); if (px > best) { best = px; w = s.getWidth(); h = s.getHeight(); }
                        }
                    } catch (Throwable ignored) { w = 0; h = 0; }   // kameraet listes stadig, uden opløsning
                    // Name priority: a non-empty CameraNames name, else empty for front cameras,
                    // else the single USB name. The same value fills both name and model.
                    CameraNames.Info cn = CameraNames.forCameraId(id);
                    String model = (cn != null && !cn.name.isEmpty()) ? cn.name : (front ? "" : onlyUsbName);
                    /* reserved = samme Camera2-id som denne enhed allerede streamer fra. */
                    boolean reserved = sReservedStreamCameraId != null && !sReservedStreamCameraId.isEmpty()
                            && sReservedStreamCameraId.equals(id);
                    if (list.length() > 0) list.append(',');
                    // facing is only FRONT or USB: any camera not reported as front, including one
                    // whose facing is null, is labelled USB.
                    list.append("{\"id\":\"").append(jesc(id)).append("\",\"w\":").append(w).append(",\"h\":").append(h)
                        .append(",\"facing\":\"").append(front ? "FRONT" : "USB").append("\",\"name\":\"").append(jesc(model))
                        .append("\",\"model\":\"").append(jesc(model))
                        .append("\",\"usbPort\":\"").append(jesc(cn != null ? cn.usbPort : "")).append("\"")
                        .append(",\"vid\":\"").append(jesc(cn != null ? cn.vid : "")).append("\"")
                        .append(",\"pid\":\"").append(jesc(cn != null ? cn.pid : "")).append("\"")
                        .append(",\"reserved\":").append(reserved)
                        .append(",\"node\":\"").append(jesc(cn != null ? cn.node : "")).append("\"}");
                }
            }
        } catch (Throwable ignored) { }
        // The USB names become a separate JSON array of escaped strings.
        StringBuilder usbJ = new StringBuilder();
        for (String s : usb) {
            if (usbJ.length() > 0) usbJ.append(',');
            usbJ.append('"').append(jesc(s)).append('"');
        }
        /* VarRecorders lokale kamera-id returneres som "varLocal". */
        String varLocal = "";
        try { varLocal = VarRecorder.sLocalCameraId != null ? VarRecorder.sLocalCameraId : ""; }
        catch (Throwable ignored) { }
        /* streamReserved = Camera2-id den lokale stream på denne enhed har reserveret; "" hvis ingen. */
        String streamReserved = sReservedStreamCameraId != null ? sReservedStreamCameraId : "";
        // The JSON is built by hand: only string values pass through jesc, and keys, numbers and
        // booleans are written literally.
        return "{\"list\":[" + list + "],\"usb\":[" + usbJ + "],\"varLocal\":\"" + jesc(varLocal) + "\",\"streamReserved\":\"" + jesc(streamReserved) + "\"}";
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again. Null becomes an empty string.
     */
    private static String jesc(final String s) { if (s == null) return ""; return s.replace("\\", "\\\\").replace("\"", "\\\""); }

    /** Et USB-kameranavn til visning: "mærke model" fra enheden, ellers vendor:product-id. */
    private static String camName(final UsbDevice d) {
        String m = null, p = null;
        try { p = d.getProductName(); } catch (Throwable ignored) { }
        try { m = d.getManufacturerName(); } catch (Throwable ignored) { }
        // Manufacturer and product are joined by a space and trimmed. If nothing remains, the
        // decimal ids are used, e.g. vendor 1 and product 2 give "usb:1:2".
        String name = ((m != null ? m + " " : "") + (p == null ? "" : p)).trim();
        return name.isEmpty() ? ("usb:" + d.getVendorId() + ":" + d.getProductId()) : name;
    }

}
