// Plain stand-in for WeChat's sign-in service (not rebuilt), on this machine: authorize plays the
// WeChat app handing an auth code to the app once the user agrees; the server answers the two
// OAuth requests WxAgent sends. GET /sns/oauth2/access_token?appid&secret&code&grant_type swaps a
// code it issued, once, for an access token (derived from the code) and the user's openid; GET
// /sns/userinfo?access_token&openid answers that user's nickname, sex and headimgurl. As WeChat
// does, an unknown app id, secret, code, token or openid gets HTTP 200 {"errcode":N,"errmsg":"..."}.
package standin.wechat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WeChatStandIn {
    private final HttpServer server;
    private final String appId;
    private final String secret;
    /** Issued and not yet used codes, each with the nickname of the user who agreed. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Access tokens, each with its openid. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Nicknames by openid. */
    private final Map<String, String> users = new ConcurrentHashMap<>();

    private WeChatStandIn(String host, int port, String appId, String secret) throws IOException {
        this.appId = appId;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves on host:port for the one app registered as appId with secret. */
    public static WeChatStandIn start(String host, int port, String appId, String secret) throws IOException {
        return new WeChatStandIn(host, port, appId, secret);
    }

    public void stop() {
        server.stop(0);
    }

    /** The user with this nickname agrees to sign in to the app: the auth code WeChat hands it. */
    public String authorize(String nickname) {
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, nickname);
        return code;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            String reply;
            if (path.equals("/sns/oauth2/access_token")) {
                reply = accessToken(q);
            } else if (path.equals("/sns/userinfo")) {
                reply = userInfo(q);
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private String accessToken(Map<String, String> q) {
        if (!appId.equals(q.get("appid"))) {
            return error(40013, "invalid appid");
        }
        if (!secret.equals(q.get("secret"))) {
            return error(40125, "invalid appsecret");
        }
        if (!"authorization_code".equals(q.get("grant_type"))) {
            return error(40002, "invalid grant_type");
        }
        String nickname = q.get("code") == null ? null : codes.remove(q.get("code"));
        if (nickname == null) {
            return error(40029, "invalid code");
        }
        String openid = hash("openid:" + appId + ":" + nickname).substring(0, 28);
        String token = hash("token:" + q.get("code"));
        users.put(openid, nickname);
        tokens.put(token, openid);
        return "{\"access_token\":" + str(token) + ",\"expires_in\":7200,\"refresh_token\":"
                + str(hash("refresh:" + q.get("code"))) + ",\"openid\":" + str(openid)
                + ",\"scope\":\"snsapi_userinfo\"}";
    }

    private String userInfo(Map<String, String> q) {
        String openid = q.get("access_token") == null ? null : tokens.get(q.get("access_token"));
        if (openid == null) {
            return error(40001, "invalid credential, access_token is invalid or not latest");
        }
        if (!openid.equals(q.get("openid"))) {
            return error(40003, "invalid openid");
        }
        return "{\"openid\":" + str(openid) + ",\"nickname\":" + str(users.get(openid))
                + ",\"sex\":0,\"province\":\"\",\"city\":\"\",\"country\":\"\",\"headimgurl\":\"\",\"privilege\":[]}";
    }

    private static String error(int code, String msg) {
        return "{\"errcode\":" + code + ",\"errmsg\":" + str(msg) + "}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static String hash(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
        }
        return sb.append('"').toString();
    }

    /**
     * java standin.wechat.WeChatStandIn [port] [appId] [secret]: serves until the process is ended;
     * each stdin line "code NICKNAME" prints the auth code of that user's agreement.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8041;
        WeChatStandIn wx = start("127.0.0.1", port, args.length > 1 ? args[1] : "YOUR_WX_APP_ID",
                args.length > 2 ? args[2] : "YOUR_WX_APP_SECRET");
        System.out.println("WeChat stand-in on http://127.0.0.1:" + port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 2);
            System.out.println(w[0].equals("code") && w.length > 1 ? wx.authorize(w[1]) : "code NICKNAME");
        }
    }
}
