/*
 * Shows or hides the status and navigation bars of a window according to two stored preferences.
 * On API 30 and later it uses WindowInsetsController, and it falls back to system UI flags if the
 * controller is null or throws. Older versions use the flags directly. On API 28 and later it also
 * sets the display-cutout mode to match the status-bar choice.
 */
package com.daltafen.smartscore.launcher;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/** Hides/shows the top (status) and bottom (nav) bars per the "skjul øverste/nederste linje" settings. */
public class Bars {

    /**
     * Reads both preferences on every call, so calling it again picks up changed settings.
     */
    public static void apply(Activity a) {
        if (a == null) return;
        apply(a.getWindow(), Prefs.hideTop(a), Prefs.hideBottom(a));
    }

    public static void apply(Window w, boolean hideTop, boolean hideBottom) {
        if (w == null) return;
        if (Build.VERSION.SDK_INT >= 30) applyModern(w, hideTop, hideBottom);
        else                              applyLegacy(w, hideTop, hideBottom);
        // API 28+: extend into the display cutout when the status bar is hidden.
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                WindowManager.LayoutParams lp = w.getAttributes();
                // SHORT_EDGES lets content extend into the cutout on short edges when the top bar
                // is hidden; DEFAULT restores normal placement.
                lp.layoutInDisplayCutoutMode = hideTop ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                                                       : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                w.setAttributes(lp);
            } catch (Throwable ignore) { }
        }
    }

    private static void applyModern(Window w, boolean hideTop, boolean hideBottom) {
        try {
            WindowInsetsController ic = w.getInsetsController();
            if (ic == null) { applyLegacy(w, hideTop, hideBottom); return; }
            if (hideTop) ic.hide(WindowInsets.Type.statusBars()); else ic.show(WindowInsets.Type.statusBars());
            if (hideBottom) ic.hide(WindowInsets.Type.navigationBars()); else ic.show(WindowInsets.Type.navigationBars());
            // Hidden bars can be shown briefly by swiping from the edge.
            ic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } catch (Throwable t) { applyLegacy(w, hideTop, hideBottom); }
    }

    @SuppressWarnings("deprecation")
    private static void applyLegacy(Window w, boolean hideTop, boolean hideBottom) {
        // LAYOUT_STABLE is always set; with both flags false, only it remains and both bars are
        // shown.
        int f = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (hideTop)    f |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;   // hide status bar
        if (hideBottom) f |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (hideTop || hideBottom) f |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // swipe to peek
        // This replaces the whole visibility flag set rather than adding to the existing flags.
        w.getDecorView().setSystemUiVisibility(f);
    }
}
