// Stand-in for the app server behind CloudAPI (outside code that can't be had): a small HTTP server
// on this machine. POST /api takes {"cmd":N,...} and answers {"code":1,"msg":"ok","data":{...}}:
// command 21 (version check) compares the request's versionCode with the newest APK in its folder,
// named dashcam-<versionCode>-<versionName>.apk, and names that APK's address when it is newer;
// command 10 (WeChat login) makes a session from the request's fields, its token derived from the
// openid. GET /apk/<file> serves an APK of the folder with a Content-Length.
package standin.appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    private static final Pattern APK = Pattern.compile("dashcam-(\\d+)-(.+)\\.apk");
    private static final Pattern FIELD = Pattern.compile(
            "\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

    private final HttpServer server;
    private final File apkDir;

    private AppServer(String host, int port, File apkDir) throws IOException {
        this.apkDir = apkDir;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "app-server-standin");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Serves on host:port (port 0 picks a free one) the APKs found in apkDir at each request. */
    public static AppServer start(String host, int port, File apkDir) throws IOException {
        return new AppServer(host, port, apkDir);
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/api") && "POST".equals(ex.getRequestMethod())) {
                Map<String, String> req = fields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(ex, 200, "application/json", api(ex, req).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/apk/") && APK.matcher(path.substring(5)).matches()
                    && new File(apkDir, path.substring(5)).isFile()) {
                File apk = new File(apkDir, path.substring(5));
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                ex.sendResponseHeaders(200, apk.length());
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(apk.toPath(), out);
                }
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private String api(HttpExchange ex, Map<String, String> req) {
        switch (req.getOrDefault("cmd", "")) {
            case "21": {
                int code;
                try {
                    code = Integer.parseInt(req.getOrDefault("versionCode", ""));
                } catch (NumberFormatException e) {
                    return reply(0, "bad versionCode", null);
                }
                Matcher newest = newestApk();
                if (newest == null || Integer.parseInt(newest.group(1)) <= code) {
                    return reply(1, "no newer version", null);
                }
                String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/apk/" + newest.group();
                return reply(1, "ok", json("versionUrl", url, "versionFunction", "",
                        "versionNumber", newest.group(2), "versionCode", newest.group(1), "condition", "1"));
            }
            case "10": {
                String openid = req.get("wx_openid");
                if (openid == null || openid.isEmpty()) {
                    return reply(0, "no wx_openid", null);
                }
                return reply(1, "ok", json("token", token(openid), "openid", openid,
                        "nickname", req.getOrDefault("wx_nickname", ""), "avatarurl", req.getOrDefault("wx_avatarurl", "")));
            }
            default:
                return reply(0, "unknown cmd", null);
        }
    }

    /** The APK with the highest version code in apkDir, or null when it holds none. */
    private Matcher newestApk() {
        Matcher best = null;
        String[] names = apkDir.list();
        for (String name : names == null ? new String[0] : names) {
            Matcher m = APK.matcher(name);
            if (m.matches() && (best == null || Integer.parseInt(m.group(1)) > Integer.parseInt(best.group(1)))) {
                best = m;
            }
        }
        return best;
    }

    private static String token(String openid) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(("session:" + openid).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 32);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The top-level fields of a flat JSON object, each value as its text. */
    static Map<String, String> fields(String body) {
        Map<String, String> m = new HashMap<>();
        Matcher f = FIELD.matcher(body);
        while (f.find()) {
            m.put(f.group(1), f.group(2) != null ? unescape(f.group(2)) : f.group(3));
        }
        return m;
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                sb.append(c);
                continue;
            }
            char e = s.charAt(++i);
            if (e == 'u' && i + 4 < s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
            }
        }
        return sb.toString();
    }

    private static String reply(int code, String msg, String data) {
        return "{\"code\":" + code + ",\"msg\":" + q(msg) + ",\"data\":" + (data == null ? "null" : data) + "}";
    }

    private static String json(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(q(kv[i])).append(':').append(q(kv[i + 1]));
        }
        return sb.append('}').toString();
    }

    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
        }
        return sb.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** java standin.appserver.AppServer [port] [apkDir]: serves until the process is ended. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8040;
        File dir = new File(args.length > 1 ? args[1] : "app-server-apks");
        String host = System.getProperty("appserver.host", "127.0.0.1");
        AppServer server = start(host, port, dir);
        System.out.println("app server stand-in on http://" + host + ":" + server.port() + "/api, APKs from "
                + dir.getAbsolutePath());
    }
}
