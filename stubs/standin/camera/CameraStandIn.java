// Stand-in for the Wi-Fi dash camera (a device, not rebuilt): a small program on this machine that
// speaks the camera's protocol as the app uses it, from its own state and a folder of media it
// makes. HTTP CGIs under /cgi-bin/bk_camrea/, files under /sd/, a firmware server under
// /firmware/, the firmware upload (multipart POST /sd), pushes to the registered phone (TCP 9002)
// and the answer to a provisioning QR code (UDP 10001). Settings: system properties camera.port,
// camera.host, camera.pushPort, camera.udpPort, camera.media (or the first two program arguments).
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class CameraStandIn {
    static final String CGI = "/cgi-bin/bk_camrea/";
    /** The folders the album lists (getdircapability), in this order. */
    public static final String[] DIRS = {"Movie", "EMR", "Photo"};
    public static final String MODEL = "DC100";
    public static final String FIRMWARE = MODEL + "_V1.0.1.sw";
    private static final String OK = "Success";
    /** A rejected value: HttpProxy.doForSuccess reads the 5 characters at 15..19 as the code. */
    private static final String REJECT = "SvrFuncResult=\"-2222\"";
    /** A rejected command (workmodecmd, setworkmode): a reply other than HTTP 200. */
    private static final String REFUSE = "!" + REJECT;
    private static final long SD_TOTAL_MB = 30436;
    private static final String ONOFF = "ON,OFF";
    private static final String ZEROONE = "0,1";
    /** type (or type@workmode), factory value, capability ("" takes any value). */
    private static final String[][] PARAMS = {
            {"MEDIAMODE@NORM_REC", "1080P30", "1080P30,720P30,720P60"},
            {"MEDIAMODE", "12M", "12M,8M,5M"},
            {"ANTIFLICKER", "50HZ", "50HZ,60HZ"},
            {"ENC_PAYLOAD_TYPE", "H264", "H264,H265"},
            {"REC_TYPE", "NORMAL", "NORMAL,LAPSE"},
            {"VIDEOMODE", "NORMAL", "NORMAL,LOOP"},
            {"LAPSE_INTERVAL", "1S", "1S,2S,5S"},
            {"Rec_Split_Time", "1MIN", "1MIN,3MIN,5MIN"},
            {"MD_SENSITIVITY", "MIDDLE", "LOW,MIDDLE,HIGH"},
            {"DELAY_TIME", "OFF", "OFF,3S,5S,10S"},
            {"WDR", "OFF", ONOFF}, {"FLIP", "OFF", ONOFF}, {"LDC", "OFF", ONOFF},
            {"OSD", "ON", ONOFF}, {"MIRROR", "OFF", ONOFF}, {"BACK_REC", "OFF", ONOFF},
            {"DIS", "OFF", ONOFF}, {"TIME_OSD", "ON", ONOFF},
            {"AUDIO", "1", ZEROONE}, {"KEYTONE", "1", ZEROONE}, {"BOOTSOUND", "1", ZEROONE},
            {"PreviewPIP", "0", ZEROONE},
            {"VOLUME", "50", "0,25,50,75,100"},
            {"SCREEN_BRIGHTNESS", "50", ""},
            {"SCREEN_DORMANT", "OFF", "OFF,1MIN,3MIN,5MIN"},
            {"GSR_SENSITIVITY", "MIDDLE", "OFF,LOW,MIDDLE,HIGH"},
            {"GSR_PARKING", "OFF", ONOFF},
    };

    private final HttpServer server;
    private final File root;
    private final InetAddress host;
    private final ExecutorService pushes = Executors.newSingleThreadExecutor(daemon());
    private final byte[] firmware = Arrays.copyOf(("FIRMWARE " + FIRMWARE + "\n").getBytes(StandardCharsets.US_ASCII), 4096);
    private final int pushPort = Integer.getInteger("camera.pushPort", 9002);
    private final int udpPort = Integer.getInteger("camera.udpPort", 10001);

    // The camera's state; every access holds this object's lock.
    private String workMode = "NORM_REC";
    private boolean running;
    private long recordingSince;
    private boolean emergency;
    private long emergencySince;
    private String sdPrompt = "SDPROMPT_AVAILABLE";
    private String phoneIp;
    private String wifiSsid = "DashCam_AP";
    private String wifiPassword = "12345678";
    private boolean albumAccess;
    private long clockOffset;
    private String softVersion = "V1.0.0";
    private final Map<String, String> params = new HashMap<>();

    private CameraStandIn(InetAddress host, int port, File mediaRoot) throws IOException {
        this.host = host;
        this.root = mediaRoot;
        makeMedia();
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        // One request at a time, in the order they come, as the camera answers them: the blocks of
        // a firmware upload (which go on once the server's "100 Continue" arrives) are stored in
        // the order they were sent.
        server.setExecutor(Executors.newSingleThreadExecutor(daemon()));
        server.start();
    }

    /** Starts on camera.host (default 127.0.0.1); port 0 picks a free port. */
    public static CameraStandIn start(int httpPort, File mediaRoot) throws IOException {
        return start(System.getProperty("camera.host", "127.0.0.1"), httpPort, mediaRoot);
    }

    public static CameraStandIn start(String host, int httpPort, File mediaRoot) throws IOException {
        return new CameraStandIn(InetAddress.getByName(host), httpPort, mediaRoot);
    }

    public void stop() {
        server.stop(0);
        pushes.shutdown();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "host:port", the form the app's camera ip takes ("http://" + ip + ...). */
    public String address() {
        return host.getHostAddress() + ":" + port();
    }

    public synchronized String workMode() {
        return workMode;
    }

    public synchronized boolean isRecording() {
        return running;
    }

    public synchronized String phoneIp() {
        return phoneIp;
    }

    public synchronized String wifiSsid() {
        return wifiSsid;
    }

    public synchronized String wifiPassword() {
        return wifiPassword;
    }

    public synchronized boolean albumAccess() {
        return albumAccess;
    }

    public synchronized String softVersion() {
        return softVersion;
    }

    /** The paths (sd/<dir>/<name>) of a folder's media files, oldest first. */
    public synchronized List<String> files(String dir) {
        List<String> out = new ArrayList<>();
        for (File f : list(dir)) {
            out.add("sd/" + dir + "/" + f.getName());
        }
        return out;
    }

    // ---- device-side events (no CGI starts them) ----

    /** The camera read a QR code: joins that Wi-Fi and answers on UDP with the code's first byte n. */
    public boolean provision(String qrText, String phoneHost) {
        Map<String, String> f = new HashMap<>();
        for (String part : qrText.replaceFirst("^WIFI:", "").split(";")) {
            int c = part.indexOf(':');
            if (c > 0) {
                f.put(part.substring(0, c), part.substring(c + 1));
            }
        }
        if (f.get("S") == null || f.get("R") == null) {
            return false;
        }
        synchronized (this) {
            wifiSsid = f.get("S");
            wifiPassword = f.getOrDefault("P", "");
        }
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, 0))) {
            byte[] n = {(byte) Integer.parseInt(f.get("R").trim())};
            s.send(new DatagramPacket(n, 1, InetAddress.getByName(phoneHost), udpPort));
            return true;
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }

    /** The G-sensor starts (true) or ends an emergency recording; its end leaves a clip in EMR. */
    public synchronized boolean emergency(boolean begin) {
        if (begin == emergency || (begin && !sdIn())) {
            return false;
        }
        emergency = begin;
        if (begin) {
            emergencySince = now();
        } else {
            clip("EMR", "EMR_", now() - emergencySince);
        }
        push(begin ? "STATEMNG_EMR_BEGIN" : "STATEMNG_EMR_END", "", "SUCCESS");
        return true;
    }

    /** The card changed: stores the prompt (SDPROMPT_*) and pushes eventid (STORAGEMNG_*) with it. */
    public synchronized void sdEvent(String eventid, String prompt) {
        sdPrompt = prompt;
        running &= sdIn();
        push(eventid, prompt, "SUCCESS");
    }

    /** Sends one push to the registered phone on a background thread; a failed connect is ignored. */
    public synchronized void push(String eventid, String payload, String result) {
        final String to = phoneIp;
        if (to == null) {
            return;
        }
        final byte[] msg = ("{\"eventid\":" + q(eventid) + ",\"arg1\":\"0\",\"arg2\":" + q(workMode)
                + ",\"payload\":" + q(payload) + ",\"result\":" + q(result) + "}").getBytes(StandardCharsets.UTF_8);
        final int port = pushPort;
        pushes.execute(() -> {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(to, port), 2000);
                s.getOutputStream().write(msg, 0, Math.min(msg.length, 512));
                s.shutdownOutput();
            } catch (IOException ignored) {
                // the phone is not listening: the push is lost, as on the device
            }
        });
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith(CGI) && path.endsWith(".cgi")) {
                String r = cgi(ex, path.substring(CGI.length(), path.length() - 4), query(ex.getRequestURI().getRawQuery()));
                if (r == null) {
                    send(ex, 404, "{\"code\":0}");
                } else {
                    send(ex, r.startsWith("!") ? 400 : 200, r.startsWith("!") ? r.substring(1) : r);
                }
            } else if (path.equals("/sd") && "POST".equals(ex.getRequestMethod())) {
                boolean stored = upload(ex);
                send(ex, stored ? 200 : 500, stored ? OK : "error");
            } else if (path.startsWith("/sd/") && file(path).isFile()) {
                sendBytes(ex, 200, Files.readAllBytes(file(path).toPath()),
                        path.endsWith(".MP4") ? "video/mp4" : "image/jpeg");
            } else if (path.equals("/firmware/info.json")) {
                send(ex, 200, "[{\"name\":" + q(FIRMWARE) + "}]");
            } else if (path.equals("/firmware/" + FIRMWARE)) {
                sendBytes(ex, 200, firmware, "application/octet-stream");
            } else {
                send(ex, 404, "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "error " + e);
        } finally {
            ex.close();
        }
    }

    /** "&-key=value&-flag" as sent, nothing URL encoded. */
    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            part = part.startsWith("-") ? part.substring(1) : part;
            int eq = part.indexOf('=');
            if (!part.isEmpty()) {
                m.put(eq < 0 ? part : part.substring(0, eq), eq < 0 ? "" : part.substring(eq + 1));
            }
        }
        return m;
    }

    /** The reply body: REFUSE-style "!" bodies go out with HTTP 400, null is a 404. */
    private synchronized String cgi(HttpExchange ex, String name, Map<String, String> p) {
        String mode = p.get("workmode");
        String type = p.get("type");
        String[] row = row(type, mode);
        switch (name) {
            case "client":
                if ("register".equals(p.get("operation"))) {
                    phoneIp = clientIp(ex, p);
                    return OK;
                } else if ("unregister".equals(p.get("operation"))) {
                    phoneIp = null;
                    return OK;
                }
                return REJECT;
            case "checkconnect":            // the phone that checks the link is the one pushes go to
                phoneIp = clientIp(ex, p);
                return OK;
            case "getworkmode":
                return json("workmode", workMode);
            case "setworkmode":
                return setWorkMode(mode);
            case "workmodecmd":
                return command(p.get("cmd"));
            case "getworkstate":
                return json("workmode", workMode, "running", "" + running, "emrrecord", "" + emergency);
            case "getdeviceattr":
                return json("model", MODEL, "serialnum", "SN20240001", "softversion", softVersion,
                        "hardversion", "HW1.0", "type", "117");
            case "getsdpromptinfo":
                return json("sdPromptDesc", sdPrompt);
            case "getcamnum":
                return json("camnum", "1");
            case "getpreviewcamid":
                return json("previewcamid", "0");
            case "getcamchnl":
                return json("camchnl", "" + Integer.parseInt(p.getOrDefault("camid", "0")));
            case "getbatterycapacity":
                return json("capacity", "100", "charge", "0", "ac", "1");
            case "getsdstatus": {
                long used = 0;
                for (String d : DIRS) {
                    used += size(new File(root, d)) + size(new File(root, d + "_s"));
                }
                return json("sdstatus", sdIn() ? "1" : "SDPROMPT_OUT".equals(sdPrompt) ? "0" : "4",
                        "sdfreespace", (SD_TOTAL_MB - used / (1024 * 1024)) + " MB",
                        "sdtotalspace", SD_TOTAL_MB + " MB", "partitionnum", "1");
            }
            case "getwifi":       // wifichannel carries the password (CameraDevice.setWifiSsidPassword)
                return json("wifissid", wifiSsid, "enablewifi", "1", "wifichannel", wifiPassword,
                        "links", phoneIp == null ? "0" : "1");
            case "setwifi":
                if (p.getOrDefault("wifissid", "").isEmpty()) {
                    return REJECT;
                }
                wifiSsid = p.get("wifissid");
                wifiPassword = p.getOrDefault("wifichannel", "");
                return OK;
            case "setaccessalbum":
                albumAccess = "1".equals(p.get("enable"));
                return json();
            case "getdircapability":
                return json("capability", String.join(",", DIRS));
            case "getdirfilecount":
                return isDir(p.get("dir")) ? json("count", "" + list(p.get("dir")).size()) : null;
            case "getdirfilelist":
                return isDir(p.get("dir")) ? fileList(list(p.get("dir")),
                        Integer.parseInt(p.get("start")), Integer.parseInt(p.get("end"))) : null;
            case "getfileinfo":
            case "getverbosefileinfo":
            case "getvideoverbosefileinfo": {
                File f = file(p.getOrDefault("name", ""));
                return !f.isFile() ? null : json("name", p.get("name"), "size", "" + f.length(),
                        "create", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(f.lastModified())),
                        "time", "" + Media.durationMs(f));
            }
            case "deletefile":
                return delete(p.getOrDefault("name", "")) ? OK : REJECT;
            case "deleteallfiles":
                clearCard();
                return OK;
            case "sdcommand":
                if (!p.containsKey("format") || "SDPROMPT_OUT".equals(sdPrompt)) {
                    return REJECT;
                }
                clearCard();
                sdPrompt = "SDPROMPT_AVAILABLE";
                return json("sdstatus", "1");
            case "getcamparam":
            case "getworkmodeparam":
                return row == null ? null : json("value", value("cam/" + mode + "/" + type, type, mode));
            case "getcommparam":
                return row == null ? null : json("value", value("comm/" + type, type, null));
            case "getcamparamcapability":
            case "getworkmodeparamcapability":
            case "getcommparamcapability":
                return row == null ? null : json("capability", row[2]);
            case "setcamparam":
            case "setworkmodeparam":
            case "setcommparam":
                if (row == null || !allowed(row[2], p.get("value"))) {
                    return REJECT;
                }
                params.put(name.equals("setcommparam") ? "comm/" + type : "cam/" + mode + "/" + type, p.get("value"));
                return OK;
            case "setsystime":
                try {
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
                    fmt.setLenient(false);
                    String t = p.getOrDefault("time", "");
                    clockOffset = fmt.parse(t.length() == 14 ? t : "-").getTime() - hostMillis();
                    return OK;
                } catch (ParseException e) {
                    return REJECT;
                }
            case "upgrade":
                return upgrade() ? OK : REJECT;
            case "checkupgradepktinfo":
                return MODEL.equals(p.get("model")) && p.getOrDefault("pktlen", "").matches("[0-9]+")
                        ? json("model", MODEL, "softversion", softVersion) : REFUSE;
            case "reset":
                params.clear();
                return OK;
            default:
                if (!name.startsWith("set") || p.isEmpty()) {
                    return null;
                }
                for (Map.Entry<String, String> e : p.entrySet()) {   // setkeysound, setbootmusic, ...
                    params.put("misc/" + name + "/" + e.getKey(), e.getValue());
                }
                return OK;
        }
    }

    private String setWorkMode(String mode) {
        if ((!"NORM_REC".equals(mode) && !"PHOTO".equals(mode)) || emergency) {
            return REFUSE;
        }
        if (!mode.equals(workMode)) {
            if (running) {
                endRecording();                         // leaving video mode ends the recording
            }
            workMode = mode;
            push("STATEMNG_SWITCH_WORKMODE", "", "SUCCESS");
        }
        return OK;
    }

    /** trigger takes a photo in PHOTO mode and starts or stops recording in NORM_REC. */
    private String command(String cmd) {
        if ("trigger".equals(cmd)) {
            cmd = "PHOTO".equals(workMode) ? "photo" : running ? "stop" : "start";
        }
        if ("photo".equals(cmd) && sdIn()) {
            String n = "Photo/" + next("Photo", "IMG_");
            try {
                Color c = new Color(Color.HSBtoRGB((n.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
                Media.write(new File(root, n + ".JPG"), Media.jpeg(320, 240, c), now());
                Media.write(new File(root, n + ".THM"), Media.jpeg(160, 120, c), now());
                push("STATEMNG_TRIGGER", "", "SUCCESS");
                return OK;
            } catch (IOException e) {
                push("STATEMNG_TRIGGER", "", "FAILURE");
                return REFUSE;
            }
        } else if ("start".equals(cmd) && sdIn() && "NORM_REC".equals(workMode)) {
            if (!running) {
                running = true;
                recordingSince = now();
            }
            push("STATEMNG_START", "", "SUCCESS");
            return OK;
        } else if ("stop".equals(cmd) && !emergency) {
            if (running) {
                endRecording();
            }
            return OK;
        }
        return REFUSE;
    }

    private void endRecording() {
        running = false;
        clip("Movie", "MOV_", now() - recordingSince);
        push("STATEMNG_STOP", "", "SUCCESS");
    }

    private String value(String key, String type, String mode) {
        String[] row = row(type, mode);
        return params.getOrDefault(key, row == null ? null : row[1]);
    }

    private static String[] row(String type, String mode) {
        String[] found = null;
        for (String[] r : PARAMS) {
            if (r[0].equals(type + "@" + mode)) {
                return r;
            }
            found = r[0].equals(type) ? r : found;
        }
        return found;
    }

    /** A switch takes 0/1 as well as ON/OFF, as the app's getters read both. */
    private static boolean allowed(String capability, String v) {
        return v != null && (capability.isEmpty() || Arrays.asList(capability.split(",")).contains(v)
                || ((capability.equals(ONOFF) || capability.equals(ZEROONE)) && Arrays.asList("0", "1", "ON", "OFF").contains(v)));
    }

    /**
     * A range start..end (inclusive, cut at the last file) of a folder's files counted newest
     * first (index 0 is the newest), in that order: the pages the app reads one after another
     * continue one list, newest first.
     */
    private static String fileList(List<File> all, int start, int end) {
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(start, 0); i <= Math.min(end, all.size() - 1); i++) {
            File f = all.get(all.size() - 1 - i);
            sb.append(sb.length() == 0 ? "" : ",").append(q("sd/" + f.getParentFile().getName() + "/" + f.getName()));
        }
        return "{\"code\":1,\"filePath\":[" + sb + "]}";
    }

    /** One block of a firmware upload: the part's bytes are appended to the named file. */
    private boolean upload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        int fn = all.indexOf("filename=\"");
        int data = all.indexOf("\r\n\r\n") + 4;
        int end = ct == null || !ct.contains("boundary=") ? -1
                : all.lastIndexOf("\r\n--" + ct.substring(ct.indexOf("boundary=") + 9));
        if (fn < 0 || data < 4 || end < data) {
            return false;
        }
        String name = new File(all.substring(fn + 10, all.indexOf('"', fn + 10))).getName();
        synchronized (this) {
            try (FileOutputStream out = new FileOutputStream(new File(root, name.isEmpty() ? "upload.sw" : name), true)) {
                out.write(body, data, end - data);
            }
        }
        return true;
    }

    /** Installs the uploaded firmware (NAME_<version>.sw): the version becomes the soft version. */
    private boolean upgrade() {
        File[] sw = root.listFiles((d, n) -> n.endsWith(".sw"));
        if (sw == null || sw.length == 0) {
            return false;
        }
        String n = sw[0].getName();
        softVersion = n.substring(n.lastIndexOf('_') + 1, n.length() - 3);
        for (File f : sw) {
            f.delete();
        }
        return true;
    }

    // ---- the card ----

    private void makeMedia() throws IOException {
        root.mkdirs();
        for (String d : DIRS) {
            if (new File(root, d).isDirectory()) {
                return;                         // an existing card is kept as it is
            }
        }
        long t = hostMillis() - 3600_000L;
        Color[] colors = {new Color(200, 60, 60), new Color(60, 150, 60), new Color(60, 90, 200)};
        for (int i = 0; i < colors.length; i++) {
            String n = "Photo/IMG_000" + (i + 1);
            Media.write(new File(root, n + ".JPG"), Media.jpeg(320, 240, colors[i]), t + i * 60_000L);
            Media.write(new File(root, n + ".THM"), Media.jpeg(160, 120, colors[i]), t + i * 60_000L);
        }
        clipAt("Movie", "MOV_0001", 5000, t + 300_000L);
        clipAt("Movie", "MOV_0002", 8000, t + 600_000L);
        clipAt("EMR", "EMR_0001", 5000, t + 900_000L);
    }

    private void clip(String dir, String prefix, long durationMs) {
        try {
            clipAt(dir, next(dir, prefix), (int) Math.max(1000, durationMs), now());
        } catch (IOException e) {
            // a full or broken card loses the clip
        }
    }

    /** A clip, its thumbnail, and its small copy <dir>_s/<name>_s.MP4 (Utility.getSmallFilePath). */
    private void clipAt(String dir, String n, int durationMs, long time) throws IOException {
        Media.write(new File(root, dir + "/" + n + ".MP4"), Media.mp4(time, durationMs, 2048), time);
        Media.write(new File(root, dir + "_s/" + n + "_s.MP4"), Media.mp4(time, durationMs, 512), time);
        Media.write(new File(root, dir + "/" + n + ".THM"), Media.jpeg(160, 120, Color.DARK_GRAY), time);
    }

    /** The name after the highest-numbered <prefix>NNNN file of the folder. */
    private String next(String dir, String prefix) {
        int max = 0;
        File[] fs = new File(root, dir).listFiles();
        for (File f : fs == null ? new File[0] : fs) {
            if (f.getName().matches(prefix + "[0-9]{4}\\..*")) {
                max = Math.max(max, Integer.parseInt(f.getName().substring(prefix.length(), prefix.length() + 4)));
            }
        }
        return prefix + String.format("%04d", max + 1);
    }

    /** The media files of a folder (thumbnails left out), oldest (lowest number) first; none without a card. */
    private List<File> list(String dir) {
        File[] fs = new File(root, dir).listFiles(f -> f.isFile() && !f.getName().endsWith(".THM"));
        List<File> out = new ArrayList<>(fs == null || !sdIn() ? List.of() : Arrays.asList(fs));
        out.sort(Comparator.comparing(File::getName));
        return out;
    }

    /** Deletes sd/<dir>/<name> with its .THM and its small copy. */
    private boolean delete(String path) {
        File f = file(path);
        if (!f.isFile() || !isDir(f.getParentFile().getName())) {
            return false;
        }
        String rel = path.replaceFirst("^/?(sd/)?", "");
        boolean deleted = f.delete();           // first: a photo has no small copy of another name
        new File(root, rel.substring(0, rel.length() - 4) + ".THM").delete();
        new File(root, rel.replace("EMR/", "EMR_s/").replace("Movie/", "Movie_s/").replace(".MP4", "_s.MP4")).delete();
        return deleted;
    }

    private void clearCard() {
        for (String d : DIRS) {
            for (File dir : new File[]{new File(root, d), new File(root, d + "_s")}) {
                File[] fs = dir.listFiles();
                for (File f : fs == null ? new File[0] : fs) {
                    f.delete();
                }
            }
        }
    }

    /** [/]sd/<dir>/<name> or <dir>/<name> inside the media folder (a missing file for "..") */
    private File file(String path) {
        String rel = path.replaceFirst("^/?(sd/)?", "");
        return new File(root, rel.isEmpty() || rel.contains("..") ? "-missing-" : rel);
    }

    private static boolean isDir(String dir) {
        return Arrays.asList(DIRS).contains(dir);
    }

    private boolean sdIn() {
        return !"SDPROMPT_OUT".equals(sdPrompt);
    }

    private static long size(File dir) {
        long n = 0;
        File[] fs = dir.listFiles();
        for (File f : fs == null ? new File[0] : fs) {
            n += f.length();
        }
        return n;
    }

    private long now() {
        return hostMillis() + clockOffset;
    }

    /** The host's real clock (Instant, as Robolectric's fake clock replaces System.currentTimeMillis). */
    private static long hostMillis() {
        return Instant.now().toEpochMilli();
    }

    /** The phone's address: -ip, or the sender's address when -ip is empty. */
    private static String clientIp(HttpExchange ex, Map<String, String> p) {
        String ip = p.get("ip");
        return ip == null || ip.isEmpty() ? ex.getRemoteAddress().getAddress().getHostAddress() : ip;
    }

    // ---- replies ----

    /** {"code":1,"key":"value",...}: the values as strings at the top level. */
    private static String json(String... kv) {
        StringBuilder sb = new StringBuilder("{\"code\":1");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            sb.append(',').append(q(kv[i])).append(':').append(q(kv[i + 1]));
        }
        return sb.append('}').toString();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        sendBytes(ex, status, body.getBytes(StandardCharsets.UTF_8), body.startsWith("{") ? "application/json" : "text/plain");
    }

    /** Always with a Content-Length, never chunked. */
    private static void sendBytes(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : (s == null ? "" : s).toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
        }
        return sb.append('"').toString();
    }

    private static ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r, "camera-standin");
            t.setDaemon(true);
            return t;
        };
    }

    /** java standin.camera.CameraStandIn [port] [mediaDir]; stdin: qr TEXT [host], emr begin|end, sd EVENT PROMPT. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("camera.port", 80);
        File media = new File(args.length > 1 ? args[1] : System.getProperty("camera.media",
                new File(System.getProperty("java.io.tmpdir"), "camera-standin-media").getPath()));
        CameraStandIn cam = start(port, media);
        System.out.println("camera stand-in on http://" + cam.address() + "/ media " + media.getAbsolutePath());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("qr") && w.length > 1) {
                System.out.println(cam.provision(w[1], w.length > 2 ? w[2] : "127.0.0.1") ? "sent" : "failed");
            } else if (w[0].equals("emr") && w.length > 1) {
                System.out.println(cam.emergency(w[1].equals("begin")) ? "ok" : "failed");
            } else if (w[0].equals("sd") && w.length > 2) {
                cam.sdEvent(w[1], w[2]);
            } else {
                System.out.println("qr TEXT [host] | emr begin|end | sd STORAGEMNG_... SDPROMPT_...");
            }
        }
        // stdin closed: the server keeps serving until the process is ended
    }
}
