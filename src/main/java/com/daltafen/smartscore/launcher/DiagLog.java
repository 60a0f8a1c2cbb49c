/*
 * Writes one timestamped line per call both to Android's log under a fixed tag and, appended, to a
 * private app file. Every failure is swallowed, so logging can never throw into a caller.
 */
package com.daltafen.smartscore.launcher;

import android.content.Context;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Appens diagnoselog: tidsstemplede linjer i files/diag.log (og Androids log), trådsikkert. */
public final class DiagLog {
    private static final SimpleDateFormat TS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private DiagLog() {}

    public static File file(Context c) { return new File(c.getApplicationContext().getFilesDir(), "diag.log"); }

    /**
     * Synchronized because the shared SimpleDateFormat is not thread-safe, and so that lines from
     * the upload, report and poll threads are appended whole; each call opens the file in append
     * mode and closes it again.
     */
    public static synchronized void log(Context c, String tag, String msg) {
        String line = TS.format(new Date()) + " [" + tag + "] " + msg + "\n";
        try { Log.i("SmartScore", "[" + tag + "] " + msg); } catch (Throwable ignored) {}
        try (FileOutputStream out = new FileOutputStream(file(c), true)) {
            out.write(line.getBytes("UTF-8"));
        } catch (Throwable ignored) {}
    }
}
