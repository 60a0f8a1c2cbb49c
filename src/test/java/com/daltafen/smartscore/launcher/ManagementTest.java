/*
 * Tests remote management end to end against the base server. Each test scripts the reply in
 * answers, triggers a poll or upload, and then asserts on stored preferences, broadcasts, the
 * diagnostic log and the status, result, update, diag and report requests the app sends back. poll
 * waits both for a new GET and for MdmManager's busy flag to clear, so the assertions that follow
 * see a finished run. Other tests cover the root shell helper, the incremental diag upload with a
 * resend after a 500, and the content of the location report.
 */
package com.daltafen.smartscore.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fjernstyring (MdmManager mod en lokal server), root-skal, diag-upload, rapport og opdatering. */
@RunWith(RobolectricTestRunner.class)
public class ManagementTest extends KioskTestBase {

    /** Et poll som WebActivity laver det, og vent til det er færdigt. */
    private void poll(String want) throws Exception {
        // Stored before the poll so that the handler already returns it.
        answers.put("/api/kiosk/mdm", want);
        // The count is taken first, so the wait needs a new request rather than one left from an
        // earlier poll in the same test.
        int before = count("GET /api/kiosk/mdm", "");
        MdmManager.poll(app);
        // Both conditions are needed: a request that has arrived does not mean the reply has been
        // handled, while a cleared busy flag does. After 5 s the assertion fails.
        assertTrue(waitFor(() -> count("GET /api/kiosk/mdm", "") > before
                && !((java.util.concurrent.atomic.AtomicBoolean) getQuietly(MdmManager.class, "sBusy")).get(), 5000));
    }

    private static Object getQuietly(Class<?> c, String f) {
        // Wraps checked exceptions so that the call works inside a BooleanSupplier lambda.
        try { return get(c, f); } catch (Exception e) { throw new RuntimeException(e); }
    }

    private JSONObject body(String prefix, String part) throws Exception {
        synchronized (requests) {
            // A split limit of 3 keeps spaces inside the JSON intact: "POST /x {\"a\": 1}" splits
            // into method, URI and the whole body. The first matching request wins.
            for (String r : requests) if (r.startsWith(prefix) && r.contains(part)) return new JSONObject(r.split(" ", 3)[2]);
        }
        throw new AssertionError("ingen " + prefix + " med " + part + " i " + requests);
    }

