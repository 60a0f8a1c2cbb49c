/*
 * Stand-in for the kiosk management server (the real one commands many tablets and is not
 * rebuilt here). Run: java stubs/server/KioskServer.java PORT DIR [TCPPORT]
 * Serves / from DIR/index.html (a plain page in place of the web app), /apk/* from DIR/apk,
 * /api/kiosk/update and /api/kiosk/mdm from DIR/update.json and DIR/mdm.json, re-read on every
 * request; a command whose result has arrived is left out of the mdm answer. Every request is
 * printed with its body, and POST bodies are appended under DIR/received/. TCPPORT (default
 * 1935) accepts plain TCP, so a stream to rtmp://localhost:TCPPORT/live/x has a peer.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KioskServer {
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");
    private static final Set<String> answered = ConcurrentHashMap.newKeySet();
    private static File dir;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8080");
        dir = new File(args.length > 1 ? args[1] : "stubs/server/example");
        int tcp = Integer.parseInt(args.length > 2 ? args[2] : "1935");
        new File(dir, "received").mkdirs();
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", KioskServer::handle);
        http.start();
        ServerSocket streams = new ServerSocket(tcp);
        System.out.println("kiosk-server på http://localhost:" + port + "/ (mappe " + dir + "), stream-TCP på " + tcp);
        while (true) {
            Socket s = streams.accept();
            new Thread(() -> sink(s)).start();
        }
    }

    /** Tager imod en stream og tæller bytes, til forbindelsen lukkes. */
    private static void sink(Socket s) {
        System.out.println(LocalTime.now() + " stream forbundet fra " + s.getRemoteSocketAddress());
        long n = 0;
        try (InputStream in = s.getInputStream()) {
            byte[] b = new byte[8192];
            for (int r; (r = in.read(b)) > 0; ) n += r;
        } catch (IOException ignored) {
        }
        System.out.println(LocalTime.now() + " stream lukket (" + n + " bytes)");
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(LocalTime.now() + " " + ex.getRequestMethod() + " " + ex.getRequestURI()
                + (body.isEmpty() ? "" : "\n    " + body.replace("\n", "\n    ")));
        if ("POST".equals(ex.getRequestMethod())) {
            String name = path.replaceAll("^/+", "").replace('/', '_') + ".log";
            Files.writeString(new File(new File(dir, "received"), name).toPath(), body + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            if (path.equals("/api/kiosk/mdm/result")) {
                Matcher m = ID.matcher(body);
                if (m.find()) answered.add(m.group(1));
            }
            send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File f;
        String type = "application/json";
        if (path.equals("/") || path.equals("/index.html")) { f = new File(dir, "index.html"); type = "text/html; charset=utf-8"; }
        else if (path.equals("/api/kiosk/update")) f = new File(dir, "update.json");
        else if (path.equals("/api/kiosk/mdm")) f = new File(dir, "mdm.json");
        else if (path.startsWith("/apk/") && !path.contains("..")) { f = new File(dir, path.substring(1)); type = "application/vnd.android.package-archive"; }
        else f = null;
        if (f == null || !f.isFile()) { send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
        byte[] data = Files.readAllBytes(f.toPath());
        if (path.equals("/api/kiosk/mdm")) data = withoutAnswered(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        send(ex, 200, type, data);
    }

    /** Fjerner kommandoer hvis resultat er modtaget (kommando-objekterne er flade). */
    private static String withoutAnswered(String json) {
        Matcher cmd = Pattern.compile("\\{[^{}]*\\}").matcher(json);
        StringBuilder out = new StringBuilder();
        while (cmd.find()) {
            Matcher id = ID.matcher(cmd.group());
            boolean drop = id.find() && answered.contains(id.group(1)) && json.lastIndexOf("\"commands\"", cmd.start()) >= 0;
            cmd.appendReplacement(out, drop ? "" : Matcher.quoteReplacement(cmd.group()));
        }
        cmd.appendTail(out);
        return out.toString().replaceAll(",\\s*(?=[,\\]])", "").replaceAll("\\[\\s*,", "[");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }
}
