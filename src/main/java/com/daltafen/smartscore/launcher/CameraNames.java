/*
 * Resolves a Camera2 id to an Info record by subtracting a vendor-configured offset and looking up
 * the resulting video node number in a static map. forCameraId rebuilds that map lazily when it is
 * missing or older than REFRESH_MS. A rebuild reads the offset first, then tries plain sysfs
 * reads, and falls back to a root shell only if they give nothing. Both read paths feed raw
 * strings through build, which normalises them. All static state is touched only through the two
 * synchronized entry points, since refresh is called from forCameraId alone.
 */
package com.daltafen.smartscore.launcher;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Maps Camera2 ids to readable names and USB info (port, VID, PID) read from
 *  /sys/class/video4linux and the USB descriptors behind each node. The result
 *  is cached for 30 s. When sysfs can't be read directly, a root shell prints
 *  the same data instead. */
final class CameraNames {

    private static final String DIR="/sys/class/video4linux", EXTCFG="/vendor/etc/external_camera_config.xml";
    private static final long REFRESH_MS = 30_000L;

    /**
     * Every field starts as an empty string, so callers get "" and not null for any part the
     * device does not report.
     */
    static final class Info {
        String name = ""; String usbPort = ""; String vid = ""; String pid = ""; String node = "";
    }

    /**
     * sByNode is keyed by the N of each videoN node, sAt is the time of the last refresh attempt,
     * and sOffset is the offset used to turn camera ids into node numbers.
     */
    private static Map<Integer, Info> sByNode; private static long sAt; private static int sOffset;

    private CameraNames() {}
    /**
     * Zeroing the timestamp makes the next forCameraId see an age far above 30 s and rebuild the
     * map.
     */
    static synchronized void invalidate() { sAt = 0L; }

    static synchronized Info forCameraId(String cameraId) {
        if (sByNode == null || (System.currentTimeMillis() - sAt) > REFRESH_MS) refresh();
        try {
            // Camera id = video node number + CameraIdOffset.
            int idx = Integer.parseInt(cameraId.trim()) - sOffset;
            // For example, with offset 100 the id " 102 " becomes node 2; an unknown node gives
            // null, and a null or non-numeric id throws into the catch and also gives null.
            return sByNode == null ? null : sByNode.get(idx);
        } catch (Throwable t) { return null; }
    }

    private static void refresh() {
        // The timestamp is set before reading, so a failed refresh still counts as fresh; lookups
        // then return null for 30 s instead of starting a root shell on every call.
        sAt = System.currentTimeMillis();
        sOffset = readOffset();
        // Fast path: read sysfs directly; root only if that yields nothing.
        Map<Integer, Info> m = readDirect();
        if (m == null || m.isEmpty()) m = readViaRoot();
        sByNode = (m == null) ? new HashMap<>() : m;
    }

    private static int readOffset() {
        try {
            String x = readFile(EXTCFG); if (x == null) return 0;
            // Only the first CameraIdOffset tag counts; a missing file, a missing tag or a value
            // too large for an int all give 0.
            Matcher m = Pattern.compile("<CameraIdOffset>\\s*(\\d+)\\s*</CameraIdOffset>").matcher(x);
            return m.find() ? Integer.parseInt(m.group(1)) : 0;
        } catch (Throwable t) { return 0; }
    }

    // --- direct (no root) read: works if DIR + sysfs are world-readable on this build ---
    private static Map<Integer, Info> readDirect() {
        try {
            File d = new File(DIR);
            File[] vids = d.listFiles();
            if (vids == null) return null;
            Map<Integer, Info> out = new HashMap<>();
            for (File v : vids) {
                // Entries whose names are not videoN are skipped without failing the scan.
                Integer num = nodeNum(v.getName()); if (num == null) continue;
                String name = readFile(new File(v, "name").getPath());
                if (name == null) return null; // unreadable -> bail to root fallback
                // The canonical parent of the device link is the USB device directory, whose name
                // is the port path and which holds the descriptor files; a missing file reads as
                // null and build turns it into "".
                File dev = new File(v, "device/..").getCanonicalFile();
                out.put(num, build(v.getName(), name, dev.getName(),
                        readFile(new File(dev, "manufacturer").getPath()),
                        readFile(new File(dev, "product").getPath()),
                        readFile(new File(dev, "idVendor").getPath()),
                        readFile(new File(dev, "idProduct").getPath())));
            }
            // An empty directory gives an empty map, which refresh treats like a failure and
            // retries through root.
            return out;
        } catch (Throwable t) { return null; }
    }

