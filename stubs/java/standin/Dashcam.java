// A stand-in dashcam (plain Java, JDK only), used by the start and the tests on 127.0.0.1 in place of the real
// device: the JSON command channel (TCP 7878: bare JSON objects, no delimiter, one write per message, every reply
// echoes msg_id), the device's HTTP server (port 80: GET /SMCAR/DOWNLOAD<path> with Range, POST /SMCAR/UPGRADE as
// FirmWareUtil sends it) and its live view (port 554, see the live view section below). Its settings table comes from stubs/dashcam/settings.txt (format in
// that file; system property dashcam.settings names another). Its SD card is the real folder <root>/sd: device path
// /SD0/NORMAL/x is <root>/sd/SD0/NORMAL/x. On start it fills the three media folders with files it writes itself:
// <P>_yyyyMMdd_HHmmss.MP4 (a small MP4 whose mvhd gives the duration) or .JPG, a .thm beside each (a JPEG with the
// duration in ms at bytes 10..13) and a .gps beside each video (records "lat:<int>,lng:<int>" in 1/360000 degree,
// joined by "},{" as the app splits them).
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;

public class Dashcam {
    public static final String NORMAL_PATH = "/SD0/NORMAL", EVENT_PATH = "/SD0/EVENT", PHOTO_PATH = "/SD0/PHOTO";
    public static final int NORMAL_FILES = 25, EVENT_FILES = 3, PHOTO_FILES = 21, NORMAL_MS = 60000, EVENT_MS = 10000;
    private static final String[] FOLDERS = {NORMAL_PATH, EVENT_PATH, PHOTO_PATH};
    private static final Set<String> INT_FIELDS = new HashSet<>(Arrays.asList("port", "mtu", "verify", "type"));
    /** Messages that read (GET) or store (SET) a group of the settings table (keys group.field). */
    private static final Map<Integer, String> GET = new HashMap<>(), SET = new HashMap<>();

    static {
        GET.put(11, "info"); GET.put(105, "dst"); GET.put(1555, "ap");
        GET.put(1570, "apn"); GET.put(2050, "platform"); GET.put(2057, "custom");
        SET.put(112, "dst"); SET.put(1552, "sta"); SET.put(1554, "ap");
        SET.put(1569, "apn"); SET.put(2049, "platform"); SET.put(2056, "custom");
    }

