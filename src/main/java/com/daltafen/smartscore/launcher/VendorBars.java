/*
 * Sends broadcast intents that show or hide the status bar, the navigation bar and the recents
 * button, and writes related Settings.System integers when the app may write system settings. The
 * top and bottom setters map a hide flag to one of two action strings, and the apply methods read
 * the flags from Prefs. setRecent also runs a root "cmd statusbar send-disable-flag" command on a
 * background thread, at most once per 20 s of elapsedRealtime, and setRecentNow clears that timer.
 * Errors are caught and ignored throughout.
 */
package com.daltafen.smartscore.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

/**
 * Viser/skjuler Android-systembjælkerne via vendor-broadcasts.
 */
public class VendorBars {

    public static final String ACTION_SHOW_TOP = "com.youngfeel.show_status_bar";
    public static final String ACTION_HIDE_TOP = "com.youngfeel.hide_status_bar";
    public static final String ACTION_SHOW_BOTTOM = "com.youngfeel.show_nav_bar";
    public static final String ACTION_HIDE_BOTTOM = "com.youngfeel.hide_nav_bar";

    public static final String ACTION_SHOW_RECENT = "com.youngfeel.show_recent";
    public static final String ACTION_HIDE_RECENT = "com.youngfeel.hide_recent";
    public static final String SETTING_POWER_BUTTON = "power_button_show";
    /**
     * Each key gets the same value in turn; a failure on one key does not stop the rest.
     */
    public static final String[] SETTING_RECENT_BUTTON = {
            "recent_button_show", "recents_button_show", "menu_button_show"
    };

    public static void setTop(Context context, boolean hide) {
        send(context, hide ? ACTION_HIDE_TOP : ACTION_SHOW_TOP);
    }

    public static void setBottom(Context context, boolean hide) {
        send(context, hide ? ACTION_HIDE_BOTTOM : ACTION_SHOW_BOTTOM);
    }

    /**
     * A null context returns early; send itself catches any failure from the broadcast.
     */
    public static void applyFromPrefs(Context context) {
        if (context == null) return;
        setTop(context, Prefs.hideTop(context));
        setBottom(context, Prefs.hideBottom(context));
    }

    // Root-kommandoen køres i en tråd og throttles (~20 s, elapsedRealtime).
    private static volatile long sLastRootMs = 0;

    /**
     * The broadcast and the settings writes happen on every call; only the root command is
     * throttled.
     */
    public static void setRecent(Context context, boolean hide) {
        send(context, hide ? ACTION_HIDE_RECENT : ACTION_SHOW_RECENT);
        // Kun hvis WRITE_SETTINGS er givet; ellers returnerer canWrite(context) false.
        try {
            if (Settings.System.canWrite(context)) {
                for (String field : SETTING_RECENT_BUTTON) {
                    try {
                        // Hiding writes 0 and showing writes 1.
                        Settings.System.putInt(context.getContentResolver(), field, hide ? 0 : 1);
                    } catch (Throwable ignore) {}
                }
            }
        } catch (Throwable ignore) {}
        // Tilsvarende via cmd statusbar som root.
        long now = SystemClock.elapsedRealtime();
        // E.g. a last run at 100000 and a call at 115000 returns here, while a call at 121000
        // runs. The timer is shared, so a show right after a hide skips the root step.
        if (now - sLastRootMs < 20_000) return;
        // Stamped before the thread starts, so calls within 20 s skip even while the command is
        // still running.
        sLastRootMs = now;
        // "recents" sets the recents disable flag and "none" clears the disable flags.
        final String flag = hide ? "recents" : "none";
        // Runs the root command off the caller's thread so it does not block.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    RootUtil.run(java.util.Collections.singletonList(
                            "cmd statusbar send-disable-flag " + flag), null);
                } catch (Throwable ignore) {}
            }
        }).start();
    }

    /** Tving anvendt nu (uanset throttle). */
    public static void setRecentNow(Context context, boolean hide) {
        // Zero passes the throttle check whenever elapsedRealtime is at least 20000 ms.
        sLastRootMs = 0;
        setRecent(context, hide);
    }

    public static void applyRecentFromPrefs(Context context) {
        if (context == null) return;
        setRecent(context, Prefs.hideRecent(context));
    }

    private static void send(Context context, String action) {
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Throwable ignore) {}
    }

    /** Skriv power_button_show til Settings.System hvis lov givet.
     *  Returnerer true hvis det lykkedes. */
    public static boolean setPowerButton(Context context, boolean show) {
        // Returns false without writing unless the permission is granted; otherwise returns
        // putInt's result.
        try {
            if (!Settings.System.canWrite(context)) return false;
            return Settings.System.putInt(context.getContentResolver(), SETTING_POWER_BUTTON, show ? 1 : 0);
        } catch (Throwable ignore) {
            return false;
        }
    }
}