    // --- fallback: one `su` shell prints every node as a CAM|node|name|port|man|prod|vid|pid line ---
    private static Map<Integer, Info> readViaRoot() {
        String cmd = "for v in "+DIR+"/video*; do p=$(readlink -f $v/device/..); echo \"CAM|${v##*/}|$(cat $v/name 2>/dev/null)|${p##*/}|$(cat $p/manufacturer 2>/dev/null)|$(cat $p/product 2>/dev/null)|$(cat $p/idVendor 2>/dev/null)|$(cat $p/idProduct 2>/dev/null)\"; done";
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            os.writeBytes(cmd+"\n");
            // The trailing exit ends the shell, so stdout reaches EOF and the read loop below
            // stops.
            os.writeBytes("exit\n");
            os.flush();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            Map<Integer, Info> m = new HashMap<>();
            String ln;
            while ((ln = r.readLine()) != null) {
                if (!ln.startsWith("CAM|")) continue;
                // The -1 limit keeps trailing empty fields, so a line with an empty idProduct
                // still has 8 fields; shorter lines are skipped.
                String[] f = ln.split("\\|", -1); if (f.length < 8) continue;
                Integer num = nodeNum(f[1]); if (num == null) continue;
                m.put(num, build(f[1], f[2], f[3], f[4], f[5], f[6], f[7]));
            }
            p.waitFor();
            return m;
        } catch (Throwable t) {
            return null;
        } finally {
            // destroy runs on success and failure alike, so no su process is left behind.
            if (p != null) try { p.destroy(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Example: manufacturer "Logitech", product "C920" gives "C920 (Logitech)"; name "HD Webcam:
     * HD Webcam" with manufacturer "Generic" and no product gives "HD Webcam".
     */
    private static Info build(String node,String name,String port,String man,String prod,String vid,String pid){
        Info i = new Info();
        i.node = clean(node);
        // A directory name without a hyphen, such as a root hub, is not treated as a port and
        // leaves usbPort empty.
        i.usbPort = clean(port).contains("-") ? clean(port) : ""; // USB port paths look like "1-1"
        i.vid = clean(vid); i.pid = clean(pid);
        man=pretty(man); prod=pretty(prod); name=pretty(name);
        int colon = name.indexOf(':');
        if(colon>0) name=name.substring(0,colon).trim();
        String product = prod.isEmpty()? name : prod;
        i.name = (!man.isEmpty() && !product.toLowerCase().contains(man.toLowerCase()) && !man.equalsIgnoreCase("generic"))
                ? (product.isEmpty()? man : product + " (" + man + ")") : product;
        return i;
    }

    // Drop trademark marks and collapse whitespace.
    private static String pretty(String s){
        if(s==null) return "";
        s=s.replace("\u00ae","").replace("\u2122","").replace("(TM)","").replace("(R)","");
        return s.replaceAll("\\s+"," ").trim();
    }
    private static String clean(String s){ return s==null? "" : s.trim(); }
    /**
     * Accepts both "video12" and "12" as 12; any other name, such as "media0", gives null.
     */
    private static Integer nodeNum(String n){
        if(n==null) return null; n=n.trim();
        if(n.startsWith("video")) n=n.substring(5);
        try{ return Integer.parseInt(n);}catch(Throwable t){ return null; }
    }
    /**
     * Lines are joined with newlines and the result is trimmed; any open or read error gives null,
     * which readDirect treats as an unreadable node.
     */
    private static String readFile(String path){
        try(BufferedReader r=new BufferedReader(new FileReader(path))){
            StringBuilder sb=new StringBuilder(); String l;
            while((l=r.readLine())!=null){ if(sb.length()>0) sb.append('\n'); sb.append(l); }
            return sb.toString().trim();
        }catch(Throwable t){return null;}
    }
}
