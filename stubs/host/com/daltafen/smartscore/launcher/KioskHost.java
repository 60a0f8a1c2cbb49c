/*
 * Stand-in for the tablet (Robolectric is the host here): sets the url setting, registers two
 * cameras and an internet network, sends BOOT_COMPLETED, launches the activities the app starts and runs the main looper
 * with the background threads for kiosk.seconds. Then it prints what the WebView loaded (and
 * fetches it, in place of the renderer) and the app's diag log. kiosk.steps ("3:openTraining,8:back")
 * calls a bridge method, or presses back on the top screen, at the given second.
 */
package com.daltafen.smartscore.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Runs the app under Robolectric in 100 ms ticks, each moving both the main looper's clock and the
 * wall clock by 100 ms, while screens holds the started activities as a back stack whose top is
 * the visible one.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskHost {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = System.getProperty("kiosk.url", "http://localhost:8080/");
        int seconds = Integer.getInteger("kiosk.seconds", 30);
        String steps = "," + System.getProperty("kiosk.steps", "") + ",";
        Prefs.setUrl(app, url);
        tablet(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        for (int tick = 0; tick < seconds * 10; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            launchStarted(app);
            if (tick % 10 == 0) step(steps, tick / 10);
            while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
                System.out.println("[host] lukker " + screens.peek().get().getClass().getSimpleName());
                screens.pop().pause().stop().destroy();
                if (!screens.isEmpty()) screens.peek().restart().start().resume();
            }
        }
        for (ActivityController<? extends Activity> c : screens) {
            WebView web = find(c.get().getWindow().getDecorView());
            if (web == null) continue;
            String loaded = shadowOf(web).getLastLoadedUrl();
            System.out.println("[host] WebView i " + c.get().getClass().getSimpleName() + " indlæste: " + loaded);
            try (InputStream in = new URL(loaded).openStream()) {
                System.out.println("[host] siden (" + in.readAllBytes().length + " bytes) hentet fra " + loaded);
            } catch (Exception e) {
                System.out.println("[host] siden kunne ikke hentes: " + e);
            }
        }
        System.out.println("[host] diag-log:\n" + new String(Files.readAllBytes(DiagLog.file(app).toPath()), "UTF-8"));
    }

    /** Tablettens udstyr: kamera- og mikrofontilladelse, kameraerne "0" (front) og "1" (USB) og net. */
    static void tablet(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        for (String id : new String[] {"0", "1"}) {
            CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(ch).set(CameraCharacteristics.LENS_FACING,
                    id.equals("0") ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_EXTERNAL);
            shadowOf(cm).addCamera(id, ch);
        }
        setOnline(app, true);
    }

    /** Det aktive netværk med eller uden (valideret) internet. */
    static void setOnline(Application app, boolean online) {
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(net).setNetworkCapabilities(net.getActiveNetwork(), caps);
    }

    /** Starter de aktiviteter appen har bedt om, som Android ville. */
    private void launchStarted(Application app) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("[host] starter " + cls.getSimpleName());
                // Android pauses the current activity, creates and resumes the new one, and only
                // then stops the old one; here the old one is paused and stopped before the new
                // one is built, and every started intent becomes a new screen whatever its flags.
                if (!screens.isEmpty()) screens.peek().pause().stop();
                screens.push(Robolectric.buildActivity(cls, next).setup());
            } catch (Exception e) {
                System.out.println("[host] kan ikke starte " + next + ": " + e);
            }
        }
    }

    private void step(String steps, int second) throws Exception {
        int i = steps.indexOf("," + second + ":");
        if (i < 0 || screens.isEmpty()) return;
        String what = steps.substring(steps.indexOf(':', i) + 1, steps.indexOf(',', i + 1));
        Activity top = screens.peek().get();
        System.out.println("[host] trin " + second + " s: " + what + " på " + top.getClass().getSimpleName());
        // Back is delivered as a direct onBackPressed call, not as a key event through the window.
        if (what.equals("back")) { top.onBackPressed(); return; }
        Object bridge = shadowOf(find(top.getWindow().getDecorView())).getJavascriptInterface("SmartScoreNative");
        Object r = bridge.getClass().getMethod(what).invoke(bridge);
        if (r != null) System.out.println("[host] " + what + " → " + r);
    }

    static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = find(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }
}
