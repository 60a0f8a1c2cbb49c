/*
 * A typed wrapper over one private preferences file, where each getter supplies its own default
 * and each setter writes with apply(). Setters swallow every error, so a failed save is silent and
 * later reads return the old value or the default. The game flag is stored with a wall-clock
 * timestamp so readers can judge how fresh it is, and the remote-support session and pin are
 * written together.
 */
package com.daltafen.smartscore.launcher;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Appens indstillinger i én SharedPreferences-fil ("launcher"). Skærmens url, tilstand og
 * bjælker sættes af MDM; licensnøgle, spil-flag og fjernsupport-session gemmes af WebActivity
 * og ApuppetSessionReceiver.
 */
public final class Prefs {
    private static final String FILE = "launcher";
    /** Webappen; start og test peger den mod localhost. */
    public static final String DEFAULT_URL = "https://app.smartscore.example/";
    /** Spil-flaget regnes friskt i op til fire af de 20 s-polls. */
    static final long GAME_FRESH_MS = 80_000L;

    private Prefs() {}

    private static SharedPreferences p(Context c) {
        // Always the application context, so activities, receivers and background threads all
        // share one file.
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static void put(Context c, String key, Object v) {
        try {
            SharedPreferences.Editor e = p(c).edit();
            // Booleans are stored as booleans and anything else as text, so each key must be read
            // back with the getter that matches how it was written.
            if (v instanceof Boolean) e.putBoolean(key, (Boolean) v); else e.putString(key, String.valueOf(v));
            e.apply();
        } catch (Throwable ignored) {}
    }

    public static String url(Context c) { return p(c).getString("url", DEFAULT_URL); }
    public static void setUrl(Context c, String url) { put(c, "url", url); }

    public static String mode(Context c) { return p(c).getString("mode", "kiosk"); }
    public static void setMode(Context c, String mode) { put(c, "mode", mode); }

    /**
     * The bars default to hidden, and monitor and power button default to off, until MDM sets
     * them.
     */
    public static boolean hideTop(Context c) { return p(c).getBoolean("hideTop", true); }
    public static void setHideTop(Context c, boolean hide) { put(c, "hideTop", hide); }

    public static boolean hideBottom(Context c) { return p(c).getBoolean("hideBottom", true); }
    public static void setHideBottom(Context c, boolean hide) { put(c, "hideBottom", hide); }

    public static boolean hideRecent(Context c) { return p(c).getBoolean("hideRecent", true); }
    public static void setHideRecent(Context c, boolean hide) { put(c, "hideRecent", hide); }

    public static boolean monitorActive(Context c) { return p(c).getBoolean("monitor", false); }
    public static void setMonitorActive(Context c, boolean on) { put(c, "monitor", on); }

    public static boolean powerButton(Context c) { return p(c).getBoolean("powerButton", false); }
    public static void setPowerButton(Context c, boolean show) { put(c, "powerButton", show); }

    public static String lastLicenseKey(Context c) { return p(c).getString("lastLicenseKey", ""); }
    public static void setLastLicenseKey(Context c, String key) { put(c, "lastLicenseKey", key); }

    public static void setGameActive(Context c, boolean active) {
        // The timestamp is written for false as well, so a later false is dated too.
        try { p(c).edit().putBoolean("gameActive", active).putLong("gameActiveAt", System.currentTimeMillis()).apply(); }
        catch (Throwable ignored) {}
    }

    /** Sandt når webappen senest meldte et aktivt spil, og det er højst GAME_FRESH_MS siden. */
    public static boolean isGameActiveFresh(Context c) {
        SharedPreferences sp = p(c);
        long age = System.currentTimeMillis() - sp.getLong("gameActiveAt", 0L);
        // Example: true written at time T reads fresh up to T + 79 999 ms and not from T + 80 000
        // ms; a timestamp ahead of the clock gives a negative age and false, and a flag never
        // written gives false.
        return sp.getBoolean("gameActive", false) && age >= 0 && age < GAME_FRESH_MS;
    }

    public static void setApuppetSession(Context c, String session, String pin) {
        // Both values go in one editor, so they change together.
        try { p(c).edit().putString("apuppetSession", session).putString("apuppetPin", pin).apply(); }
        catch (Throwable ignored) {}
    }
    public static String apuppetSession(Context c) { return p(c).getString("apuppetSession", ""); }
    public static String apuppetPin(Context c) { return p(c).getString("apuppetPin", ""); }
    /**
     * Falls back to AppUpdater.REMOTE_PKG when no package has been stored.
     */
    public static String apuppetPkg(Context c) { return p(c).getString("apuppetPkg", AppUpdater.REMOTE_PKG); }
}
