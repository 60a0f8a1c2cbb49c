/*
 * Robolectric tests that drive the kiosk screen end to end through HomeActivity, which only
 * inherits WebActivity. Each test builds the activity, then drives the shadowed WebView's clients,
 * the JS bridge, broadcasts and network callbacks, and checks loaded urls, view visibility, Prefs
 * values, started activities, the diagnostic log and POSTs, using fixtures and helpers from
 * KioskTestBase. Work on the activity side is moved on with idle(...), while effects of background
 * threads, such as report and upload posts, are awaited with waitFor(..., 5000).
 */
package com.daltafen.smartscore.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Kioskskærmen: opstart, offline, nedbrud, bro, tilladelser, filvælger, licens, fjernsupport, watchdogs. */
@RunWith(RobolectricTestRunner.class)
public class KioskScreenTest extends KioskTestBase {

    private WebActivity open() {
        // setup() runs create, start and resume, so the first page load and start-time work have
        // run before the test sees the activity.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private WebView web(Activity a) {
        return findWeb(a.getWindow().getDecorView());
    }

    @Test
    public void bootOpensHomeWithPageFullScreenAndBarsHidden() throws Exception {
        // setPackage keeps the boot broadcast inside this app; the activity its receiver starts is
        // then read from the shadow application.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle(100);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(HomeActivity.class, started).setup().get();
        assertEquals(base, shadowOf(web(home)).getLastLoadedUrl());
        // The home window must keep the screen on.
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        List<String> sent = new ArrayList<>();
        // Every broadcast sent so far is collected by action, including the three bar-hiding ones.
        for (Intent i : shadowOf(app).getBroadcastIntents()) sent.add(i.getAction());
        assertTrue(sent.contains("com.youngfeel.hide_status_bar"));
        assertTrue(sent.contains(VendorBars.ACTION_HIDE_BOTTOM));
        assertTrue(sent.contains(VendorBars.ACTION_HIDE_RECENT));
    }

