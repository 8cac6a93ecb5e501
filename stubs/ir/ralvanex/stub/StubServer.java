/*
 * Stand-in for the app's own server (a subdomain of service.example), which can't be had here.
 * It serves only what the app calls, written from the app's own calls:
 *   GET /api_app_version.php        the version fields UpdateChecker reads, given when it starts
 *   GET /index.php                  a page that starts a session (MADRASAYAR_SID) and links logout.php
 *   GET /logout.php                 ends that session
 *   GET /api_notifications.php?limit=N
 *                                   401 without a session it issued; else the newest N notifications
 *                                   of the file, one JSON object a line, read anew on each request;
 *                                   the session id is regenerated, the old one kept valid
 * It answers absolute-form request lines, so the JVM's http.proxyHost/http.proxyPort point the app's
 * http://<name>.service.example URLs at it. It is a plain socket server, one request a connection,
 * so that its Set-Cookie header keeps the case the app reads it under.
 *
 * java -DversionCode=16 -Dforce=false stubs/ir/ralvanex/stub/StubServer.java 8080 notifications.jsonl
 */
package ir.ralvanex.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {
    public static final String SESSION = "MADRASAYAR_SID";

    private final ServerSocket socket;
    private final Path notifications;
    private final Properties version;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    public StubServer(int port, Path notifications, Properties version) throws IOException {
        this.notifications = notifications;
        this.version = version;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    handle(client);
                } catch (IOException ignored) {
                }
            }
        }, "stub-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void handle(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        if (requestLine == null) return;
        String sid = null;
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            if (line.regionMatches(true, 0, "Cookie:", 0, 7)) sid = cookie(line.substring(7), SESSION);
        }
        URI uri = URI.create(requestLine.split(" ")[1]);
        boolean known = sid != null && sessions.contains(sid);
        OutputStream out = client.getOutputStream();
        switch (uri.getPath()) {
            case "/api_app_version.php":
                send(out, "200 OK", null, "application/json", appVersion());
                break;
            case "/":
            case "/index.php":
                send(out, "200 OK", known ? null : session(newSession()), "text/html",
                        "<html><body><a href=\"logout.php\">logout</a></body></html>");
                break;
            case "/logout.php":
                if (sid != null) sessions.remove(sid);
                send(out, "200 OK", SESSION + "=deleted; Max-Age=0; Path=/", "text/html",
                        "<html><body><a href=\"index.php\">login</a></body></html>");
                break;
            case "/api_notifications.php":
                if (known) {
                    send(out, "200 OK", session(newSession()), "application/json",
                            notifications(limit(uri.getRawQuery())));
                } else {
                    send(out, "401 Unauthorized", null, "application/json", "{\"ok\":false}");
                }
                break;
            default:
                send(out, "404 Not Found", null, "text/plain", "not found");
        }
    }
    private String appVersion() {
        return "{\"ok\":true"
                + ",\"versionCode\":" + Integer.parseInt(version.getProperty("versionCode", "15"))
                + ",\"versionName\":" + quote(version.getProperty("versionName", ""))
                + (version.containsKey("force") ? ",\"force\":" + Boolean.parseBoolean(version.getProperty("force")) : "")
                + ",\"minVersionCode\":" + Integer.parseInt(version.getProperty("minVersionCode", "0"))
                + ",\"message\":" + quote(version.getProperty("message", ""))
                + ",\"apk\":" + quote(version.getProperty("apk", "download_app.php"))
                + ",\"apkReady\":" + Boolean.parseBoolean(version.getProperty("apkReady", "true"))
                + "}";
    }

    /** The file's notifications, newest (last appended) first, at most limit of them. */
    private String notifications(int limit) throws IOException {
        List<String> lines = new ArrayList<>();
        if (Files.exists(notifications)) {
            for (String line : Files.readAllLines(notifications, StandardCharsets.UTF_8)) {
                if (!line.isBlank()) lines.add(line.trim());
            }
        }
        Collections.reverse(lines);
        return "{\"ok\":true,\"notifications\":["
                + String.join(",", lines.subList(0, Math.min(limit, lines.size()))) + "]}";
    }

    private static int limit(String query) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("limit=")) return Integer.parseInt(pair.substring(6));
            }
        }
        return 20;
    }

    private String newSession() {
        String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        sessions.add(sid);
        return sid;
    }

    private static String session(String sid) {
        return SESSION + "=" + sid + "; Path=/";
    }

    private static String cookie(String header, String name) {
        for (String pair : header.split(";")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(OutputStream out, String status, String setCookie, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + "\r\n"
                + (setCookie == null ? "" : "Set-Cookie: " + setCookie + "\r\n")
                + "Content-Type: " + type + "; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Path.of(args.length > 1 ? args[1] : "notifications.jsonl");
        StubServer stub = new StubServer(port, file, System.getProperties());
        System.out.println("stand-in server on 127.0.0.1:" + stub.port() + ", notifications from " + file);
        Thread.currentThread().join();
    }
}
