package com.daltafen.smartscore.launcher;

import android.content.Context;

import java.util.Collections;

/**
 * Root fix for the vendor external camera config (/vendor/etc/external_camera_config.xml):
 * uncomments {@code <id>0</id>} in a copy of the file, bind-mounts the copy over the original and
 * restarts the external camera provider so it rereads the config.
 *
 * Idempotent: does nothing if an uncommented {@code <id>0</id>} is already present. Runs at most once per process.
 */
public final class CameraHalFix {
    private CameraHalFix() {}

    private static volatile boolean sDone, sRan;

    /** true once the fix has been attempted this session (also when it failed or was skipped). */
    public static boolean isDone() { return sDone; }

    public static void applyOnceAsync(final Context context) {
        if (sRan || context == null) return;
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() { @Override public void run() {
            try { apply(app); } catch (Throwable ignore) { }
        }}, "camhalfix").start();
    }

    private static synchronized void apply(Context context) {
        if (sRan) return;
        sRan = true;
        try {
            if (!RootUtil.hasRoot()) { DiagLog.log(context, "camhal", "ingen root — kamera-HAL-fix sprunget over"); return; }
            final StringBuilder out = new StringBuilder();
            // If an uncommented <id>0</id> already exists, report CAMHAL_ALREADY. Otherwise copy the file to
            // /data/local/tmp, uncomment <id>0</id>, set the vendor SELinux context, bind-mount it over the
            // original and kill the external camera provider so it restarts with the patched file.
            RootUtil.run(Collections.singletonList(
                    "F=/vendor/etc/external_camera_config.xml; T=/data/local/tmp/ss_ecc.xml; "
                    + "if grep \"<id>0</id>\" \"$F\" 2>/dev/null | grep -qv -- \"<!--\"; then echo CAMHAL_ALREADY; "
                    + "else cp \"$F\" \"$T\" && sed -i \"s|<!-- <id>0</id> -->|<id>0</id>|\" \"$T\" && "
                    + "chcon u:object_r:vendor_configs_file:s0 \"$T\" 2>/dev/null; "
                    + "mount -o bind \"$T\" \"$F\" && kill $(pgrep -f camera.provider-V1-external) 2>/dev/null && echo CAMHAL_APPLIED; fi"),
                    new RootUtil.Line() { @Override public void onLine(String l) { if (l != null && l.trim().length() > 0) out.append(l.trim()).append(" | "); } });
            DiagLog.log(context, "camhal", "kamera-HAL-fix: " + out);
            if (out.indexOf("CAMHAL_APPLIED") >= 0) {
                try { Thread.sleep(5000); } catch (InterruptedException ignore) { } // give the camera provider time to restart
            }
        } finally {
            sDone = true; // also set on failure
        }
    }
}
