/*
 * Keeps watch on a touchscreen input device and tries to bring it back through root shell writes
 * to USB sysfs files when it disappears. All work runs on one background HandlerThread.
 * InputManager device callbacks and a self-rearming 15 s poll feed check(), which waits 3 s before
 * confirmLost() marks the touch as lost and schedules recover(). recover() toggles the remembered
 * port, then re-authorizes the remembered hub, waiting for touch after each step, and otherwise
 * reschedules itself with growing delays. The present, attempt, lastStep and lostAtElapsed fields
 * are shared between these steps and are changed only on that thread.
 */
package com.daltafen.smartscore.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.InputDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TouchWatchdog — selvhelende touch.
 *
 * Opdager tabt touch via InputManager-callbacks (plus en poll hvert 15. sekund) og forsøger at
 * genetablere den uden genstart: først slås touch-porten fra/til, derefter genautoriseres hubben.
 * Mislykkes det, prøves igen med voksende pause.
 *
 * Hver tabt touch bliver til en event (uptime, inputenheder, USB-træet, portens tilstand og
 * relevante dmesg-linjer), appendet til touch-watchdog.log (roteret), lagt i DiagLog og uploadet.
 */
public final class TouchWatchdog implements InputManager.InputDeviceListener {

    public interface StateListener {
        /** Kaldes med false når touch forsvinder og med true når den kommer tilbage. */
        void onStateChanged(boolean hasTouch);
    }

    private static final long POLL_MS = 15_000L;          // sanity-poll ud over callbacks
    /**
     * A device absence must last this long before it counts as a loss, and confirmLost() checks
     * again at the end, so a dropout shorter than 3 s never triggers recovery.
     */
    private static final long LOST_DEBOUNCE_MS = 3_000L;
    /**
     * Delay between a confirmed loss (or a missing touch at start) and the first recover() run.
     */
    private static final long FIRST_RECOVERY_DELAY_MS = 5_000L;
    /**
     * How long waitForTouch() blocks the watchdog thread after the port toggle before the hub step
     * is tried.
     */
    private static final long PORT_WAIT_MS = 6_000L;
    /**
     * How long waitForTouch() blocks after the hub re-authorization before the attempt is counted
     * as failed.
     */
    private static final long HUB_WAIT_MS = 10_000L;
    /**
     * Once the log grows past 512 KiB, event() moves it to a ".1" file, replacing any older one,
     * so about two log generations exist.
     */
    private static final long MAX_LOG_BYTES = 512 * 1024;

    /**
     * rememberTouchLocation() compares the current device against this value to skip the root
     * sysfs search when nothing has changed.
     */
    private static final String KEY_VIDPID = "vidpid";     // "vendor:product" som hex
    /**
     * When this is absent, recover() skips the port toggle, and snapshot() leaves out the port
     * state.
     */
    private static final String KEY_PORT_DIR = "port_dir";
    private static final String KEY_HUB_DIR = "hub_dir";

    private final Context appContext;
    private final InputManager inputManager;
    private final SharedPreferences prefs;
    private final File logFile;
    private HandlerThread thread;
    private Handler handler;
    /**
     * Volatile because stop() writes it on the caller's thread while the watchdog thread reads it;
     * every runnable checks it first, so work that is still queued does nothing after stop().
     */
    private volatile boolean started = false;

    /**
     * Starts as true, so the start-up check, not a callback, decides the first state.
     */
    private boolean present = true;
    private long lostAtElapsed = 0L;
    private int attempt = 0;
    private String lastStep = "";
    private final StateListener stateListener;

    public TouchWatchdog(Context context, StateListener listener) {
        appContext = context.getApplicationContext();
        inputManager = (InputManager) appContext.getSystemService(Context.INPUT_SERVICE);
        prefs = appContext.getSharedPreferences("touch_watchdog", Context.MODE_PRIVATE);
        logFile = new File(appContext.getFilesDir(), "touch-watchdog.log");
        stateListener = listener;
    }

