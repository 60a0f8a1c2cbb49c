/*
 * Gives every Robolectric test a fresh loopback HTTP server on a free port, points the app's
 * stored URL at it, and resets static fields in app classes by reflection so that state from one
 * test does not carry into the next. The server handler logs each request into requests and
 * replies from answers and codes. Tests therefore script replies first, then trigger app code,
 * then inspect what was sent with request, count or diag. idle and waitFor drive the main looper
 * while giving background threads real time. bridge, get and set reach private members by
 * reflection.
 */
package com.daltafen.smartscore.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Fælles opsætning: lokal kiosk-server, to kameraer, netværk, tilladelser og nulstillede singletons. */
public abstract class KioskTestBase {
    /**
     * Set first in setUpKiosk because Prefs, KioskHost and DiagLog calls all take it.
     */
    protected Application app;
    protected HttpServer server;
    protected String base;
    /** "METODE sti?query body" for hver forespørgsel serveren fik. */
    protected final List<String> requests = new ArrayList<>();
    /** Svar pr. sti; ellers "{}". */
    protected final Map<String, String> answers = new ConcurrentHashMap<>();
    /** HTTP-kode pr. sti; ellers 200. */
    protected final Map<String, Integer> codes = new ConcurrentHashMap<>();

    @Before
    public void setUpKiosk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 makes the OS pick a free port, so repeated runs never collide on a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The body is decoded as UTF-8 so that count can match non-ASCII text such as "første
            // linje".
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            String path = ex.getRequestURI().getPath();
            // The handler runs on the server's thread while tests read the list on theirs, so
            // every access locks the list itself.
            synchronized (requests) {
                // The full URI keeps the query string, so a part like "app=remote" can be matched,
                // and the body follows the second space, which ManagementTest's body splits on.
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
            }
            // Lookup uses the path without the query; unscripted paths get "{}", except the root,
            // which gets a small HTML page.
            byte[] out = answers.getOrDefault(path, path.equals("/") ? "<html>SmartScore</html>" : "{}").getBytes("UTF-8");
            ex.sendResponseHeaders(codes.getOrDefault(path, 200), out.length);
            // Closing the body stream completes the exchange.
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Stored before KioskHost.tablet and before any app component runs, so every request the
        // app makes reaches this server.
        Prefs.setUrl(app, base);
        KioskHost.tablet(app);
        set(VarRecorder.class, "sInstance", null);
        set(VarRecorder.class, "sLocalDisabled", false);
        set(VarRecorder.class, "sLocalCameraId", "");
        set(CameraStreamController.class, "sInstance", null);
        set(CameraStreamController.class, "sReservedStreamCameraId", "");
        set(MdmManager.class, "sVarKey", null);
        set(MdmManager.class, "sStreamKey", null);
        set(DiagUploader.class, "sLastMs", 0L);
        set(LocationReporter.class, "sLastReportMs", 0L);
        set(CameraHalFix.class, "sRan", false);
        set(CameraHalFix.class, "sDone", false);
        set(RootUtil.class, "sRoot", null);
        set(AppUpdater.class, "sLastCheckMs", 0L);
        set(AppUpdater.class, "sBusy", false);
        // sActive is assigned directly, while the two busy flags below are AtomicBoolean objects
        // that are cleared through their own set instead of by replacing the field.
        TrainingActivity.sActive = false;
        ((AtomicBoolean) get(MdmManager.class, "sBusy")).set(false);
        ((AtomicBoolean) get(DiagUploader.class, "sBusy")).set(false);
    }

    @After
    public void tearDownKiosk() {
        // Throwable is caught so that a failure while stopping the recorder can never skip
        // server.stop and leave the port and server thread alive.
        try {
            Object var = get(VarRecorder.class, "sInstance");
            if (var != null) ((VarRecorder) var).stopSyncOnMain();
        } catch (Throwable ignored) {}
        server.stop(0);
    }

    protected void setOnline(boolean online) {
        KioskHost.setOnline(app, online);
    }

    /** Kører hovedløkken (falsk ur) og lader baggrundstråde arbejde. */
    protected void idle(long ms) throws InterruptedException {
        // Each 100 ms step of fake time is followed by 20 ms of real sleep, so idle(1000) runs 10
        // steps and gives threads about 200 ms. A value that is not a multiple of 100 rounds up,
        // so idle(150) advances 200 ms.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * realMs is wall-clock time. Each round runs only main-looper tasks that are already due,
     * without moving the fake clock, and then sleeps 25 ms. The condition is checked once more
     * after the deadline, so a late success still counts.
     */
    protected boolean waitFor(BooleanSupplier cond, long realMs) throws InterruptedException {
        long end = System.nanoTime() + realMs * 1_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return cond.getAsBoolean();
    }

    /** Første forespørgsel der starter med prefix ("POST /api/kiosk/report"), ellers null. */
    protected String request(String prefix) {
        synchronized (requests) {
            // Returns the earliest match in arrival order.
            for (String r : requests) if (r.startsWith(prefix)) return r;
        }
        return null;
    }

    /** Antal forespørgsler der starter med prefix og indeholder part. */
    protected int count(String prefix, String part) {
        int n = 0;
        synchronized (requests) {
            // An empty part matches every request, since contains("") is true, so count(prefix,
            // "") counts all requests with that prefix.
            for (String r : requests) if (r.startsWith(prefix) && r.contains(part)) n++;
        }
        return n;
    }

    protected String diag() throws Exception {
        java.io.File f = DiagLog.file(app);
        // Returns an empty string while the log file does not exist yet.
        return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    protected boolean diagHas(String part) {
        // Read errors count as absent, which lets the method be used inside BooleanSupplier
        // lambdas that cannot throw.
        try { return diag().contains(part); } catch (Exception e) { return false; }
    }

    protected static WebView findWeb(View v) {
        return KioskHost.find(v);
    }

    /** Kalder en metode på sidens window.SmartScoreNative, som siden ville. */
    protected static Object bridge(WebView web, String name, Object... args) throws Exception {
        Object b = shadowOf(web).getJavascriptInterface("SmartScoreNative");
        // Matches on name and argument count only, so the first declared method with that name and
        // arity is invoked, and the arguments must already have fitting types.
        for (Method m : b.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(b, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    protected static Object get(Object target, String field) throws Exception {
        // A Class argument reads a static field with a null receiver; an instance reads its own
        // field. Superclasses are searched in turn, so inherited private fields are found.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(field);
    }

    protected static void set(Class<?> c, String field, Object value) throws Exception {
        // Looks only at fields declared directly on c, and only at static ones, because the
        // receiver is null.
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
