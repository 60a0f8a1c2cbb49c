/*
 * Brings the device into the state the server asks for. Each poll runs on its own thread: it
 * fetches the wanted-state JSON, applies settings to Prefs and the vendor bars, then the stream
 * and then VAR, so VAR knows whether a stream is wanted, and finally runs new commands. The last
 * started VAR and stream parameters are kept as text keys, so the same wish on later polls starts
 * nothing new. Stream status and command results go back on short-lived POST threads, and the busy
 * flag is cleared in finally so a failed poll never blocks later ones.
 */
package com.daltafen.smartscore.launcher;

import android.app.Activity;
import android.content.Context;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fjernstyring: GET {base}/api/kiosk/mdm?deviceId= giver den ønskede tilstand (indstillinger,
 * VAR, stream, kommandoer), som enheden bringes i. Stream-status og kommando-resultater sendes
 * tilbage. Højst ét poll ad gangen; fejl logges og sluges.
 */
public final class MdmManager {
    private static final AtomicBoolean sBusy = new AtomicBoolean(false);
    /** Senest startede VAR- og stream-ønske (null = intet). */
    private static volatile String sVarKey, sStreamKey;

    private MdmManager() {}

    public static void poll(Context ctx) {
        // A null context, or a poll already running, drops this call rather than queuing it.
        if (ctx == null || !sBusy.compareAndSet(false, true)) return;
        final Context app = ctx.getApplicationContext();
        // The Activity is kept only when the caller is one, so its window bars can be refreshed
        // too; polls from other contexts skip that refresh.
        final Activity act = ctx instanceof Activity ? (Activity) ctx : null;
        new Thread(new Runnable() { @Override public void run() {
            try {
                String json = AppUpdater.httpGet(url(app, "/api/kiosk/mdm"));
                // A null reply skips every step, leaving settings, VAR and stream as they are.
                if (json == null) return;
                JSONObject want;
                try { want = new JSONObject(json); }
                catch (Throwable t) { DiagLog.log(app, "mdm", "ugyldigt svar: " + t.getMessage()); return; }
                JSONObject settings = want.optJSONObject("settings");
                // Missing settings change nothing, but stream and var are still applied, and a
                // missing stream or var object there means stop.
                if (settings != null) applySettings(app, act, settings);
                JSONObject stream = want.optJSONObject("stream");
                applyStream(app, stream);
                applyVar(app, want.optJSONObject("var"), stream != null);
                JSONArray cmds = want.optJSONArray("commands");
                if (cmds != null) runCommands(app, cmds);
            } catch (Throwable t) {
                DiagLog.log(app, "mdm", "poll fejlede: " + t.getMessage());
            } finally {
                sBusy.set(false);
            }
        } }, "mdm-poll").start();
    }

    private static String url(Context app, String path) {
        return LocationReporter.reportBase(app) + path + "?deviceId=" + LocationReporter.enc(LocationReporter.androidId(app));
    }

    private static void applySettings(Context app, final Activity act, JSONObject s) {
        // url and mode change only when present; each boolean below falls back to its current
        // value, so a missing key keeps it.
        if (s.has("url")) Prefs.setUrl(app, s.optString("url"));
        if (s.has("mode")) Prefs.setMode(app, s.optString("mode"));
        Prefs.setHideTop(app, s.optBoolean("hideTop", Prefs.hideTop(app)));
        Prefs.setHideBottom(app, s.optBoolean("hideBottom", Prefs.hideBottom(app)));
        boolean recent = s.optBoolean("hideRecent", Prefs.hideRecent(app));
        // Compared before saving, so setRecentNow is sent only on a real change, while
        // applyFromPrefs and setPowerButton run on every poll.
        boolean recentChanged = recent != Prefs.hideRecent(app);
        Prefs.setHideRecent(app, recent);
        Prefs.setMonitorActive(app, s.optBoolean("monitor", Prefs.monitorActive(app)));
        Prefs.setPowerButton(app, s.optBoolean("powerButton", Prefs.powerButton(app)));
        VendorBars.applyFromPrefs(app);
        if (recentChanged) VendorBars.setRecentNow(app, recent);
        VendorBars.setPowerButton(app, Prefs.powerButton(app));
        // The poll runs off the UI thread, so the window bars are reapplied through runOnUiThread,
        // and any error there is ignored.
        if (act != null) act.runOnUiThread(new Runnable() { @Override public void run() {
            try { Bars.apply(act); } catch (Throwable ignored) {}
        } });
    }

    private static void applyVar(Context app, JSONObject v, boolean streamWanted) {
        VarRecorder rec = VarRecorder.get(app);
        if (v == null) {
            // A missing var stops a recording even if this manager did not start it.
            if (sVarKey != null || rec.isRecording()) rec.stop();
            sVarKey = null;
            return;
        }
        // In these cases sVarKey keeps its old value and nothing starts; a later poll after the
        // stream has gone can start VAR.
        if (VarRecorder.sLocalDisabled || streamWanted || CameraStreamController.get(app).isStreaming()) return;
        String cam = v.optString("cameraId", "");
        int h = v.optInt("height", 720), fps = v.optInt("fps", 30), kbps = v.optInt("kbps", 3000);
        // Example: camera "1", 720, 30 and 3000 give "1|720|30|3000"; the same key while recording
        // returns, while a changed value or a stopped recorder calls start again.
        String key = cam + "|" + h + "|" + fps + "|" + kbps;
        if (rec.isRecording() && key.equals(sVarKey)) return;
        sVarKey = key;
        rec.start(cam, h, fps, kbps);
    }

