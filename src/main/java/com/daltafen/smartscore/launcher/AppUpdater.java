/*
 * Checks an update server for newer APKs of this launcher and of the remote-control package, then
 * installs them through a root shell; it runs only when the running package is one of the two
 * stable names. maybeCheck is the entry point. It either installs a parked self-update on a worker
 * thread, or allows one check per interval and runs checkOne for the self key and then the remote
 * key on one background thread. checkOne queries the endpoint, reads the reply with small string
 * scanners and downloads the APK to the cache directory. It then checks the archive's version,
 * package name and signatures, and either installs the file or parks a self-update while a game is
 * active. The static volatile fields are the only state shared between callers and worker threads.
 */
package com.daltafen.smartscore.launcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * In-app APK OTA for the kiosk itself and the remote app:
 * {@code GET /api/kiosk/update?deviceId=&app=&vc=&abi=} against {@link LocationReporter#reportBase}.
 * Installs via root {@code pm install}.
 *
 * <p>{@link #maybeCheck} only contacts the server at most once per {@code CHECK_INTERVAL_MS}.
 * All failures are swallowed; OTA is best-effort. Without root {@code pm install} simply fails
 * (logged) and the currently installed version keeps running.
 */
public class AppUpdater {
    private static final String TAG = "SSKioskOTA";
    /**
     * App keys are sent as the app query parameter and also name the downloaded and staged files.
     */
    private static final String SELF_APP = "kiosk";
    private static final String REMOTE_APP = "remote";
    public static final String REMOTE_PKG = "com.hmdm.control";
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, which is one hour.
     */
    private static final long CHECK_INTERVAL_MS = 60L * 60L * 1000L;
    /** Packages allowed to update themselves. */
    private static final String STABLE_PKG = "com.daltafen.smartscore.launcher";
    /**
     * The stable name with "32" appended is the second package allowed to update itself.
     */
    private static final String STABLE_PKG_32 = STABLE_PKG + "32";
    /**
     * elapsedRealtime of the last check that started; 0 means none yet, so the next maybeCheck
     * passes the interval gate.
     */
    private static volatile long sLastCheckMs;
    /**
     * Set by the worker thread for its whole run and cleared in finally; callers that see it true
     * do not start another worker.
     */
    private static volatile boolean sBusy;
    // A self-update downloaded while a game is active is parked here and installed once the game is no longer active.
    private static volatile String sPendingSelfApk;
    /**
     * Version code of the parked APK, kept beside its path so installPendingSelf can compare it
     * without parsing the archive again.
     */
    private static volatile int sPendingSelfVc;

    /** Resets the interval gate and checks immediately. */
    public static void forceCheck(Context context) { sLastCheckMs = 0L; maybeCheck(context); }

    /** At most one background check per CHECK_INTERVAL_MS. */
    public static void maybeCheck(final Context context) {
        if (context == null) return;
        // The worker thread keeps the application context, not the caller's context.
        final Context app = context.getApplicationContext();
        // Only the stable packages update themselves.
        String self = app.getPackageName();
        if (!STABLE_PKG.equals(self) && !STABLE_PKG_32.equals(self)) return;
        // A parked self-update is installed first, as soon as no game is active.
        if (sPendingSelfApk != null && !Prefs.isGameActiveFresh(app) && !sBusy) {
            new Thread(new Runnable() { @Override public void run() {
                sBusy = true;
                try { installPendingSelf(app); } catch (Throwable ignore) { }
                finally { sBusy = false; }
            }}).start();
            // Returning here skips the interval check, so the regular check runs on a later call
            // after the parked slot has been consumed.
            return;
        }
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the gate.
        long now = SystemClock.elapsedRealtime();
        // Example: last check at 1,000,000 and now 3,000,000 gives 2,000,000 < 3,600,000, so it
        // returns; at 4,700,000 the gap is 3,700,000 and the check proceeds.
        if (sLastCheckMs != 0L && now - sLastCheckMs < CHECK_INTERVAL_MS) return;
        if (sBusy) return;
        // The stamp is set before the thread starts, so a failed check also waits a full interval;
        // forceCheck clears it.
        sLastCheckMs = now;
        new Thread(new Runnable() { @Override public void run() {
            sBusy = true;
            try {
                checkOne(app, SELF_APP, app.getPackageName());
                // checkOne catches its own errors, so a failure for the self app still lets the
                // remote app be checked.
                checkOne(app, REMOTE_APP, REMOTE_PKG);
            } catch (Throwable ignore) { } finally { sBusy = false; }
        }}).start();
    }

    private static void checkOne(Context app, String appKey, String pkg) {
        try {
            // 0 when the package is not installed, so any positive version offered counts as
            // newer.
            int installed = versionCodeOf(app, pkg);
            String base = LocationReporter.reportBase(app);
            String dev = LocationReporter.androidId(app);
            // The first supported ABI is the device's preferred one; an empty string is sent if
            // the list is empty.
            String abi = (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) ? Build.SUPPORTED_ABIS[0] : "";
            String url = base + "/api/kiosk/update?deviceId=" + enc(dev) + "&app=" + appKey
                    + "&vc=" + installed + "&abi=" + enc(abi);
            String json = httpGet(url);
            // Only the exact text "update":true, with no space after the colon, counts as an
            // offer.
            if (json == null || json.indexOf("\"update\":true") < 0) return;
            String href = jsonStr(json, "url");
            int remoteVc = jsonInt(json, "versionCode");
            // A versionCode of 0 means missing or unparsable, so only the file's own version is
            // checked later. Example: installed 41 and offered 41 returns here; offered 0 proceeds
            // to download.
            if (href == null || href.length() == 0 || (remoteVc > 0 && remoteVc <= installed)) return;
            // A relative href such as "/files/a.apk" is appended to the base; anything starting
            // with "http" is used as is.
            String abs = href.startsWith("http") ? href : base + href;
            File apk = download(app, abs, appKey);
            if (apk == null) { Log.w(TAG, "OTA " + appKey + ": download fejlede"); return; }
            int fileVc = archiveVersionCode(app, apk.getAbsolutePath());
            // The server's number is not relied on alone: the archive's own version code must
            // exceed the installed one, or the file is deleted.
            if (fileVc <= 0 || fileVc <= installed) { Log.w(TAG, "OTA " + appKey + ": ugyldig apkVc=" + fileVc + " (installeret " + installed + ")"); apk.delete(); return; }
            if (!matchesInstalledApp(app, apk.getAbsolutePath(), pkg)) { Log.w(TAG, "OTA " + appKey + ": pakke/signatur matcher ikke " + pkg); apk.delete(); return; }
            // Only the self app waits for the game to end; the remote app is installed regardless.
            if (SELF_APP.equals(appKey) && Prefs.isGameActiveFresh(app)) {
                // Replacing our own package would kill the running process mid-game: park the APK instead.
                if (sPendingSelfApk != null && !sPendingSelfApk.equals(apk.getAbsolutePath())) {
                    try { new File(sPendingSelfApk).delete(); } catch (Throwable ignore) { }
                }
                sPendingSelfApk = apk.getAbsolutePath();
                sPendingSelfVc = fileVc;
                Log.i(TAG, "OTA self udskudt (spil i gang) vc " + installed + "->" + fileVc);
                return;
            }
            installApk(app, appKey, apk, installed, fileVc);
        } catch (Throwable t) {
            Log.w(TAG, "OTA fejl", t);
        }
    }

    /** Installs the parked self-update. Consumes the pending slot. */
    private static void installPendingSelf(Context app) {
        // The volatile is read once into a local so later checks use one consistent value.
        String p = sPendingSelfApk;
        if (p == null) return;
        File apk = new File(p);
        int installed = versionCodeOf(app, app.getPackageName());
        int pendingVc = sPendingSelfVc;
        // The slot is cleared before installing, so a failed install is not retried from the same
        // file.
        sPendingSelfApk = null; sPendingSelfVc = 0;
        // Example: parked vc 42 with 42 already installed deletes the file and installs nothing.
        if (!apk.exists() || pendingVc <= installed) { try { apk.delete(); } catch (Throwable ignore) { } return; }
        installApk(app, SELF_APP, apk, installed, pendingVc);
    }

    /**
     * Runs one root shell command, logs every output line with the version change, and then
     * deletes the APK; the install result is only logged, not checked.
     */
    private static void installApk(Context app, final String appKey, File apk, int installed, int fileVc) {
        long size = apk.length();
        final String path = apk.getAbsolutePath();
        // pm install -S <size> reads the APK from stdin; on failure fall back to a staged copy in /data/local/tmp.
        String staged = "/data/local/tmp/ota-" + appKey + ".apk";
        // pm install -r replaces the existing package, -d allows a lower version code, and -S
        // gives the byte count read from stdin.
        List<String> cmds = Collections.singletonList(
                "cat \"" + path + "\" | pm install -r -d -S " + size
                + " || { cp \"" + path + "\" " + staged + "; chmod 644 " + staged
                + "; restorecon " + staged + " 2>/dev/null; pm install -r -d " + staged
                + "; rm -f " + staged + "; }");
        final StringBuilder out = new StringBuilder();
        RootUtil.run(cmds, new RootUtil.Line() { @Override public void onLine(String line) { out.append(line).append('\n'); } });
        Log.i(TAG, "OTA " + appKey + " (vc " + installed + "->" + fileVc + ") size=" + size + ":\n" + out);
        // The download is deleted whether the install succeeded or not.
        try { apk.delete(); } catch (Throwable ignore) { }
    }

    /**
     * Returns 0 when the package is not installed or on any error; the cast keeps only the low 32
     * bits of the long version code.
     */
    private static int versionCodeOf(Context app, String pkg) {
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(pkg, 0);
            if (Build.VERSION.SDK_INT >= 28) return (int) pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Throwable t) { return 0; }
    }

    /** The archive must carry the expected package name and, if that package is installed, the same signing certificates. */
    @SuppressWarnings("deprecation")
    private static boolean matchesInstalledApp(Context app, String path, String pkg) {
        try {
            PackageManager pm = app.getPackageManager();
            // GET_SIGNATURES makes the archive's signing certificates available in signatures.
            PackageInfo archived = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archived == null || !pkg.equals(archived.packageName)) return false;
            PackageInfo current;
            try { current = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES); }
            catch (PackageManager.NameNotFoundException e) { return true; }
            Signature[] a = archived.signatures, b = current.signatures;
            // An empty or missing certificate list on either side rejects the archive instead of
            // comparing two empty sets as equal.
            if (a == null || b == null || a.length == 0 || b.length == 0) return false;
            // Set equality ignores order and duplicates, but every certificate must be present on
            // both sides.
            return new HashSet<Signature>(Arrays.asList(a)).equals(new HashSet<Signature>(Arrays.asList(b)));
        } catch (Throwable t) { return false; }
    }

    /**
     * Returns 0 when the archive cannot be parsed, which checkOne treats as invalid.
     */
    private static int archiveVersionCode(Context app, String path) {
        try {
            PackageInfo pi = app.getPackageManager().getPackageArchiveInfo(path, 0);
            if (pi == null) return 0;
            if (Build.VERSION.SDK_INT >= 28) return (int) pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Throwable t) { return 0; }
    }

    /**
     * Writes to a fixed cache file per app key, replacing any earlier download; returns null on a
     * non-2xx status, any exception or an empty file.
     */
    private static File download(Context app, String absUrl, String appKey) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(absUrl).openConnection();
            c.setConnectTimeout(15000);
            // 15 s to connect and 60 s for each read, which is longer than httpGet because APK
            // bodies are large.
            c.setReadTimeout(60000);
            c.setInstanceFollowRedirects(true);
            int code = c.getResponseCode();
            // Integer division maps 200–299 to 2; for example, 304 gives 3 and returns null.
            if (code / 100 != 2) return null;
            File out = new File(app.getCacheDir(), "ota-" + appKey + ".apk");
            try (InputStream in = c.getInputStream(); FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[16 * 1024]; int n;
                while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                fos.flush();
            }
            // Grants read permission on the file to all users, not only the owner.
            try { out.setReadable(true, false); } catch (Throwable ignore) { }
            return out.length() > 0 ? out : null;
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) try { c.disconnect(); } catch (Throwable ignore) { }
        }
    }

    /**
     * Returns the whole body as text, or null on a non-2xx status or any error; timeouts are 8 s
     * each.
     */
    static String httpGet(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            if (c.getResponseCode() / 100 != 2) return null;
            InputStream in = c.getInputStream();
            StringBuilder sb = new StringBuilder();
            byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) > 0) sb.append(new String(b, 0, n, "UTF-8"));
            in.close();
            return sb.toString();
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) try { c.disconnect(); } catch (Throwable ignore) { }
        }
    }

    private static String enc(String s) {
        // If encoding throws, the raw string is used unchanged.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Throwable t) { return s; }
    }

    /**
     * Returns the first quoted value after the first occurrence of the quoted key and a colon; for
     * example, {"url":"/a.apk"} gives /a.apk, and null if any step is missing.
     */
    private static String jsonStr(String json, String key) {
        try {
            String k = "\"" + key + "\"";
            int i = json.indexOf(k); if (i < 0) return null;
            i = json.indexOf(':', i + k.length()); if (i < 0) return null;
            i = json.indexOf('"', i + 1); if (i < 0) return null;
            int j = json.indexOf('"', i + 1); if (j < 0) return null;
            return json.substring(i + 1, j);
        } catch (Throwable t) { return null; }
    }

    /**
     * Skips spaces after the colon and reads digits; for example, {"versionCode": 57} gives 57,
     * and a missing key, a sign or no digits gives 0.
     */
    private static int jsonInt(String json, String key) {
        try {
            String k = "\"" + key + "\"";
            int i = json.indexOf(k); if (i < 0) return 0;
            i = json.indexOf(':', i + k.length()); if (i < 0) return 0;
            i++; while (i < json.length() && (json.charAt(i) == ' ')) i++;
            int j = i; while (j < json.length() && Character.isDigit(json.charAt(j))) j++;
            if (j == i) return 0;
            // A run of digits too large for an int throws, and the catch returns 0.
            return Integer.parseInt(json.substring(i, j));
        } catch (Throwable t) { return 0; }
    }
}
