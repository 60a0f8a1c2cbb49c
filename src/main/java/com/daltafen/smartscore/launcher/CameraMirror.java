package com.daltafen.smartscore.launcher;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Mirror flag per camera id.
 *
 * Own prefs file "camera_mirror" with keys m_<id>. On first use the old "mirror" flags from the
 * var_local and training prefs are migrated once, under their stored cameraId.
 */
final class CameraMirror {
    private static final String PREFS = "camera_mirror";
    private CameraMirror() {}

    private static String key(String cameraId) {
        return "m_" + ((cameraId == null || cameraId.trim().isEmpty()) ? "default" : cameraId.trim());
    }

    static boolean get(Context context, String cameraId) {
        try {
            migrate(context);
            return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getBoolean(key(cameraId), false);
        } catch (Throwable ignore) { return false; }
    }

    static void set(Context context, String cameraId, boolean on) {
        try {
            migrate(context);
            context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putBoolean(key(cameraId), on).apply();
        } catch (Throwable ignore) { }
    }

    private static synchronized void migrate(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (p.getBoolean("migrated", false)) return;
        SharedPreferences.Editor ed = p.edit();
        // var_local: old "mirror" flag under its stored cameraId.
        SharedPreferences vl = app.getSharedPreferences("var_local", Context.MODE_PRIVATE);
        if (vl.getBoolean("mirror", false)) ed.putBoolean(key(vl.getString("cameraId", "")), true);
        // training: old "mirror" flag under its stored cameraId.
        SharedPreferences tr = app.getSharedPreferences("training", Context.MODE_PRIVATE);
        if (tr.getBoolean("mirror", false)) ed.putBoolean(key(tr.getString("cameraId", "")), true);
        ed.putBoolean("migrated", true).apply();
    }
}
