/*
 * Builds and sends the device report, and holds the HTTP and identity helpers that DiagUploader
 * and MdmManager reuse: the server base taken from the page url, the device id, URL encoding and a
 * JSON-or-text POST. Each report is assembled on its own thread from package versions, the last
 * licence key, VarRecorder's effective camera, CameraStreamController's camera list and the newest
 * known location. maybeReport throttles with a timestamp, while reportNow always sends.
 */
package com.daltafen.smartscore.launcher;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import org.json.JSONObject;

/**
 * Enhedsrapporten til serveren: POST {base}/api/kiosk/report med id, versioner, licensnøgle,
 * VAR-kamera, kameraer og seneste position. maybeReport højst hvert 15. minut.
 */
public final class LocationReporter {
    private static final long REPORT_INTERVAL_MS = 15L * 60L * 1000L;
    private static volatile long sLastReportMs;

    private LocationReporter() {}

    /** scheme://host[:port] af Prefs.url, uden afsluttende skråstreg. */
    public static String reportBase(Context c) {
        Uri u = Uri.parse(Prefs.url(c));
        // getPort() is -1 when the url names no port, so only an explicit port such as 8443 is
        // kept as ":8443"; path, query and fragment are dropped.
        return u.getScheme() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
    }

    public static String androidId(Context c) {
        String id = null;
        try { id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID); } catch (Throwable ignored) {}
        // A null id, an empty id and an exception all give "unknown".
        return id == null || id.isEmpty() ? "unknown" : id;
    }

    /** "versionName (versionCode)" for en installeret pakke, ellers "". */
    public static String pkgVersion(Context c, String pkg) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(pkg, 0);
            // getLongVersionCode exists from API 28; older releases read the int versionCode
            // field. A package that is not installed throws and yields "".
            long vc = Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
            return pi.versionName + " (" + vc + ")";
        } catch (Throwable t) { return ""; }
    }

    public static void maybeReport(Context c) {
        long now = SystemClock.elapsedRealtime();
        // The timestamp is set before the report thread runs, so a failed report still waits the
        // full 15 minutes; direct reportNow calls leave it untouched.
        if (sLastReportMs != 0 && now - sLastReportMs < REPORT_INTERVAL_MS) return;
        sLastReportMs = now;
        reportNow(c);
    }

    public static void reportNow(Context c) {
        final Context app = c.getApplicationContext();
        new Thread(new Runnable() { @Override public void run() {
            try {
                JSONObject o = new JSONObject();
                o.put("deviceId", androidId(app));
                o.put("app", pkgVersion(app, app.getPackageName()));
                o.put("remote", pkgVersion(app, AppUpdater.REMOTE_PKG));
                o.put("licenseKey", Prefs.lastLicenseKey(app));
                o.put("varCamera", VarRecorder.effectiveCamera(VarRecorder.get(app).currentCameraId()));
                // The camera text is parsed into a nested object; if it is not valid JSON object
                // text the exception ends this whole report, which is then only logged.
                o.put("cameras", new JSONObject(CameraStreamController.camerasJson(app)));
                Location loc = lastLocation(app);
                // lat, lon and acc are left out entirely when there is no permission or no fix.
                if (loc != null) { o.put("lat", loc.getLatitude()); o.put("lon", loc.getLongitude()); o.put("acc", loc.getAccuracy()); }
                int code = httpPost(reportBase(app) + "/api/kiosk/report", o.toString());
                DiagLog.log(app, "report", "rapport sendt → " + code);
            } catch (Throwable t) {
                DiagLog.log(app, "report", "rapport fejlede: " + t.getMessage());
            }
        } }, "report").start();
    }

    /** Seneste kendte position, kun med tilladelse. */
    private static Location lastLocation(Context c) {
        try {
            // Either fine or coarse permission is enough; with neither, no provider is asked.
            if (c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null;
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // Only enabled providers are asked, and the fix with the largest getTime, the most
            // recent, wins whatever its accuracy.
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            return best;
        } catch (Throwable t) { return null; }
    }

    static String enc(String s) {
        // If encoding fails, the raw text is used as it is.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Throwable t) { return s; }
    }

    /** POST af en JSON- eller tekst-krop; giver HTTP-koden (kaster ved netværksfejl). */
    static int httpPost(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            // The content type is picked from the first character: a JSON object body gets
            // application/json, while the diagnostic log, whose lines begin with a timestamp, goes
            // as text/plain.
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes("UTF-8")); }
            // Non-2xx replies come back as codes rather than exceptions, and callers test code /
            // 100 == 2; connecting and reading each time out after 8 s.
            return c.getResponseCode();
        } finally {
            try { c.disconnect(); } catch (Throwable ignored) {}
        }
    }
}
