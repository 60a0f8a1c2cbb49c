/*
 * A full-screen live camera preview built in code: onCreate picks the camera and builds the views,
 * onResume opens the camera, and the preview starts once both the opened device and the
 * TextureView surface exist, whichever arrives last. onPause and onDestroy close the session and
 * the device, and the next onResume opens it again. All camera callbacks run on the main-thread
 * handler, so camera, session and view are only touched on the main thread. The static sActive
 * flag is true from onCreate until onDestroy.
 */
package com.daltafen.smartscore.launcher;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Træningsskærmen: live Camera2-billede fra træningskameraet i fuld skærm, spejlet når
 * CameraMirror siger det for kameraet. Mens den vises, holdes VAR-optagelsen væk fra kameraet.
 */
public class TrainingActivity extends Activity {
    /** Sandt mens skærmen vises; VarRecorder starter ikke imens. */
    public static volatile boolean sActive = false;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextureView view;
    private String cameraId;
    private CameraDevice camera;
    private CameraCaptureSession session;

    /**
     * Example: dp(16) at density 2.0 is 32 px; the result is truncated to int.
     */
    private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        sActive = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // VAR slipper kameraet før træningen tager det.
        try { VarRecorder.get(this).stopSyncOnMain(); } catch (Throwable ignored) {}
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        cameraId = trainingCamera();
        // cameraId is null when there is no camera or listing fails; then only the message and the
        // back button appear, and onResume never opens a camera.
        if (cameraId == null) {
            TextView msg = new TextView(this);
            msg.setText("Intet kamera fundet — træningsvisningen kan ikke vises");
            msg.setTextColor(Color.WHITE); msg.setTextSize(22);
            root.addView(msg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            view = new TextureView(this);
            // scaleX -1 flips the view around its centre, mirroring the image without touching the
            // camera frames.
            view.setScaleX(CameraMirror.get(this, cameraId) ? -1f : 1f);
            view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                // One of the two routes to startPreview; the other is onOpened.
                @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { startPreview(); }
                @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
                // Returning true lets TextureView release the SurfaceTexture itself.
                @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { return true; }
                @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
            });
            root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            TextView title = new TextView(this);
            title.setText("Træning — kamera " + cameraId);
            title.setTextColor(0xFFE5E7EB); title.setTextSize(18); title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setBackground(roundedBg(0xCC18181B));
            title.setPadding(dp(16), dp(8), dp(16), dp(8));
            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
            tlp.topMargin = dp(16); tlp.leftMargin = dp(20);
            root.addView(title, tlp);
        }
        Button back = new Button(this);
        back.setText("← Tilbage"); back.setAllCaps(false);
        back.setTextSize(22); back.setTypeface(Typeface.DEFAULT_BOLD); back.setTextColor(0xFFFFFFFF);
        back.setBackground(roundedBg(0xFF059669));
        back.setPadding(dp(28), dp(18), dp(28), dp(18));
        // finish leads to onPause and onDestroy, which release the camera and clear sActive.
        back.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        blp.topMargin = dp(16); blp.rightMargin = dp(16);
        root.addView(back, blp);
        setContentView(root);
        DiagLog.log(this, "training", "træning åbnet, kamera=" + cameraId);
    }

    /** Træningens kamera: "training"-prefs' cameraId, ellers VAR's kamera/override, ellers det første. */
    private String trainingCamera() {
        try {
            CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
            // Example: ids "0","1" with "5" stored: "5" is not listed, so VAR's mirrorCameraId is
            // tried; if it returns "1" that is used, otherwise "0" is used.
            List<String> ids = Arrays.asList(cm.getCameraIdList());
            if (ids.isEmpty()) return null;
            String id = getSharedPreferences("training", MODE_PRIVATE).getString("cameraId", "");
            if (id == null || !ids.contains(id)) id = VarRecorder.get(this).mirrorCameraId();
            return ids.contains(id) ? id : ids.get(0);
        } catch (Throwable t) { return null; }
    }

    @Override protected void onResume() {
        super.onResume();
        Bars.apply(this);
        if (cameraId != null) openCamera();
    }

    private void openCamera() {
        try {
            CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
            cm.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice c) {
                    // A device that opens after the screen started finishing is closed at once, so
                    // it is not held.
                    if (isFinishing() || isDestroyed()) { c.close(); return; }
                    camera = c;
                    DiagLog.log(TrainingActivity.this, "training", "kamera " + cameraId + " åbnet");
                    startPreview();
                }
                // With camera null, startPreview does nothing until onResume opens the device
                // again.
                @Override public void onDisconnected(CameraDevice c) { c.close(); camera = null; }
                @Override public void onError(CameraDevice c, int err) {
                    c.close(); camera = null;
                    DiagLog.log(TrainingActivity.this, "training", "kamera-fejl " + err);
                }
            }, ui);
        } catch (Throwable t) {
            DiagLog.log(this, "training", "kunne ikke åbne kamera: " + t.getMessage());
        }
    }

    /** Starter billedet når både kamera og flade er klar. */
    private void startPreview() {
        // session != null stops a second session when both routes arrive; closeCamera resets it,
        // so the next resume can build a new one.
        if (camera == null || view == null || !view.isAvailable() || session != null) return;
        try {
            final Surface surface = new Surface(view.getSurfaceTexture());
            // Kept in a final local, so the callback builds its request on the device this session
            // was made for, even if the field changes.
            final CameraDevice cam = camera;
            cam.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession s) {
                    session = s;
                    try {
                        CaptureRequest.Builder rb = cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        rb.addTarget(surface);
                        // The repeating request keeps frames flowing until the session is closed;
                        // if building it throws, the error is ignored and no frames arrive.
                        s.setRepeatingRequest(rb.build(), null, ui);
                    } catch (Throwable ignored) {}
                }
                @Override public void onConfigureFailed(CameraCaptureSession s) {
                    DiagLog.log(TrainingActivity.this, "training", "kameraet kunne ikke konfigureres");
                }
            }, ui);
        } catch (Throwable t) {
            DiagLog.log(this, "training", "preview-fejl: " + t.getMessage());
        }
    }

    /** Frigiver kameraet når skærmen forlades. */
    private void closeCamera() {
        // The session is closed before the device, and each close is guarded on its own so one
        // failure cannot skip the other.
        try { if (session != null) session.close(); } catch (Throwable ignored) {}
        try { if (camera != null) camera.close(); } catch (Throwable ignored) {}
        session = null;
        camera = null;
    }

    @Override protected void onPause() {
        // Closed on every pause, not only on destroy, so the camera is not held while the screen
        // is in the background; onResume opens it again.
        closeCamera();
        super.onPause();
    }

    @Override protected void onDestroy() {
        closeCamera();
        // Cleared only after the camera has been released.
        sActive = false;
        DiagLog.log(this, "training", "træning lukket");
        super.onDestroy();
    }

    private GradientDrawable roundedBg(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(14));
        return d;
    }
}
