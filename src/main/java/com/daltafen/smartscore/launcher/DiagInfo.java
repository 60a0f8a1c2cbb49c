/*
 * Builds one status line by joining wifi, network, uptime, RAM, storage, battery and an optional
 * thermal section with " | ". Two more helpers run shell commands through RootUtil.
 * captureLogcatToDiag works on its own thread: it collects recent warning-level logcat lines,
 * writes them to DiagLog and calls DiagUploader.uploadNow. gfxJank runs on the caller's thread,
 * extracts frame counters from gfxinfo and then resets them.
 */
package com.daltafen.smartscore.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;

import java.util.Collections;

/**
 * Samler letvægts systemdiagnostik: wifi, netværk, oppetid, RAM, lager, batteri og temperatur.
 * Alle opslag er billige og fejlsikre; et felt der fejler vises som "?" (intet kast).
 */
public final class DiagInfo {

    /** Tidspunkt for app-processens start (til app-oppetid). */
    static final long APP_START_ELAPSED = SystemClock.elapsedRealtime();

    private DiagInfo() { }

    /** Kort, menneskelig opsummering. */
    public static String snapshot(final Context c) {
        // Sections always appear in this order. Only the thermal section can be left out, when
        // thermal returns null. A storage failure prints as "-1 MB fri".
        StringBuilder sb = new StringBuilder();
        sb.append(wifi(c));
        sb.append(" | ").append(net(c));
        // Device uptime is elapsedRealtime itself, which includes deep sleep. App uptime counts
        // from when DiagInfo's static fields were first initialised.
        sb.append(" | up: enhed ").append(fmtDur(SystemClock.elapsedRealtime()))
                .append(", app ").append(fmtDur(SystemClock.elapsedRealtime() - APP_START_ELAPSED));
        sb.append(" | ").append(ram(c));
        sb.append(" | lager: ").append(storageFreeMb(c)).append(" MB fri");
        sb.append(" | ").append(battery(c));
        String th = thermal(c);
        if (th != null) sb.append(" | temp: ").append(th);
        return sb.toString();
    }

    // --- Wi-Fi / netværk ---------------------------------------------------------------------

    private static String wifi(final Context c) {
        try {
            WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Checked in order: radio off first, then not associated (network id -1), before any
            // signal fields are read.
            if (wm == null || !wm.isWifiEnabled()) return "wifi: fra";
            WifiInfo i = wm.getConnectionInfo();
            if (i == null || i.getNetworkId() == -1) return "wifi: ikke forbundet";
            int rssi = i.getRssi();
            int link = i.getLinkSpeed();                    // Mbps
            int freq = i.getFrequency();                    // MHz
            // Any frequency from 4900 MHz up is labelled 5GHz, any other positive value 2.4GHz,
            // and 0 or below "?". For example 2437 → 2.4GHz.
            String band = freq >= 4900 ? "5GHz" : (freq > 0 ? "2.4GHz" : "?");
            String ssid = i.getSSID();                      // kan være "<unknown ssid>" uden lokationstilladelse
            // Link speed is left out when it is not positive, and quote characters in the SSID are
            // removed.
            return "wifi: " + rssiLabel(rssi) + " (" + rssi + " dBm)"
                    + (link > 0 ? ", " + link + " Mbps" : "") + ", " + band
                    + (ssid != null ? " " + ssid.replace("\"", "") : "");
        } catch (Throwable t) { return "wifi: ?"; }
    }

    /**
     * Each threshold is an inclusive lower bound in dBm, e.g. -55 → udmærket, -60 → god, -70 →
     * middel, -80 → svag, -86 → elendig.
     */
    private static String rssiLabel(final int rssi) {
        if (rssi >= -55) return "udmærket";
        if (rssi >= -65) return "god";
        if (rssi >= -75) return "middel";
        if (rssi >= -85) return "svag";
        return "elendig";
    }