    @Test
    public void offlineScreenRetriesEveryFiveSecondsAndReloadsWhenNetworkReturns() throws Exception {
        setOnline(false);
        WebActivity a = open();
        View offline = (View) get(a, "offlineView");
        // With the network off, the offline view shows and nothing has been loaded.
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertNull(shadowOf(web(a)).getLastLoadedUrl());
        idle(6000);
        assertNull("uden net bliver den ved med at vente", shadowOf(web(a)).getLastLoadedUrl());
        setOnline(true);
        // Within 5 s of the network returning, a retry loads the base url and hides the offline
        // view.
        idle(5000);
        assertEquals(base, shadowOf(web(a)).getLastLoadedUrl());
        assertEquals(View.GONE, offline.getVisibility());

        // Fejl på hovedsiden viser offline igen; netværket der kommer tilbage genindlæser
        shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), 0, "net::ERR", base + "x");
        // Error code 0 on a sub-resource url (base plus "x") leaves the offline view hidden.
        assertEquals("kun hovedsidens fejl tæller", View.GONE, offline.getVisibility());
        // Error -2 on the page's own url shows the offline view again.
        shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), -2, "net::ERR", web(a).getUrl());
        assertEquals(View.VISIBLE, offline.getVisibility());
        // Moving to about:blank lets the last assertion tell a fresh load of the base url apart
        // from the earlier one.
        web(a).loadUrl("about:blank");
        Thread.sleep(2600); // loadMain venter 2,5 s mellem indlæsninger
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // Each registered network callback is told the network is available, as when the
        // connection returns.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(cm.getActiveNetwork());
        idle(100);
        assertEquals(base, shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void rendererCrashLogsUploadsAndRecreatesWebView() throws Exception {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        WebView before = web(c.get());
        // Returning true tells WebView the app handled the lost renderer, which keeps the app
        // process alive; a null detail must be accepted.
        assertTrue(shadowOf(before).getWebViewClient().onRenderProcessGone(before, null));
        assertTrue(diag().contains("RENDERER GONE"));
        // The diag upload runs on its own thread, so the test waits up to 5 s for a POST whose
        // body contains the logcat marker.
        assertTrue(waitFor(() -> count("POST /api/kiosk/diag", "logcat ved renderer-crash") > 0, 5000));
        idle(100);
        WebView after = web(c.get());
        // A different WebView instance shows it was recreated rather than reused.
        assertNotSame(before, after);
        assertEquals(base, shadowOf(after).getLastLoadedUrl());
    }

    @Test
    public void bridgeCallsReachRecorderCamerasAndScreens() throws Exception {
        WebActivity a = open();
        WebView w = web(a);
        assertEquals(true, bridge(w, "isKiosk"));
        JSONObject cams = new JSONObject((String) bridge(w, "getCameras"));
        // The fixture has two cameras, front first and USB second.
        assertEquals(2, cams.getJSONArray("list").length());
        assertEquals("FRONT", cams.getJSONArray("list").getJSONObject(0).getString("facing"));
        assertEquals("USB", cams.getJSONArray("list").getJSONObject(1).getString("facing"));

        // setVarEnabled(false) sets sLocalDisabled to true, and true clears it.
        bridge(w, "setVarEnabled", false);
        assertTrue(VarRecorder.sLocalDisabled);
        bridge(w, "setVarEnabled", true);
        assertFalse(VarRecorder.sLocalDisabled);
        bridge(w, "setVarCameraId", "1");
        // Changing the VAR camera must lead to a report that carries the new id "1".
        assertTrue(waitFor(() -> count("POST /api/kiosk/report", "\"varCamera\":\"1\"") > 0, 5000));
        bridge(w, "setVarMirror", true);
        assertEquals(true, bridge(w, "getVarMirror"));

        assertEquals(false, bridge(w, "hasVarRecording"));
        File dir = new File(a.getFilesDir(), "var");
        dir.mkdirs();
        // A 4096-byte files/var/cur.mp4 makes hasVarRecording true.
        Files.write(new File(dir, "cur.mp4").toPath(), new byte[4096]);
        assertEquals(true, bridge(w, "hasVarRecording"));

        bridge(w, "openTraining");
        idle(100);
        // openTraining starts TrainingActivity at once.
        assertEquals(TrainingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        bridge(w, "openVarReplay");
        idle(500);
        assertNull("afspilningen venter på at segmentet gemmes", shadowOf(app).getNextStartedActivity());
        idle(1000);
        // The replay opens between 500 ms and 1500 ms after the call.
        assertEquals(VarReplayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionsOnlyForAppOrigin() throws Exception {
        WebActivity a = open();
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        String[] granted = new String[1];
        boolean[] denied = new boolean[1];
        class Req extends PermissionRequest {
            final Uri origin;
            Req(String o) { origin = Uri.parse(o); }
            @Override public Uri getOrigin() { return origin; }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] r) { granted[0] = r[0]; }
            @Override public void deny() { denied[0] = true; }
        }
        // The origin is the base url without its trailing slash, as WebView origins are written.
        chrome.onPermissionRequest(new Req(base.replaceAll("/$", "")));
        idle(100);
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0]);
        granted[0] = null;
        chrome.onPermissionRequest(new Req("https://evil.example"));
        // A foreign host and a localhost origin on port 1 are both denied.
        chrome.onPermissionRequest(new Req("http://127.0.0.1:1"));
        idle(100);
        assertNull(granted[0]);
        assertTrue(denied[0]);

        boolean[] geo = new boolean[2];
        // Geolocation follows the same rule: the app's own origin is allowed and a foreign one
        // refused.
        chrome.onGeolocationPermissionsShowPrompt(base, (o, allow, retain) -> geo[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("https://evil.example/", (o, allow, retain) -> geo[1] = allow);
        assertTrue(geo[0]);
        assertFalse(geo[1]);
    }

    @Test
    public void fileChooserOffersCameraAndReturnsCapturedPhoto() throws Exception {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.camera";
        ri.activityInfo.name = "Camera";
        // Registering an activity for ACTION_IMAGE_CAPTURE lets the chooser offer a camera intent
        // as its first initial intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ri);
        WebActivity a = open();
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a), cb, null);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent cam = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The output must be a content URI under the app's FileProvider authority, named photo_…,
        // so the camera app can write to it.
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        assertEquals(app.getPackageName() + ".fileprovider", out.getAuthority());
        assertTrue(out.getLastPathSegment().startsWith("photo_"));
        // RESULT_OK with null data must still return the photo, as the EXTRA_OUTPUT URI the screen
        // created.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(out, got[0][0]);
    }

    @Test
    public void licenceKeyStoredAndReportedOncePerKey() throws Exception {
        WebActivity a = open();
        shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), base);
        // After the page finishes, the screen evaluates a script that reads the licence key; the
        // callback gets the value JSON-encoded, hence the quotes.
        ValueCallback<String> licence = shadowOf(web(a)).getLastEvaluatedJavascriptCallback();
        assertTrue(shadowOf(web(a)).getLastEvaluatedJavascript().contains("skomager_license_key"));
        // The same key twice, then null, must neither replace the stored key nor send a second
        // report.
        licence.onReceiveValue("\"KEY-1\"");
        licence.onReceiveValue("\"KEY-1\"");
        licence.onReceiveValue("null");
        assertEquals("KEY-1", Prefs.lastLicenseKey(app));
        assertTrue(waitFor(() -> count("POST /api/kiosk/report", "\"licenseKey\":\"KEY-1\"") > 0, 5000));
        // The 300 ms sleep gives a duplicate report time to show up before the count must be
        // exactly 1.
        Thread.sleep(300);
        assertEquals(1, count("POST /api/kiosk/report", "\"licenseKey\":\"KEY-1\""));
    }

    @Test
    public void gameActiveFlagReadByForegroundPoll() throws Exception {
        WebActivity a = open();
        // After 3.1 s the screen has evaluated a script that reads the game flag.
        idle(3100);
        assertTrue(shadowOf(web(a)).getLastEvaluatedJavascript().contains("skomager_active_game"));
        // A JSON "1" marks the game active and fresh, and a "0" clears it.
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertTrue(Prefs.isGameActiveFresh(app));
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertFalse(Prefs.isGameActiveFresh(app));
    }

    @Test
    public void remoteSupportLinkUsesSessionFromBroadcast() throws Exception {
        WebActivity a = open();
        // The console text STARTREMOTE is how the page asks for a remote-support link.
        ConsoleMessage start = new ConsoleMessage("STARTREMOTE", "", 0, ConsoleMessage.MessageLevel.LOG);
        shadowOf(web(a)).getWebChromeClient().onConsoleMessage(start);
        // With no session stored, 20 s pass without any link being injected.
        idle(20_000);
        assertFalse("ingen session: intet link", String.valueOf(shadowOf(web(a)).getLastEvaluatedJavascript()).contains("__ssRemoteLink"));

        // The session broadcast is kept inside this app, and its session and pin end up in Prefs.
        app.sendBroadcast(new Intent("com.daltafen.smartscore.launcher.APUPPET_SESSION")
                .setPackage(app.getPackageName()).putExtra("session", "S1").putExtra("pin", "4711"));
        idle(100);
        assertEquals("S1", Prefs.apuppetSession(app));
        // A page outside the base url gets no link even with a session stored.
        web(a).loadUrl("https://fremmed.example/");
        shadowOf(web(a)).getWebChromeClient().onConsoleMessage(start);
        idle(100);
        assertFalse("fremmed side får intet link", String.valueOf(shadowOf(web(a)).getLastEvaluatedJavascript()).contains("__ssRemoteLink"));
        web(a).loadUrl(base);
        shadowOf(web(a)).getWebChromeClient().onConsoleMessage(start);
        idle(100);
        // On the base url the link is injected with the session and pin from the broadcast as
        // query parameters.
        assertEquals("if(window.__ssRemoteLink){window.__ssRemoteLink('https://remote-support.example/web-admin/?session=S1&pin=4711');}",
                shadowOf(web(a)).getLastEvaluatedJavascript());
    }

    @Test
    public void touchWatchdogAndCameraHalFixRunAtStart() throws Exception {
        open();
        // At start the watchdog logs that touch is missing, then after 6 s that recovery failed;
        // the camera HAL fix logs its result and reports itself done.
        assertTrue(waitFor(() -> diagHas("touch_missing_at_start"), 5000));
        idle(6000);
        assertTrue(waitFor(() -> diagHas("touch_recovery_failed"), 5000));
        assertTrue(waitFor(() -> diagHas("kamera-HAL-fix: "), 5000));
        assertTrue(CameraHalFix.isDone());
        TouchWatchdog w = new TouchWatchdog(app, null);
        w.start();
        w.stop();
        // Starting again after stop must work without throwing.
        w.start();   // genstart efter stop
        w.stop();
    }
}