    private static void applyStream(final Context app, JSONObject s) {
        CameraStreamController csc = CameraStreamController.get(app);
        if (s == null) {
            // Stops only a stream this manager started; the stop listener gets a null key, so its
            // status can never clear a newer key.
            if (sStreamKey != null) {
                sStreamKey = null;
                CameraStreamController.sReservedStreamCameraId = "";
                csc.stop(statusListener(app, null));
            }
            return;
        }
        String url = s.optString("url", ""), cam = s.optString("cameraId", "");
        int h = s.optInt("height", 720), fps = s.optInt("fps", 30), kbps = s.optInt("kbps", 2500);
        boolean audio = s.optBoolean("audio", true);
        final String key = url + "|" + h + "|" + fps + "|" + kbps + "|" + audio + "|" + cam;
        if (key.equals(sStreamKey)) return;
        sStreamKey = key;
        // The reserved camera id is set before start and reset to "" when the stream is stopped.
        CameraStreamController.sReservedStreamCameraId = cam;
        csc.start(url, h, fps, kbps, audio, cam, statusListener(app, key));
    }

    /** Sender hver stream-status til serveren; en fejl gør at næste poll prøver igen. */
    private static CameraStreamController.Listener statusListener(final Context app, final String key) {
        return new CameraStreamController.Listener() {
            @Override public void onStatus(final String status) {
                // Example: while sStreamKey is "u|720|30|2500|true|0", any status other than
                // "live" for that key sets it to null, so the next poll with the same wish no
                // longer matches and calls start again; a status from an older key is posted but
                // changes nothing.
                if (key != null && key.equals(sStreamKey) && !"live".equals(status)) sStreamKey = null;
                post(app, "/api/kiosk/mdm/status", "stream", status, null);
            }
        };
    }

    private static void runCommands(final Context app, JSONArray cmds) {
        // Copied because the set returned by getStringSet must not be modified.
        Set<String> done = new HashSet<>(app.getSharedPreferences("mdm", Context.MODE_PRIVATE).getStringSet("done", new HashSet<String>()));
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < cmds.length(); i++) {
            JSONObject c = cmds.optJSONObject(i);
            if (c == null) continue;
            final String id = c.optString("id", "");
            if (id.isEmpty()) continue;
            seen.add(id);
            if (done.contains(id)) continue;
            // The id is marked and saved before the command runs, so a command that throws or
            // kills the process is not run again and gets at most one result.
            done.add(id);
            app.getSharedPreferences("mdm", Context.MODE_PRIVATE).edit().putStringSet("done", new HashSet<>(done)).apply();
            String type = c.optString("type", "");
            DiagLog.log(app, "mdm", "kommando " + id + ": " + type);
            try {
                switch (type) {
                    case "update": AppUpdater.forceCheck(app); result(app, id, true, "opdatering tjekkes"); break;
                    case "logcat": DiagInfo.captureLogcatToDiag(app, 500, "mdm"); result(app, id, true, "logcat gemt"); break;
                    // uploadNow returns once its thread has started, so this result only says the
                    // upload was launched.
                    case "diag": DiagUploader.uploadNow(app); result(app, id, true, "diag sendes"); break;
                    case "cameras":
                        // invalidate runs first, so both the report and the returned camera JSON
                        // are built after it.
                        CameraNames.invalidate();
                        LocationReporter.reportNow(app);
                        result(app, id, true, CameraStreamController.camerasJson(app));
                        break;
                    case "preview":
                        // The result is posted later from the callback, as an error text or the
                        // JPEG as a data URL.
                        CameraPreview.capture(app, c.optString("cameraId", ""), new CameraPreview.Cb() {
                            @Override public void onError(String err) { result(app, id, false, err); }
                            @Override public void onJpeg(byte[] jpeg) { result(app, id, true, CameraPreview.toDataUrl(jpeg)); }
                        });
                        break;
                    default: result(app, id, false, "ukendt kommando: " + type);
                }
            } catch (Throwable t) {
                result(app, id, false, String.valueOf(t.getMessage()));
            }
        }
        // glem id'er som serveren ikke længere sender
        done.retainAll(seen);
        // Example: done {a,b} while the server now sends b and c runs c and keeps {b,c}; if the
        // server later sends a again, it runs again.
        app.getSharedPreferences("mdm", Context.MODE_PRIVATE).edit().putStringSet("done", done).apply();
    }

    private static void result(Context app, String id, boolean ok, String result) {
        // The body looks like {"id":…, "ok":true, "result":…}.
        post(app, "/api/kiosk/mdm/result", "id", id, new Object[] {"ok", ok, "result", result});
    }

    private static void post(final Context app, final String path, final String k, final String v, final Object[] more) {
        new Thread(new Runnable() { @Override public void run() {
            try {
                JSONObject o = new JSONObject().put(k, v);
                // more holds keys at even and values at odd positions, and every key must be a
                // String.
                for (int i = 0; more != null && i < more.length; i += 2) o.put((String) more[i], more[i + 1]);
                int code = LocationReporter.httpPost(url(app, path), o.toString());
                // Status and result posts are never retried; a failure is only logged.
                if (code / 100 != 2) DiagLog.log(app, "mdm", path + " afvist: HTTP " + code);
            } catch (Throwable t) {
                DiagLog.log(app, "mdm", path + " fejlede: " + t.getMessage());
            }
        } }, "mdm-post").start();
    }
}
