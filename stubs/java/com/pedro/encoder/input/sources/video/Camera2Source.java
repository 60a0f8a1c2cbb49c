/*
 * Stand-in for RootEncoder's Camera2Source: no frames are captured; it lists the CameraManager's
 * ids, keeps which one is open and runs while its stream is prepared.
 */
package com.pedro.encoder.input.sources.video;

import android.content.Context;
import android.hardware.camera2.CameraManager;

public class Camera2Source {
    private final Context context;
    private volatile boolean running;
    private volatile String currentId;

    public Camera2Source(Context context) { this.context = context.getApplicationContext(); }

    public String[] camerasAvailable() {
        try {
            CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            return cm == null ? new String[0] : cm.getCameraIdList();
        } catch (Throwable t) { return new String[0]; }
    }

    /** Åbner det første kamera, som det rigtige bibliotek gør. */
    public void start() {
        String[] ids = camerasAvailable();
        if (currentId == null && ids.length > 0) currentId = ids[0];
        running = ids.length > 0;
    }

    public void stop() { running = false; }
    public boolean isRunning() { return running; }
    public String getCurrentCameraId() { return currentId; }
    public void openCameraId(String id) { currentId = id; }
}