    /**
     * Repeated calls return at once. The thread must be started before its looper is taken, and
     * the listener is registered with the handler so device callbacks arrive on the watchdog
     * thread.
     */
    public void start() {
        if (started) return;
        started = true;
        thread = new HandlerThread("touch-watchdog");
        thread.start();
        handler = new Handler(thread.getLooper());
        inputManager.registerInputDeviceListener(this, handler);
        // Check ved start: mangler touch allerede, kommer der intet callback om det.
        handler.post(() -> {
            present = hasTouch();
            if (present) {
                rememberTouchLocation();
                event("touch_ok_at_start", new JSONObject());
            } else {
                lostAtElapsed = SystemClock.elapsedRealtime();
                event("touch_missing_at_start", snapshot());
                safeStateCallback(false);
                handler.postDelayed(recoverRunnable, FIRST_RECOVERY_DELAY_MS);
            }
            // The poll is scheduled once here, and check("poll") re-arms it each time it fires.
            handler.postDelayed(pollRunnable, POLL_MS);
        });
    }

    public void stop() {
        if (!started) return;
        started = false;
        try { inputManager.unregisterInputDeviceListener(this); } catch (Throwable ignored) {}
        // Clearing all callbacks and messages drops any pending poll, debounce or recovery run
        // before quitSafely ends the looper.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        thread.quitSafely();
    }

    public boolean hasTouch() {
        return touchDevice() != null;
    }

    // ---- callbacks ----

    @Override public void onInputDeviceAdded(int deviceId) { check("added"); }
    @Override public void onInputDeviceRemoved(int deviceId) { check("removed"); }
    @Override public void onInputDeviceChanged(int deviceId) { check("changed"); }

    private final Runnable pollRunnable = () -> { check("poll"); };

