/*
 * Feeds a batch of commands to one su process and streams its merged output line by line; hasRoot
 * runs it once to test for uid 0 and caches the answer.
 */
package com.daltafen.smartscore.launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/** Kører kommandoer i én su-skal, synkront; hver outputlinje gives til Line, sidst "__rc=<exitkode>". */
public final class RootUtil {
    public interface Line { void onLine(String line); }

    private static volatile Boolean sRoot;

    private RootUtil() {}

    public static int run(List<String> cmds, Line cb) {
        int rc = -1;
        try {
            // stderr is merged into stdout so a single reader sees both.
            Process p = new ProcessBuilder("su").redirectErrorStream(true).start();
            try (OutputStream os = p.getOutputStream()) {
                for (String c : cmds) os.write((c + "\n").getBytes("UTF-8"));
                // Closing stdin after "exit" ends the shell, so the reader below reaches end of
                // stream.
                os.write("exit\n".getBytes("UTF-8"));
            }
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
                String ln;
                while ((ln = r.readLine()) != null) if (cb != null) cb.onLine(ln);
            }
            rc = p.waitFor();
        } catch (Throwable ignored) {}
        // rc stays -1 when su cannot start or any step throws, and this line is still delivered,
        // so callers always get a final line.
        if (cb != null) cb.onLine("__rc=" + rc);
        return rc;
    }

    /** Sandt når su giver uid 0; svaret huskes. */
    public static boolean hasRoot() {
        if (sRoot == null) {
            final boolean[] uid0 = {false};
            run(Collections.singletonList("id -u"), new Line() {
                // Only a line that is exactly "0" after trimming counts; "__rc=0" does not.
                @Override public void onLine(String l) { if ("0".equals(l.trim())) uid0[0] = true; }
            });
            // Cached even when false, so root granted later is not seen while the process lives.
            sRoot = uid0[0];
        }
        return sRoot;
    }
}