    private final File mRoot, mCard, mSettingsFile;
    private final String mHost;
    private final int mCmdPort, mHttpPort;
    private final Map<String, String> mValues = new LinkedHashMap<>();
    private final Map<String, List<String>> mOptions = new ConcurrentHashMap<>();
    private final List<Socket> mClients = new CopyOnWriteArrayList<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "dashcam-timer"));
    private ServerSocket mCmdServer, mHttpServer;
    private ServerSocket mLiveServer;
    private final Map<Socket, String> mLive = new ConcurrentHashMap<>();
    private volatile long mClockOffset;
    private volatile int mToken, mRebootCount, mResetCount;
    private volatile File mUpgradeFile;

    public Dashcam(File root, String host) {
        this(root, host, 7878, 80);
    }

    public Dashcam(File root, String host, int cmdPort, int httpPort) {
        mRoot = root;
        mCard = new File(root, "sd");
        mHost = host;
        mCmdPort = cmdPort;
        mHttpPort = httpPort;
        mSettingsFile = new File(System.getProperty("dashcam.settings", "stubs/dashcam/settings.txt"));
    }

    /** Loads the settings, writes the card's files afresh and opens both ports. */
    public void start() throws IOException {
        loadSettings();
        seedCard();
        mCmdServer = listen(mCmdPort);
        mHttpServer = listen(mHttpPort);
        daemon(() -> acceptLoop(mCmdServer, true), "dashcam-cmd").start();
        daemon(() -> acceptLoop(mHttpServer, false), "dashcam-http").start();
        mLiveServer = listen(LIVE_PORT);
        daemon(this::liveLoop, "dashcam-live").start();
    }

    public void stop() {
        closeQuietly(mCmdServer);
        closeQuietly(mHttpServer);
        closeQuietly(mLiveServer);
        for (Socket s : mClients) closeQuietly(s);
        for (Socket s : mLive.keySet()) closeQuietly(s);
        mClients.clear();
        mTimer.shutdownNow();
    }

    // ---------------------------------------------------------------- state for tests

    /** A setting ("sound_switch", "date_time") or a state field ("ap.ssid", "sdlock.sd_passwd", "info.firm_ver"). */
    public String setting(String key) {
        if ("date_time".equals(key)) return clockText();
        synchronized (mValues) {
            return mValues.get(key);
        }
    }

    public void setSetting(String key, String value) {
        synchronized (mValues) {
            mValues.put(key, value);
        }
    }

    public File cardFile(String devicePath) { return new File(mCard, devicePath); }

    /** The firmware file received through /SMCAR/UPGRADE (<root>/upgrade/digicap.dav), or null. */
    public File upgradeFile() { return mUpgradeFile; }

    /** Every request received on the command channel, as sent. */
    public List<String> requests() { return mRequests; }

    public int token() { return mToken; }

    public int rebootCount() { return mRebootCount; }

    public int resetCount() { return mResetCount; }

    public long clockMillis() { return System.currentTimeMillis() + mClockOffset; }

    /** Names of the media files in a device folder (NORMAL_PATH, ...), newest first, as the listing gives them. */
    public List<String> mediaNames(String folderPath) {
        List<String> names = new ArrayList<>();
        String[] all = cardFile(folderPath).list();
        String ext = PHOTO_PATH.equals(folderPath) ? ".JPG" : ".MP4";
        if (all != null) for (String n : all) if (n.toUpperCase(Locale.US).endsWith(ext)) names.add(n);
        names.sort((a, b) -> b.substring(b.indexOf('_') + 1).compareTo(a.substring(a.indexOf('_') + 1)));
        return names;
    }

    /** Pushes {"rval":0,"msg_id":7,"type":type,"param":param} to every connected client (no param when null). */
    public void notify(String type, String param) {
        String msg = param == null ? json("rval", 0, "msg_id", 7, "type", type)
                : json("rval", 0, "msg_id", 7, "type", type, "param", param);
        for (Socket s : mClients) send(s, msg);
    }

    // ---------------------------------------------------------------- settings

    private void loadSettings() throws IOException {
        synchronized (mValues) {
            mValues.clear();
            mOptions.clear();
            for (String line : Files.readAllLines(mSettingsFile.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                int eq = line.indexOf('=');
                String key = line.substring(0, eq), rest = line.substring(eq + 1);
                int bar = rest.startsWith("[") ? -1 : rest.indexOf('|');
                mValues.put(key, bar < 0 ? rest : rest.substring(0, bar));
                if (bar >= 0) mOptions.put(key, Arrays.asList(rest.substring(bar + 1).split(",")));
            }
        }
    }

    /** The fields of group g as key/value pairs; fields named in INT_FIELDS go out as numbers. */
    private List<Object> group(String g) {
        List<Object> kv = new ArrayList<>();
        synchronized (mValues) {
            for (Map.Entry<String, String> e : mValues.entrySet()) {
                if (!e.getKey().startsWith(g + ".")) continue;
                String field = e.getKey().substring(g.length() + 1), v = e.getValue();
                kv.add(field);
                kv.add(INT_FIELDS.contains(field) && v.matches("-?\\d+") ? Integer.valueOf(v) : v);
            }
        }
        return kv;
    }

    /** msg 2: the clock, or a known setting with a value among its options (if it has any). */
    private boolean setValue(String key, String value) {
        if (value == null || key == null) return false;
        if ("date_time".equals(key)) {
            try { mClockOffset = clockFormat().parse(value).getTime() - System.currentTimeMillis(); } catch (ParseException e) { return false; }
            return true;
        }
        synchronized (mValues) {
            List<String> options = mOptions.get(key);
            if (key.contains(".") || !mValues.containsKey(key) || options != null && !options.contains(value)) return false;
            String old = mValues.get(key);
            // a reserved value is "name:<name>,param:<value>"; the app sends the value alone
            if (key.startsWith("resv") && old.contains("param:")) value = old.substring(0, old.indexOf("param:") + 6) + value;
            mValues.put(key, value);
            return true;
        }
    }

    // ---------------------------------------------------------------- command channel

    private void acceptLoop(ServerSocket server, boolean command) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                daemon(() -> {
                    if (command) commandLoop(s);
                    else httpRequest(s);
                }, command ? "dashcam-client" : "dashcam-http-req").start();
            } catch (IOException e) { /* closed by stop() */ }
        }
    }

    /** Reads JSON objects that follow each other with no delimiter and answers each. */
    private void commandLoop(Socket s) {
        mClients.add(s);
        try (InputStream in = s.getInputStream()) {
            ByteArrayOutputStream obj = new ByteArrayOutputStream();
            int depth = 0, b;
            boolean inString = false, escape = false;
            while ((b = in.read()) != -1) {
                if (depth == 0 && b != '{') continue;
                obj.write(b);
                if (inString) {
                    if (escape) escape = false;
                    else if (b == '\\') escape = true;
                    else if (b == '"') inString = false;
                } else if (b == '"') {
                    inString = true;
                } else if (b == '{' || b == '[') {
                    depth++;
                } else if ((b == '}' || b == ']') && --depth == 0) {
                    String text = new String(obj.toByteArray(), StandardCharsets.UTF_8);
                    obj.reset();
                    mRequests.add(text);
                    try {
                        send(s, handle(parse(text)));
                    } catch (RuntimeException e) {
                        System.err.println("dashcam: bad request " + text + ": " + e);
                    }
                }
            }
        } catch (IOException e) {
            // the app closes abruptly, often without 258
        } finally {
            mClients.remove(s);
            closeQuietly(s);
        }
    }

    /** One write per message. */
    private void send(Socket s, String msg) {
        try {
            synchronized (s) {
                s.getOutputStream().write(msg.getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException e) {
            mClients.remove(s);
            closeQuietly(s);
        }
    }

    private String handle(Map<String, String> req) {
        int id = Integer.parseInt(req.get("msg_id"));
        String type = req.get("type"), param = req.get("param");
        if (GET.containsKey(id)) {
            List<Object> kv = new ArrayList<>(Arrays.asList("rval", 0, "msg_id", id));
            kv.addAll(group(GET.get(id)));
            return json(kv.toArray());
        }
        if (SET.containsKey(id)) {
            synchronized (mValues) {
                for (Map.Entry<String, String> e : req.entrySet()) {
                    String key = SET.get(id) + "." + e.getKey();
                    if (mValues.containsKey(key)) mValues.put(key, e.getValue());
                }
            }
            return ok(id);
        }
        switch (id) {
            case 257:
                mToken = new Random().nextInt(900) + 1;
                return json("rval", 0, "msg_id", id, "param", mToken, "version", setting("session.version"));
            case 258: case 1537:
                return ok(id);
            case 1556:
                return json("rval", 0, "msg_id", id, "type", "dev_active_status", "param", setting("session.dev_active_status"));
            case 1: {
                String v = type == null ? null : setting(type);
                return json("rval", v == null ? -1 : 0, "msg_id", id, "type", type, "param", v == null ? "" : v);
            }
            case 2:
                return json("rval", setValue(type, param) ? 0 : -1, "msg_id", id, "type", type);
            case 3:
                return json("rval", 0, "msg_id", id, "param", allParams());
            case 9: {
                List<String> options = param == null ? null : mOptions.get(param);
                return options == null ? json("rval", -1, "msg_id", id, "param", param)
                        : json("rval", 0, "msg_id", id, "param", param, "options", options);
            }
            case 4:
                if (noCard()) return json("rval", -1, "msg_id", id);
                formatCard();
                // "F1" firmware tells the end of a format by notification (SettingActivity case 4)
                if (setting("info.camera_type").toUpperCase(Locale.US).endsWith("F1")) later(500, () -> notify("format_success", null));
                return ok(id);
            case 12:
                mResetCount++;
                mClockOffset = 0;
                try { loadSettings(); } catch (IOException e) { return json("rval", -1, "msg_id", id); }
                return ok(id);
            case 32:
                mRebootCount++;
                return ok(id);
            case 100:
                return sdInfo(id);
            case 101:
                return json("rval", 0, "msg_id", id, "sd_status", setting("sdlock.sd_status"));
            case 102:
                if ("true".equals(req.get("format"))) {
                    formatCard();
                    setSetting("sdlock.sd_passwd", "");
                }
                setSetting("sdlock.sd_status", req.get("sd_status"));
                return ok(id);
            case 103:
                return json("rval", 0, "msg_id", id, "sd_passwd", setting("sdlock.sd_passwd"));
            case 104:
                setSetting("sdlock.sd_passwd", req.get("sd_passwd"));
                setSetting("sdlock.sd_status", "locked");
                return ok(id);
            case 114:
                setSetting("time_zone", req.get("time_zone"));
                return ok(id);
            case 517:
                later(1000, () -> notify("file_new", newMedia(EVENT_PATH)));
                return ok(id);
            case 769:
                later(300, () -> notify("photo_taken", newMedia(PHOTO_PATH)));
                return ok(id);
            case 1280:
                return json("rval", 0, "msg_id", id, "listing", Arrays.asList(folder(NORMAL_PATH, "normal"),
                        folder(EVENT_PATH, "event"), folder(PHOTO_PATH, "photo")));
            case 1288: case 1289: case 1290:
                return listPage(id, FOLDERS[id - 1288], param);
            default:
                return json("rval", -1, "msg_id", id);
        }
    }

    private static String ok(int id) { return json("rval", 0, "msg_id", id); }

    private boolean noCard() { return "no card".equalsIgnoreCase(setting("sd_card_status")); }

    /** msg 3: [{"date_time":...},{"key":"value"},...] for every key without a dot. */
    private List<Object> allParams() {
        List<Object> list = new ArrayList<>();
        list.add(Collections.singletonMap("date_time", clockText()));
        synchronized (mValues) {
            for (Map.Entry<String, String> e : mValues.entrySet()) {
                String v = e.getValue();
                if (!e.getKey().contains(".")) list.add(Collections.singletonMap(e.getKey(), v.startsWith("[") ? new Raw(v) : v));
            }
        }
        return list;
    }

    /** msg 100: sizes in MB, free space from the card's files; -1/-1 without a card. */
    private String sdInfo(int id) {
        int total = -1, free = -1;
        if (!noCard()) {
            total = Integer.parseInt(setting("sdinfo.total_space"));
            long used = 0;
            for (String p : FOLDERS) {
                File[] files = cardFile(p).listFiles();
                if (files != null) for (File f : files) used += f.length();
            }
            free = Math.max(0, total - (int) ((used + (1 << 20) - 1) >> 20));
        }
        return json("rval", 0, "msg_id", id, "total_space", total, "free_space", free,
                "residual_life", setting("sdinfo.residual_life"), "health_status", setting("sdinfo.health_status"));
    }

    private static Raw folder(String path, String type) { return new Raw(json("path", path, "type", type)); }

    /** msgs 1288-1290: up to 20 names from the offset in param. */
    private String listPage(int id, String folderPath, String param) {
        List<String> names = mediaNames(folderPath);
        int offset = param != null && param.matches("\\d+") ? Integer.parseInt(param) : 0;
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < names.size() && i < offset + 20; i++) page.add(Collections.singletonMap("name", names.get(i)));
        return json("rval", 0, "msg_id", id, "totalFileNum", names.size(), "param", offset, "listing", page);
    }

    private void later(long ms, Runnable r) {
        mTimer.schedule(() -> {
            try { r.run(); } catch (RuntimeException e) { System.err.println("dashcam: " + e); }
        }, ms, TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------------------------- the card

    private void seedCard() throws IOException {
        deleteTree(mCard);
        long now = clockMillis();
        for (int i = 0; i < NORMAL_FILES; i++) writeMedia(NORMAL_PATH, now - (NORMAL_FILES - i + 1) * 60000L);
        for (int i = 0; i < EVENT_FILES; i++) writeMedia(EVENT_PATH, now - (i + 1) * 420000L);
        for (int i = 0; i < PHOTO_FILES; i++) writeMedia(PHOTO_PATH, now - (i + 1) * 300000L);
    }

    private void formatCard() {
        for (String p : FOLDERS) {
            File[] files = cardFile(p).listFiles();
            if (files != null) for (File f : files) deleteTree(f);
        }
    }

    private synchronized String newMedia(String folderPath) {
        try { return writeMedia(folderPath, clockMillis()); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Writes a video (with .thm and .gps) or a photo (with .thm) named after the time; returns its device path. */
    private String writeMedia(String folderPath, long time) throws IOException {
        File dir = cardFile(folderPath);
        dir.mkdirs();
        boolean photo = PHOTO_PATH.equals(folderPath);
        String ext = photo ? ".JPG" : ".MP4", base;
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        // prefix N, E or P: the folder's initial
        while (new File(dir, (base = folderPath.substring(5, 6) + "_" + f.format(new Date(time))) + ext).exists()) {
            time += 1000;
        }
        int ms = photo ? 0 : NORMAL_PATH.equals(folderPath) ? NORMAL_MS : EVENT_MS;
        Files.write(new File(dir, base + ext).toPath(), photo ? jpeg(640, 360, time) : mp4(ms));
        Files.write(new File(dir, base + ".thm").toPath(), thm(time, ms));
        if (!photo) {
            StringBuilder gps = new StringBuilder();
            for (int s = 0; s < ms / 1000; s++) {
                gps.append(s == 0 ? "" : "},{").append("lat:").append(10898676 + s * 40).append(",lng:").append(43255836 + s * 55);
            }
            Files.write(new File(dir, base + ".gps").toPath(), gps.toString().getBytes(StandardCharsets.US_ASCII));
        }
        return folderPath + "/" + base + ext;
    }

    /** ftyp, moov with an mvhd (time scale 1000, the duration) and 32 KB of mdat. */
    private static byte[] mp4(int ms) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(24);
        d.writeBytes("ftypisom");
        d.writeInt(0x200);
        d.writeBytes("isommp41");
        d.writeInt(8 + 108);
        d.writeBytes("moov");
        d.writeInt(108);
        d.writeBytes("mvhd");
        // version/flags, creation, modification, time scale, duration, rate 1.0, volume 1.0 + reserved
        for (int v : new int[]{0, 0, 0, 1000, ms, 0x10000, 0x01000000, 0, 0}) d.writeInt(v);
        for (int v : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) d.writeInt(v);   // matrix
        d.write(new byte[24]);
        d.writeInt(2);                                                                   // next track id
        int data = 32 * 1024;
        d.writeInt(8 + data);
        d.writeBytes("mdat");
        for (int i = 0; i < data; i++) d.write(i * 31);
        return bytes.toByteArray();
    }

    private static byte[] jpeg(int w, int h, long seed) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((seed / 1000 % 97) / 97f, 0.5f, 0.8f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, h * 2 / 3, w, h / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** A 160x90 JPEG whose first segment is APP2 (bytes 2..3 = FF E2) with the duration in ms at bytes 10..13. */
    private static byte[] thm(long seed, int ms) throws IOException {
        byte[] jpg = jpeg(160, 90, seed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE2, 0, 10, 'H', 'D', 'U', 'R',
                (byte) (ms >>> 24), (byte) (ms >>> 16), (byte) (ms >>> 8), (byte) ms});
        out.write(jpg, 2, jpg.length - 2);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- HTTP (port 80), one request per connection

    private void httpRequest(Socket s) {
        try (Socket sock = s; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            String[] first = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int c = line.indexOf(':');
                if (c > 0) headers.put(line.substring(0, c).trim().toLowerCase(Locale.US), line.substring(c + 1).trim());
            }
            String path = first.length < 2 ? "" : URLDecoder.decode(first[1].split("\\?")[0], "UTF-8");
            if ("POST".equals(first[0]) && path.equals("/SMCAR/UPGRADE")) {
                upgrade(sock, in, out, Long.parseLong(headers.getOrDefault("content-length", "0")));
            } else if (("GET".equals(first[0]) || "HEAD".equals(first[0])) && path.startsWith("/SMCAR/DOWNLOAD/")) {
                download(out, findOnCard(path.substring("/SMCAR/DOWNLOAD".length())), headers.get("range"), "HEAD".equals(first[0]));
            } else {
                head(out, "404 Not Found", "Content-Length: 0");
            }
        } catch (IOException | RuntimeException e) {
            // peer went away, or a malformed request
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) if (b != '\r') sb.append((char) b);
        return sb.toString();
    }

    private static void head(OutputStream out, String status, String headers) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** 200 with the whole file, or 206 with Content-Range for "Range: bytes=a-b", "a-" or "-n". */
    private static void download(OutputStream out, File f, String range, boolean headOnly) throws IOException {
        if (f == null) {
            head(out, "404 Not Found", "Content-Length: 0");
            return;
        }
        long len = f.length(), from = 0, to = len - 1;
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String[] r = range.substring(6).split(",")[0].trim().split("-", -1);
            if (r[0].isEmpty()) {
                from = Math.max(0, len - Long.parseLong(r[1]));
            } else {
                from = Long.parseLong(r[0]);
                if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
            }
            if (from >= len || from > to) {
                head(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + len + "\r\nContent-Length: 0");
                return;
            }
        }
        String name = f.getName().toLowerCase(Locale.US);
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".jpg") || name.endsWith(".thm") ? "image/jpeg"
                : name.endsWith(".gps") ? "text/plain" : "application/octet-stream";
        head(out, partial ? "206 Partial Content" : "200 OK", "Content-Type: " + type + "\r\nAccept-Ranges: bytes\r\nContent-Length: "
                + (to - from + 1) + (partial ? "\r\nContent-Range: bytes " + from + "-" + to + "/" + len : ""));
        if (headOnly) return;
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(from);
            byte[] buf = new byte[65536];
            for (long left = to - from + 1; left > 0; ) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
        out.flush();
    }

    /** The card file at the path; else that name ignoring case in that folder; else in any media folder (GPS files). */
    private File findOnCard(String devicePath) throws IOException {
        File f = cardFile(devicePath);
        if (!f.getCanonicalPath().startsWith(mCard.getCanonicalPath() + File.separator)) return null;
        if (f.isFile()) return f;
        List<File> dirs = new ArrayList<>(Collections.singletonList(f.getParentFile()));
        for (String p : FOLDERS) dirs.add(cardFile(p));
        for (File dir : dirs) {
            File[] files = dir.listFiles();
            if (files != null) for (File x : files) if (x.isFile() && x.getName().equalsIgnoreCase(f.getName())) return x;
        }
        return null;
    }

    /** "200 OK" right after the headers, then Content-Length raw bytes (the app adds a CRLF and closes 4 s later). */
    private void upgrade(Socket s, InputStream in, OutputStream out, long len) throws IOException {
        head(out, "200 OK", "Content-Length: 0");
        s.setSoTimeout(30000);
        File dest = new File(mRoot, "upgrade/digicap.dav");
        dest.getParentFile().mkdirs();
        long got = 0;
        try (OutputStream fo = new FileOutputStream(dest)) {
            byte[] buf = new byte[65536];
            for (int n; got < len && (n = in.read(buf, 0, (int) Math.min(buf.length, len - got))) > 0; got += n) {
                fo.write(buf, 0, n);
            }
        }
        if (got == len && len > 0) {
            mUpgradeFile = dest;
            for (int i = 1; i <= 4; i++) {
                String percent = String.valueOf(i * 25);
                later(200L * i, () -> notify("upgrade_status", percent));
            }
            later(1000, () -> notify("app_upgrade", "success"));
        } else {
            later(200, () -> notify("upgrade_file", null));
        }
        s.setSoTimeout(10000);
        try { while (in.read() != -1) { /* the trailing CRLF, until the app closes */ } } catch (IOException e) { /* timeout or reset */ }
    }

    // ---------------------------------------------------------------- live view (port 554), one stream per connection
    // The camera's channels rtsp://<ip>/ch1/sub/av_stream and, while the second camera is in (sec_camera_alive on),
    // ch2, in a small RTSP-like exchange: the request "PLAY <url> RTSP/1.0" and a blank line; the answer
    // "RTSP/1.0 200 OK" with the session header (SDP) as its Content-Length body, then the newest loop recording's
    // bytes over and over, one packet ('$', channel 0, 16-bit length, bytes) every 40 ms until the client closes.
    // Any other request, or no loop recording, gets 404 and the connection closes.

    private static final int LIVE_PORT = 554, LIVE_PACKET = 4096;

    /** The paths (/ch1/sub/av_stream) of the live streams being sent now, one per open connection. */
    public List<String> liveStreams() { return new ArrayList<>(mLive.values()); }

    private void liveLoop() {
        while (!mLiveServer.isClosed()) {
            try {
                Socket s = mLiveServer.accept();
                daemon(() -> liveStream(s), "dashcam-live-stream").start();
            } catch (IOException e) { /* closed by stop() */ }
        }
    }

    private void liveStream(Socket s) {
        try (Socket sock = s; InputStream in = new BufferedInputStream(s.getInputStream());
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
            String[] first = readLine(in).split(" ");
            while (!readLine(in).isEmpty()) { /* headers */ }
            String path = first.length < 2 ? "" : URI.create(first[1]).getPath();
            boolean second = "on".equals(setting("sec_camera_alive"));
            List<String> clips = mediaNames(NORMAL_PATH);
            if (!"PLAY".equals(first[0]) || clips.isEmpty()
                    || !(path.equals("/ch1/sub/av_stream") || second && path.equals("/ch2/sub/av_stream"))) {
                out.writeBytes("RTSP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n");
                return;
            }
            byte[] media = Files.readAllBytes(cardFile(NORMAL_PATH + "/" + clips.get(0)).toPath());
            String sdp = "v=0\r\ns=" + path + "\r\nm=video 0 RTP/AVP 96\r\n";
            out.writeBytes("RTSP/1.0 200 OK\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp);
            mLive.put(sock, path);
            for (int at = 0, n; ; at = (at + n) % media.length) {
                n = Math.min(LIVE_PACKET, media.length - at);
                out.writeByte('$');
                out.writeByte(0);
                out.writeShort(n);
                out.write(media, at, n);
                out.flush();
                Thread.sleep(40);
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // the client closed, or a malformed request
        } finally {
            mLive.remove(s);
        }
    }

    // ---------------------------------------------------------------- helpers

    private ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(mHost, port));
        return server;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void closeQuietly(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException e) { /* already closed */ }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    private static SimpleDateFormat clockFormat() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); }

    private String clockText() { return clockFormat().format(new Date(clockMillis())); }

    /** Raw JSON text, written as is. */
    private static final class Raw {
        final String text;
        Raw(String text) { this.text = text; }
    }

    /** {"k":v,...} from key/value pairs. Strings are ASCII-escaped, braces too, so "}{" never appears inside one. */
    static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i > 0 ? "," : "").append(quote(String.valueOf(kv[i]))).append(':');
            value(sb, kv[i + 1]);
        }
        return sb.append('}').toString();
    }

    private static void value(StringBuilder sb, Object v) {
        if (v instanceof Raw) {
            sb.append(((Raw) v).text);
        } else if (v instanceof Number || v instanceof Boolean || v == null) {
            sb.append(v);
        } else if (v instanceof Map) {
            List<Object> kv = new ArrayList<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) kv.addAll(Arrays.asList(e.getKey(), e.getValue()));
            sb.append(json(kv.toArray()));
        } else if (v instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) v).size(); i++) {
                if (i > 0) sb.append(',');
                value(sb, ((List<?>) v).get(i));
            }
            sb.append(']');
        } else {
            sb.append(quote(v.toString()));
        }
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e || c == '{' || c == '}') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /**
     * Reads a request: a flat JSON object (the app's requests have no nesting) into key -> value text; numbers and
     * literals keep their text ("1400", "true"), null becomes a missing key.
     */
    static Map<String, String> parse(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        int[] i = {s.indexOf('{') + 1};
        while (true) {
            skip(s, i);
            if (s.charAt(i[0]) == '}') return m;
            String key = string(s, i);
            skip(s, i);
            if (s.charAt(i[0]++) != ':') throw new IllegalArgumentException("':' expected at " + i[0]);
            skip(s, i);
            String value;
            if (s.charAt(i[0]) == '"') {
                value = string(s, i);
            } else {
                int st = i[0];
                while (",} \t\r\n".indexOf(s.charAt(i[0])) < 0) i[0]++;
                value = s.substring(st, i[0]);
                if ("null".equals(value)) value = null;
                else if (!value.matches("-?[\\w.+]+")) throw new IllegalArgumentException("nested value at " + st);
            }
            if (value != null) m.put(key, value);
            skip(s, i);
            if (s.charAt(i[0]) == ',') i[0]++;
        }
    }

    private static String string(String s, int[] i) {
        if (s.charAt(i[0]++) != '"') throw new IllegalArgumentException("string expected at " + i[0]);
        StringBuilder b = new StringBuilder();
        for (char c; (c = s.charAt(i[0]++)) != '"'; ) {
            if (c != '\\') {
                b.append(c);
            } else if ((c = s.charAt(i[0]++)) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16));
                i[0] += 4;
            } else {
                b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
            }
        }
        return b.toString();
    }

    private static void skip(String s, int[] i) {
        while (Character.isWhitespace(s.charAt(i[0]))) i[0]++;
    }

}