    /**
     * Returns the first device whose source bits contain every bit of SOURCE_TOUCHSCREEN. Virtual
     * devices are filtered out only from API 29 on.
     */
    private InputDevice touchDevice() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null) continue;
            if (Build.VERSION.SDK_INT >= 29 && d.isVirtual()) continue;   // ignorér virtuelle enheder
            if ((d.getSources() & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN) {
                return d;
            }
        }
        return null;
    }

    /**
     * Drives the state changes: touch back while marked lost means restored, and touch gone while
     * marked present starts the debounce. If touch is present and still marked present, the
     * remembered location is refreshed. While the touch is lost and still absent, nothing happens
     * here, because recover() owns that state.
     */
    private void check(String trigger) {
        if (!started) return;
        if ("poll".equals(trigger)) {
            // Removing first keeps a single poll chain when a poll run is already queued.
            handler.removeCallbacks(pollRunnable);
            handler.postDelayed(pollRunnable, POLL_MS);
        }
        boolean now = hasTouch();
        if (now && !present) {
            onRestored();
        } else if (!now && present) {
            // Debounce — korte forsvindinger tæller ikke som tab
            handler.removeCallbacks(confirmLostRunnable);
            handler.postDelayed(confirmLostRunnable, LOST_DEBOUNCE_MS);
        } else if (now) {
            rememberTouchLocation();
        }
    }

    private final Runnable confirmLostRunnable = this::confirmLost;

    /**
     * Resets attempt and lastStep, so the restored event reports only this outage's recovery work.
     */
    private void confirmLost() {
        if (!started || !present) return;
        if (hasTouch()) return;   // sprang tilbage i løbet af debounce
        present = false;
        lostAtElapsed = SystemClock.elapsedRealtime();
        attempt = 0;
        lastStep = "";
        event("touch_lost", snapshot());
        safeStateCallback(false);
        handler.postDelayed(recoverRunnable, FIRST_RECOVERY_DELAY_MS);
    }

    /**
     * Cancels any pending recovery or debounce and measures downtime from lostAtElapsed. Example:
     * lost at 100000 ms and restored at 160500 ms gives downtime_ms 60500. An empty lastStep means
     * no recovery step had run before the touch came back.
     */
    private void onRestored() {
        handler.removeCallbacks(recoverRunnable);
        handler.removeCallbacks(confirmLostRunnable);
        present = true;
        long downtime = SystemClock.elapsedRealtime() - lostAtElapsed;
        try {
            event("touch_restored", new JSONObject()
                    .put("downtime_ms", downtime)
                    .put("recovery_attempts", attempt)
                    .put("restored_by", lastStep.isEmpty() ? "af sig selv" : lastStep));
        } catch (Throwable ignored) {}
        rememberTouchLocation();
        safeStateCallback(true);
    }

    // ---- genopretning ----

    private final Runnable recoverRunnable = this::recover;

    /**
     * Blocks the watchdog thread for up to 16 s of waiting plus shell time, so callbacks and polls
     * queue behind it until it returns.
     */
    private void recover() {
        if (!started || present) return;
        if (hasTouch()) { onRestored(); return; }
        attempt++;
        String portDir = prefs.getString(KEY_PORT_DIR, null);
        String hubDir = prefs.getString(KEY_HUB_DIR, null);

        // 1) slå touch-porten fra/til
        if (portDir != null) {
            lastStep = "port fra/til";
            // Writing 1 and then 0 to the port's disable file switches the port off and on, with a
            // one-second pause, inside a single root shell.
            runRoot("echo 1 > " + portDir + "/disable; sleep 1; echo 0 > " + portDir + "/disable");
            if (waitForTouch(PORT_WAIT_MS)) { onRestored(); return; }
        }

        // 2) genautorisér hubben, så den re-enumereres
        if (hubDir != null) {
            lastStep = "hub re-enumereret";
            runRoot("echo 0 > " + hubDir + "/authorized; sleep 1; echo 1 > " + hubDir + "/authorized");
            if (waitForTouch(HUB_WAIT_MS)) { onRestored(); return; }
        }

        // 3) opgiv for nu og prøv igen om 1, 5 og derefter 15 minutter
        lastStep = "";
        try {
            event("touch_recovery_failed", snapshot()
                    .put("attempt", attempt).put("knew_port", portDir != null));
        } catch (Throwable ignored) {}
        // Attempt 1 waits 1 minute, attempt 2 waits 5 minutes, and attempt 3 and later wait 15
        // minutes; the counter resets only in confirmLost().
        long nextDelay = attempt == 1 ? TimeUnit.MINUTES.toMillis(1)
                : attempt == 2 ? TimeUnit.MINUTES.toMillis(5) : TimeUnit.MINUTES.toMillis(15);
        handler.postDelayed(recoverRunnable, nextDelay);
    }

    /**
     * Checks every 250 ms until the deadline and once more after it, so a device that appears
     * right at the timeout still counts.
     */
    private boolean waitForTouch(long timeoutMs) {
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;
        while (SystemClock.elapsedRealtime() < deadline) {
            if (hasTouch()) return true;
            SystemClock.sleep(250);
        }
        return hasTouch();
    }

    // ---- sidst kendte sted ----

    /**
     * Husk idVendor:idProduct og den tilhørende USB-port- og hub-mappe i sysfs (kræver root),
     * så recover() kan nulstille netop den port.
     */
    private void rememberTouchLocation() {
        InputDevice touch = touchDevice();
        if (touch == null) return;
        String vid = String.format(Locale.US, "%04x", touch.getVendorId());
        String pid = String.format(Locale.US, "%04x", touch.getProductId());
        String vidpid = vid + ":" + pid;
        // Skips the root search when the same vendor:product is stored and a port path already
        // exists.
        if (vidpid.equals(prefs.getString(KEY_VIDPID, null)) && prefs.contains(KEY_PORT_DIR)) return;
        // Find enhedsmappen i sysfs der har samme vid/pid
        String out = runRoot("for d in /sys/bus/usb/devices/*-*; do [ -f $d/idVendor ] && [ \"$(cat $d/idVendor)\" = \""
                + vid + "\" ] && [ \"$(cat $d/idProduct)\" = \"" + pid + "\" ] && basename $d && break; done").trim();
        String usbPath = out.isEmpty() ? "" : out.split("\n", 2)[0].trim();
        // The name has the form hub.port, so splitting at the last dot gives both parts. Example:
        // "1-1.3" gives hub "1-1" and port "3". Empty output, or a name with no dot after its
        // first character, stores nothing.
        int lastDot = usbPath.lastIndexOf('.');
        if (usbPath.isEmpty() || lastDot <= 0) return;   // intet fundet (fx uden root)
        String hub = usbPath.substring(0, lastDot);
        String port = usbPath.substring(lastDot + 1);
        // Continuing the example, the hub dir is /sys/bus/usb/devices/1-1 and the port dir is
        // /sys/bus/usb/devices/1-1:1.0/1-1-port3, the port entry under the hub's interface.
        prefs.edit()
                .putString(KEY_VIDPID, vidpid)
                .putString(KEY_HUB_DIR, "/sys/bus/usb/devices/" + hub)
                .putString(KEY_PORT_DIR, "/sys/bus/usb/devices/" + hub + ":1.0/" + hub + "-port" + port)
                .apply();
        log("touch sidder på USB " + usbPath + " (" + vidpid + ")");
    }

    // ---- diagnose ----

    private JSONObject snapshot() {
        // Builds the diagnostic detail for loss and failure events. An exception stops the filling
        // but still returns the partial object, and a failed root command adds an empty string.
        JSONObject o = new JSONObject();
        try {
            o.put("uptime_s", SystemClock.elapsedRealtime() / 1000);
            o.put("expected", prefs.getString(KEY_VIDPID, "ukendt"));
            JSONArray inputs = new JSONArray();
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice d = InputDevice.getDevice(id);
                if (d == null) continue;
                if (Build.VERSION.SDK_INT >= 29 && d.isVirtual()) continue;
                inputs.put(d.getName());
            }
            o.put("input_devices", inputs);
            o.put("usb_devices", runRoot("for d in /sys/bus/usb/devices/*-*; do [ -f $d/idVendor ] && echo "
                    + "\"$(basename $d) $(cat $d/idVendor):$(cat $d/idProduct) $(cat $d/product 2>/dev/null)\"; done").trim());
            String portDir = prefs.getString(KEY_PORT_DIR, null);
            if (portDir != null) {
                o.put("touch_port", runRoot("echo state=$(cat " + portDir + "/state) over_current="
                        + "$(cat " + portDir + "/over_current_count) disable=$(cat " + portDir + "/disable)"
                        + " connect_type=$(cat " + portDir + "/connect_type)").trim());
            }
            // Keeps the last 25 kernel log lines that match USB, hub and HID terms, minus audit
            // lines.
            o.put("dmesg_usb", runRoot("dmesg | grep -iE 'usb|hub|hid|xhci|ilitek|over-?current' "
                    + "| grep -v audit | tail -n 25").trim());
        } catch (Throwable ignored) {}
        return o;
    }

    /**
     * Adds the name and the local time to detail, changing it in place, then appends one JSON line
     * to the log, rotating the log first if it is too large. The same line then goes to DiagLog
     * and DiagUploader. Each stage has its own catch, so a failure in one does not skip the
     * others.
     */
    private void event(String name, JSONObject detail) {
        try { detail.put("event", name); } catch (Throwable ignored) {}
        try {
            detail.put("time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date()));
        } catch (Throwable ignored) {}
        String line = detail.toString();
        try {
            if (logFile.length() > MAX_LOG_BYTES) {
                File old = new File(logFile.getParentFile(), logFile.getName() + ".1");
                old.delete();
                logFile.renameTo(old);
            }
            FileWriter w = new FileWriter(logFile, true);
            try { w.write(line + "\n"); } finally { w.close(); }
        } catch (Throwable ignored) {}
        try { DiagLog.log(appContext, "touch", line); } catch (Throwable ignored) {}
        try { DiagUploader.uploadNow(appContext); } catch (Throwable ignored) {}
    }

    private void log(String msg) {
        try { DiagLog.log(appContext, "touch", msg); } catch (Throwable ignored) {}
    }

    /**
     * Listener exceptions are swallowed so they cannot break the watchdog thread's flow.
     */
    private void safeStateCallback(boolean hasTouch) {
        if (stateListener != null) {
            try { stateListener.onStateChanged(hasTouch); } catch (Throwable ignored) {}
        }
    }

    /**
     * Runs the command through su as uid 0, with stderr merged into stdout. Returns every output
     * line, each ending in a newline, or an empty string on any failure. The output is read to end
     * of stream before waitFor, so the 20 s limit applies only after the process closes its
     * output.
     */
    private String runRoot(String command) {
        Process p = null;
        try {
            p = new ProcessBuilder("su", "0", "sh", "-c", command).redirectErrorStream(true).start();
            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            try {
                String line;
                while ((line = r.readLine()) != null) sb.append(line).append('\n');
            } finally {
                try { r.close(); } catch (Throwable ignored) {}
            }
            if (!p.waitFor(20, TimeUnit.SECONDS)) p.destroy();
            String result = sb.toString();
            try { p.destroy(); } catch (Throwable ignored) {}
            return result;
        } catch (Throwable t) {
            if (p != null) try { p.destroy(); } catch (Throwable ignored) {}
            return "";
        }
    }
}
