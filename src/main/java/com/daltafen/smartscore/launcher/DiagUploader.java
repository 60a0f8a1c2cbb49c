/*
 * Sends the not yet accepted tail of the diagnostic log to the server on a background thread. A
 * byte offset kept in shared preferences marks how far the server has accepted, and only a 2xx
 * reply moves it forward, so a failed or rejected upload is sent again, with newer lines, on a
 * later attempt. An atomic busy flag allows one upload at a time, and a shared timestamp throttles
 * the two maybe variants.
 */
package com.daltafen.smartscore.launcher;

import android.content.Context;
import android.os.SystemClock;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sender det diagnoseloggen har fået siden sidste vellykkede upload:
 * POST {base}/api/kiosk/diag?deviceId=. Offset gemmes i prefs "diag_upload".
 * maybeUpload højst hvert 10. minut, maybeUploadFast (overvågning) højst hvert minut.
 */
public final class DiagUploader {
    private static final long SLOW_MS = 10L * 60L * 1000L, FAST_MS = 60L * 1000L;
    private static final AtomicBoolean sBusy = new AtomicBoolean(false);
    private static volatile long sLastMs;

    private DiagUploader() {}

    public static void maybeUpload(Context c) { maybe(c, SLOW_MS); }

    public static void maybeUploadFast(Context c) { maybe(c, FAST_MS); }

    private static void maybe(Context c, long interval) {
        // sLastMs is 0 only before the first attempt; it is set when an upload starts, not when it
        // succeeds, so a failing server is retried no faster than the interval.
        if (sLastMs != 0 && SystemClock.elapsedRealtime() - sLastMs < interval) return;
        uploadNow(c);
    }

    public static void uploadNow(Context c) {
        final Context app = c.getApplicationContext();
        if (!sBusy.compareAndSet(false, true)) return;   // højst én upload ad gangen
        sLastMs = SystemClock.elapsedRealtime();
        new Thread(new Runnable() { @Override public void run() {
            try {
                File f = DiagLog.file(app);
                long off = app.getSharedPreferences("diag_upload", Context.MODE_PRIVATE).getLong("offset", 0L);
                long len = f.length();
                // Example: offset 1200 and length 1500 reads the 300 bytes from 1200 and, on a 2xx
                // reply, stores 1500; a file that shrank to 800 resets the offset to 0 and the
                // whole file is sent.
                if (off > len) off = 0;   // loggen er startet forfra
                // Returning here still runs the finally block, so the busy flag is cleared even
                // when there is nothing new.
                if (len == off) return;
                byte[] buf = new byte[(int) (len - off)];
                try (RandomAccessFile r = new RandomAccessFile(f, "r")) { r.seek(off); r.readFully(buf); }
                int code = LocationReporter.httpPost(LocationReporter.reportBase(app) + "/api/kiosk/diag?deviceId="
                        + LocationReporter.enc(LocationReporter.androidId(app)), new String(buf, "UTF-8"));
                // len was read before the upload, so lines appended meanwhile, including the
                // rejection line below, stay past the stored offset and go out next time.
                if (code / 100 == 2) app.getSharedPreferences("diag_upload", Context.MODE_PRIVATE).edit().putLong("offset", len).apply();
                else DiagLog.log(app, "diag", "upload afvist: HTTP " + code);
            } catch (Throwable t) {
                DiagLog.log(app, "diag", "upload fejlede: " + t.getMessage());
            } finally {
                sBusy.set(false);
            }
        } }, "diag-upload").start();
    }
}