    private static String net(final Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "net: ?";
            Network n = cm.getActiveNetwork();
            // No active network and missing capabilities both come out as "net: ingen".
            NetworkCapabilities nc = n != null ? cm.getNetworkCapabilities(n) : null;
            if (nc == null) return "net: ingen";
            // VALIDATED means the system has verified internet access, not merely that a link
            // exists. Transports are tested in the order wifi, ethernet, cellular.
            boolean inet = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            String t = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                    : nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
                    : nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "mobil" : "andet";
            return "net: " + t + (inet ? " (internet ok)" : " (INGEN internet-validering)");
        } catch (Throwable t) { return "net: ?"; }
    }

    // --- RAM / lagring -----------------------------------------------------------------------

    private static String ram(final Context c) {
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Bytes become whole megabytes by integer division, and the lowMemory flag adds a
            // warning marker.
            long availMb = mi.availMem / (1024 * 1024);
            long totalMb = mi.totalMem / (1024 * 1024);
            return "RAM: " + availMb + "/" + totalMb + " MB fri" + (mi.lowMemory ? " ⚠ LAV" : "");
        } catch (Throwable t) { return "RAM: ?"; }
    }

    private static long storageFreeMb(final Context c) {
        try {
            // Measures free space on the volume holding the app's files directory; -1 means the
            // lookup failed.
            return new StatFs(c.getFilesDir().getPath()).getAvailableBytes() / (1024 * 1024);
        } catch (Throwable t) { return -1; }
    }

    // --- Batteri -----------------------------------------------------------------------------

    private static String battery(final Context c) {
        try {
            // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
            // registering anything, so nothing has to be unregistered.
            Intent bi = c.getApplicationContext().registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bi == null) return "batt: ?";
            int level = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = bi.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int status = bi.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery also counts as charging.
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            // Percentage by integer division, e.g. level 7 of scale 10 → 70%. A missing level or a
            // scale of 0 or below prints "?".
            int pct = (level >= 0 && scale > 0) ? (level * 100 / scale) : -1;
            return "batt: " + (pct >= 0 ? pct + "%" : "?") + (charging ? " (lader)" : "");
        } catch (Throwable t) { return "batt: ?"; }
    }

    // --- Termik (Android 10+) ----------------------------------------------------------------

    private static String thermal(final Context c) {
        try {
            // getCurrentThermalStatus exists only from API 29, so older devices get null and
            // snapshot leaves the section out.
            if (Build.VERSION.SDK_INT < 29) return null;
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return null;
            int status = pm.getCurrentThermalStatus();
            switch (status) {
                case PowerManager.THERMAL_STATUS_NONE: return "normal";
                case PowerManager.THERMAL_STATUS_LIGHT: return "let varm";
                case PowerManager.THERMAL_STATUS_MODERATE: return "moderat";
                case PowerManager.THERMAL_STATUS_SEVERE: return "⚠ ALVORLIG";
                case PowerManager.THERMAL_STATUS_CRITICAL: return "⚠ KRITISK";
                case PowerManager.THERMAL_STATUS_EMERGENCY: return "⚠ NØD";
                case PowerManager.THERMAL_STATUS_SHUTDOWN: return "⚠ NEDLUKNING";
                // Unknown status codes are shown as their number instead of being dropped.
                default: return "status " + status;
            }
        } catch (Throwable t) { return null; }
    }

    /**
     * Units are truncated and only the two largest are shown, e.g. 90061000 ms → 1d 1t and 3900000
     * ms → 1t 5m. Under a minute gives 0m.
     */
    private static String fmtDur(final long ms) {
        long s = ms / 1000;
        long d = s / 86400, h = (s % 86400) / 3600, m = (s % 3600) / 60;
        if (d > 0) return d + "d " + h + "t";
        if (h > 0) return h + "t " + m + "m";
        return m + "m";
    }

    /**
     * Henter de seneste {@code lines} logcat-linjer med prioritet ≥W (fejl/advarsler) via root,
     * skriver dem til diagnostik-loggen med {@code reason} og uploader straks.
     */
    public static void captureLogcatToDiag(final Context c, final int lines, final String reason) {
        // Runs on a new thread so the caller returns at once. Failures are swallowed, and nothing
        // reports back to the caller.
        new Thread(new Runnable() { @Override public void run() {
            try {
                final StringBuilder sb = new StringBuilder();
                // logcat -d dumps and exits, -v time adds timestamps, -t keeps the last lines
                // entries, and *:W keeps warning priority and above.
                RootUtil.run(Collections.singletonList("logcat -d -v time -t " + lines + " *:W"),
                        new RootUtil.Line() { @Override public void onLine(final String s) {
                            if (s == null || s.indexOf("__rc=") == 0) return;   // spring RootUtil-afslutningens statuslinje over
                            sb.append(s).append('\n');
                            // Cutting back to 60000 chars after each append keeps the oldest text;
                            // any later lines are appended and then cut off again.
                            if (sb.length() > 60000) sb.setLength(60000);      // begræns størrelsen
                        } });
                // The whole capture goes into one DiagLog entry between start and end markers.
                DiagLog.log(c, "logcat", "===== logcat ved " + reason + " (sidste " + lines + " linjer) =====\n"
                        + sb + "===== logcat slut =====");
                /* send det med det samme. */
                DiagUploader.uploadNow(c);
            } catch (Throwable ignored) { }
        } }).start();
    }

    /** Brug {@code dumpsys gfxinfo <pakke>} til at få et lille lag-signal (jank/slow UI thread).
     *  Nulstiller tælleren hver læsning så vi får hvad der skete siden sidst. */
    public static String gfxJank(final Context c) {
        final String pkg = c.getPackageName();
        final StringBuilder out = new StringBuilder();
        // Reading comes before the reset so the counters are captured first. Both commands share
        // one try, so if the read throws, the reset is skipped too.
        try {
            // Each matching line adds a key=value token, e.g. "Janky frames: 12 (3.1%)" gives
            // "janky=12 (3.1%)". Lines matching no prefix are ignored.
            RootUtil.run(Collections.singletonList("dumpsys gfxinfo " + pkg), new RootUtil.Line() {
                @Override public void onLine(final String s) {
                    if (s == null) return;
                    String t = s.trim();
                    if (t.startsWith("Total frames rendered:")) out.append("frames=").append(t.substring(t.indexOf(':') + 1).trim()).append(" ");
                    else if (t.startsWith("Janky frames:")) out.append("janky=").append(t.substring(t.indexOf(':') + 1).trim()).append(" ");
                    else if (t.startsWith("Number High input latency:")) out.append("hiInputLat=").append(t.substring(t.indexOf(':') + 1).trim()).append(" ");
                    else if (t.startsWith("Number Slow UI thread:")) out.append("slowUI=").append(t.substring(t.indexOf(':') + 1).trim()).append(" ");
                    else if (t.startsWith("Number Missed Vsync:")) out.append("missedVsync=").append(t.substring(t.indexOf(':') + 1).trim()).append(" ");
                } });
            /* nulstil så næste læsning kun viser det nye. */
            RootUtil.run(Collections.singletonList("dumpsys gfxinfo " + pkg + " reset"), null);
        } catch (Throwable ignored) { }
        // If no counter line matched, including when the commands failed, the fixed text "ingen
        // gfx-data" is returned.
        return out.length() > 0 ? out.toString().trim() : "ingen gfx-data";
    }
}