    @Test
    public void settingsAreStoredAndBarsApplied() throws Exception {
        // Granted before the poll, because the assertions below read values written to
        // Settings.System.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
        poll("{\"settings\":{\"mode\":\"demo\",\"hideTop\":false,\"hideBottom\":false,\"hideRecent\":false,"
                + "\"monitor\":true,\"powerButton\":true}}");
        assertEquals("demo", Prefs.mode(app));
        assertFalse(Prefs.hideTop(app));
        assertFalse(Prefs.hideRecent(app));
        assertTrue(Prefs.monitorActive(app));
        // The reply has no url field, so the stored address must still be the test server.
        assertEquals(base, Prefs.url(app));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), VendorBars.SETTING_POWER_BUTTON));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), VendorBars.SETTING_RECENT_BUTTON[0]));
        List<String> sent = new ArrayList<>();
        // Collects the action of every broadcast sent so far, whatever order they were sent in.
        for (Intent i : shadowOf(app).getBroadcastIntents()) sent.add(i.getAction());
        assertTrue(sent.containsAll(Arrays.asList(VendorBars.ACTION_SHOW_TOP, VendorBars.ACTION_SHOW_BOTTOM, VendorBars.ACTION_SHOW_RECENT)));
    }

    @Test
    public void brokenAnswerLeavesStateUnchanged() throws Exception {
        // The JSON is cut off before its closing braces; the assertions expect mode and hideTop to
        // keep the values they had before the poll.
        poll("{\"settings\":{\"mode\":\"demo\"");
        assertEquals("kiosk", Prefs.mode(app));
        assertTrue(Prefs.hideTop(app));
        assertTrue(diag().contains("ugyldigt svar"));
    }

    @Test
    public void varStartsWithGivenCameraAndIsRefusedWhileDisabled() throws Exception {
        // Disabled first, so the first var command must not start recording.
        VarRecorder.get(app).setLocalDisabled(true);
        poll("{\"var\":{\"cameraId\":\"1\",\"height\":720,\"fps\":30,\"kbps\":3000}}");
        // A fixed real sleep is used because the assertion checks that nothing happens, which
        // waitFor cannot detect.
        Thread.sleep(500);
        assertFalse(VarRecorder.get(app).isRecording());

        VarRecorder.get(app).setLocalDisabled(false);
        poll("{\"var\":{\"cameraId\":\"1\",\"height\":480,\"fps\":30,\"kbps\":3000}}");
        assertTrue(waitFor(() -> VarRecorder.get(app).isRecording(), 5000));
        assertEquals("1", VarRecorder.get(app).currentCameraId());
        // Height 480 must be logged as 854x480, an even width, as the assertion label states.
        assertTrue("lige bredde", waitFor(() -> diagHas("startet 854x480@30"), 5000));
        // The local choice "0" must override the server's "1", and clearing it with "" must return
        // to "1".
        VarRecorder.get(app).setLocalCameraId("0");
        assertTrue(waitFor(() -> "0".equals(VarRecorder.get(app).currentCameraId()) && VarRecorder.get(app).isRecording(), 5000));
        VarRecorder.get(app).setLocalCameraId("");
        assertTrue("tilbage til serverens kamera", waitFor(() -> "1".equals(VarRecorder.get(app).currentCameraId()), 5000));
        // A null var must stop the recording.
        poll("{\"var\":null}");
        assertTrue(waitFor(() -> !VarRecorder.get(app).isRecording(), 5000));
    }

    @Test
    public void streamReservesCameraAndReportsLive() throws Exception {
        // A plain ServerSocket on a free port receives the stream's TCP connection; the test only
        // accepts the connection and never reads from it.
        try (ServerSocket ingest = new ServerSocket(0)) {
            poll("{\"stream\":{\"url\":\"rtmp://127.0.0.1:" + ingest.getLocalPort() + "/live/x\",\"height\":480,"
                    + "\"fps\":30,\"kbps\":2500,\"audio\":false,\"cameraId\":\"1\"}}");
            // accept throws a timeout exception after 5 s if the app never connects.
            ingest.setSoTimeout(5000);
            try (Socket s = ingest.accept()) {
                // The live status is checked while the socket is still open.
                assertTrue(waitFor(() -> count("POST /api/kiosk/mdm/status", "\"stream\":\"live\"") > 0, 5000));
            }
            assertTrue(waitFor(() -> diagHas("startStream → 854x480@30"), 5000));
            assertEquals("1", CameraStreamController.sReservedStreamCameraId);
            // The string match depends on the exact key order: camera 1 is listed with zero size
            // and facing USB.
            assertTrue(CameraStreamController.camerasJson(app).contains("\"id\":\"1\",\"w\":0,\"h\":0,\"facing\":\"USB\""));
            // Index 1 is the second camera in the list, which the stream reserved.
            assertTrue(new JSONObject(CameraStreamController.camerasJson(app)).getJSONArray("list").getJSONObject(1).getBoolean("reserved"));
        }
    }

    @Test
    public void commandsRunOncePerIdAndAnswer() throws Exception {
        // Three commands: the camera list, a preview of an unknown camera, and a reboot that is
        // expected to report failure.
        String want = "{\"commands\":[{\"id\":\"c1\",\"type\":\"cameras\"},{\"id\":\"p1\",\"type\":\"preview\",\"cameraId\":\"9\"},"
                + "{\"id\":\"x1\",\"type\":\"reboot\"}]}";
        poll(want);
        // The same reply is polled twice, and c1 must still be answered only once, so command ids
        // are remembered across polls.
        poll(want);
        assertTrue(waitFor(() -> count("POST /api/kiosk/mdm/result", "\"id\":\"p1\"") > 0, 10000));
        // An extra real wait lets any duplicate result arrive before the count.
        Thread.sleep(300);
        assertEquals(1, count("POST /api/kiosk/mdm/result", "\"id\":\"c1\""));
        JSONObject cams = body("POST /api/kiosk/mdm/result", "\"id\":\"c1\"");
        assertTrue(cams.getBoolean("ok"));
        // result is itself a JSON string, so it is parsed a second time; two cameras are expected.
        assertEquals(2, new JSONObject(cams.getString("result")).getJSONArray("list").length());
        // Robolectrics kamera giver ingen billeder, så preview prøves på fejlvejen: ukendt kamera-id
        JSONObject preview = body("POST /api/kiosk/mdm/result", "\"id\":\"p1\"");
        assertFalse(preview.getBoolean("ok"));
        assertTrue(preview.getString("result").contains("9"));
        assertFalse(body("POST /api/kiosk/mdm/result", "\"id\":\"x1\"").getBoolean("ok"));
        // Checked on fixed bytes because the preview never produces an image in this environment.
        assertTrue(CameraPreview.toDataUrl(new byte[] {1, 2, 3}).startsWith("data:image/jpeg;base64,AQID"));
    }

    @Test
    public void updateCommandChecksBothAppsAndDownloadsOffer() throws Exception {
        // The handler matches on path only, so both the kiosk check and the remote check receive
        // this same offer.
        answers.put("/api/kiosk/update", "{\"update\":true,\"url\":\"/files/kiosk.apk\",\"versionCode\":99}");
        poll("{\"commands\":[{\"id\":\"u1\",\"type\":\"update\"}]}");
        assertTrue(waitFor(() -> count("GET /api/kiosk/update", "app=remote") > 0, 5000));
        assertEquals(1, count("GET /api/kiosk/update", "app=kiosk"));
        // Both checks received the offer, and the test expects the file to be fetched twice.
        assertTrue(waitFor(() -> count("GET /files/kiosk.apk", "") == 2, 5000));
        assertTrue(body("POST /api/kiosk/mdm/result", "u1").getBoolean("ok"));
    }

    @Test
    public void rootShellGivesOutputAndExitCode() {
        List<String> lines = new ArrayList<>();
        // The return value is the exit code, and lines written to stderr are collected too.
        assertEquals(3, RootUtil.run(Arrays.asList("echo hej", "echo fejl >&2", "exit 3"), lines::add));
        // The exit code is appended as a final "__rc=" line after the output.
        assertEquals(Arrays.asList("hej", "fejl", "__rc=3"), lines);
        assertTrue(RootUtil.hasRoot());
    }

    @Test
    public void diagUploadSendsOnlyWhatIsNew() throws Exception {
        // This first upload is accepted.
        DiagLog.log(app, "test", "første linje");
        DiagUploader.uploadNow(app);
        assertTrue(waitFor(() -> count("POST /api/kiosk/diag", "første linje") == 1, 5000));
        // From here on the server rejects uploads with a 500.
        codes.put("/api/kiosk/diag", 500);
        DiagLog.log(app, "test", "anden linje");
        Thread.sleep(200);
        DiagUploader.uploadNow(app);
        assertTrue(waitFor(() -> count("POST /api/kiosk/diag", "anden linje") == 1, 5000));
        // Gives the rejected upload time to finish before the server accepts again.
        Thread.sleep(300);
        codes.remove("/api/kiosk/diag");
        DiagUploader.uploadNow(app);
        // The rejected text is sent again while the accepted line is not, so only uploads the
        // server accepted count as sent.
        assertTrue("afvist upload sendes igen", waitFor(() -> count("POST /api/kiosk/diag", "anden linje") == 2, 5000));
        assertEquals(1, count("POST /api/kiosk/diag", "første linje"));
    }

    @Test
    public void reportHoldsIdKeyAndCameras() throws Exception {
        // The key is set so that the report request can be found by it.
        Prefs.setLastLicenseKey(app, "KEY-9");
        // The local VAR camera must show up in the report as varCamera.
        VarRecorder.get(app).setLocalCameraId("1");
        LocationReporter.reportNow(app);
        assertTrue(waitFor(() -> count("POST /api/kiosk/report", "KEY-9") > 0, 5000));
        JSONObject r = body("POST /api/kiosk/report", "KEY-9");
        assertEquals(LocationReporter.androidId(app), r.getString("deviceId"));
        assertEquals("1", r.getString("varCamera"));
        JSONArray cams = r.getJSONObject("cameras").getJSONArray("list");
        assertEquals(2, cams.length());
    }
}
