/*
 * CameraStandIn: a plain stand-in for the dash camera. The camera is a device (a Wi-Fi car camera);
 * this is not a rebuild of its firmware. It answers the app's HTTP commands
 * (/?custom=1&cmd=N&par=P&str=S) in the camera's XML shape, every reply computed from the state it
 * keeps, serves its card (a folder: CARDV/MOVIE, CARDV/MOVIE/RO, CARDV/PHOTO) and pushes notifications
 * on a TCP port. Loopback only, JDK only. Reply formats: shared/CAMERA.md.
 * The camera takes request targets with raw backslashes (str=A:\CARDV\...), which the JDK's HttpServer
 * refuses; so PORT is a small front that percent-encodes such characters in the request line and hands
 * the request on, with "Connection: close", to the HttpServer on an internal loopback port.
 *
 * Run:   java stubs/camera/camera/CameraStandIn.java PORT CARD_DIR [NOTIFY_PORT]
 *        (stdin lines: "notify N", "quit")
 * Tests: new CameraStandIn(httpPort, notifyPort, cardDir).start(); ... stop();   (port 0: a free one)
 */
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

public class CameraStandIn {
    public static final int DEFAULT_NOTIFY_PORT = 3333;
    public static final long CARD_BYTES = 32L * 1000 * 1000 * 1000;
    public static final String FIRMWARE = "STANDIN-V1.0";
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
    static final String[] FOLDERS = {"CARDV/MOVIE", "CARDV/MOVIE/RO", "CARDV/PHOTO"};
    static final DateTimeFormatter FILE_NAME = DateTimeFormatter.ofPattern("yyyy_MMdd_HHmmss");
    static final DateTimeFormatter LIST_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    /** A setting: its name in the 3031 menu (null: not listed there), its default, its option ids by index. */
    record Setting(String name, int dflt, List<String> options) {}

    static final Map<Integer, Setting> SETTINGS = new LinkedHashMap<>();
    static {
        def(1002, "Photo Size", 0, "12M", "10M", "8M", "5M", "3M", "2MHD", "VGA", "1M");
        def(2002, null, 0, "1080P", "720P", "WVGA");
        def(2003, "Looprecording", 1, "OFF", "1MIN", "3MIN", "5MIN");
        def(2004, "WDR", 0, "OFF", "ON");
        def(2005, "Exposure", 6, "+2.0", "+5/3", "+4/3", "+1.0", "+2/3", "+1/3", "+0.0",
                "-1/3", "-2/3", "-1.0", "-4/3", "-5/3", "-2.0");
        def(2006, "Motion Detection", 0, "OFF", "ON");
        def(2007, "Record Audio", 1, "OFF", "ON");
        def(2008, "Date Stamp", 1, "OFF", "ON");
        def(2011, "Gsensor", 1, "OFF", "LOW", "MIDDLE", "HIGH");
        def(3008, "Language", 0, "EN", "FR", "ES", "PO", "DE", "IT", "SC", "TC", "RU", "JP", "VN");
        def(3009, "TV Mode", 0, "NTSC", "PAL");
        def(3037, "Frequency", 0, "50HZ", "60HZ");
        def(3038, "Parking Monitor", 0, "OFF", "LOW", "MIDDLE", "HIGH");
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    static void def(int cmd, String name, int dflt, String... options) {
        SETTINGS.put(cmd, new Setting(name, dflt, List.of(options)));
    }

    private final int httpPortWanted, notifyPortWanted;
    private final File card;
    private final Map<Integer, Integer> values = new LinkedHashMap<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private boolean recording, screenOn = true;
    private long recordingSinceMs;
    private LocalDateTime recordingStart;
    private int mode = 1, pipe = 0, battery = 1, sequence = 0;
    private String ssid = "DASHCAM-STANDIN", password = "12345678";
    private Duration clockOffset = Duration.ZERO;
    private HttpServer http;
    private ServerSocket front, notifyServer;
    private ExecutorService pool;

    public CameraStandIn(int httpPort, int notifyPort, File cardDir) {
        httpPortWanted = httpPort;
        notifyPortWanted = notifyPort;
        card = cardDir.getAbsoluteFile();
        resetSettings();
    }

    /** Creates the card folders, then listens on 127.0.0.1 (a port already taken: IOException, nothing left open). */
    public synchronized void start() throws IOException {
        for (String folder : FOLDERS) Files.createDirectories(new File(card, folder).toPath());
        try {
            notifyServer = listen(notifyPortWanted, clients::add);
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", this::handle);
            pool = Executors.newCachedThreadPool();
            http.setExecutor(pool);
            http.start();
            front = listen(httpPortWanted, s -> pool.execute(() -> relay(s)));
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    public synchronized void stop() {
        close(front);
        close(notifyServer);
        closeClients();
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public int httpPort() { return front.getLocalPort(); }
    public int notifyPort() { return notifyServer.getLocalPort(); }
    public String url() { return "http://127.0.0.1:" + httpPort() + "/"; }
    public File cardDir() { return card; }
    public int notifyClients() { return clients.size(); }
    public synchronized boolean isRecording() { return recording; }
    /** The stored value (option index) of a setting; -1 for a command that is no setting. */
    public synchronized int setting(int cmd) { return values.getOrDefault(cmd, -1); }
    public synchronized String ssid() { return ssid; }
    public synchronized String password() { return password; }
    public synchronized int mode() { return mode; }
    public synchronized int pipe() { return pipe; }
    public synchronized boolean isScreenOn() { return screenOn; }
    public synchronized int batteryLevel() { return battery; }
    public synchronized LocalDateTime clock() { return LocalDateTime.now().plus(clockOffset); }

    public synchronized void setBatteryLevel(int level) {
        if (level < 0 || level > 5) throw new IllegalArgumentException("battery level 0..5: " + level);
        battery = level;
    }

    /** Starts or stops recording as command 2001 does (a stop writes the clip). */
    public synchronized void setRecording(boolean on) throws IOException {
        if (on && !recording) {
            recordingSinceMs = System.currentTimeMillis();
            recordingStart = clock();
        } else if (!on && recording) {
            writeClip();
        }
        recording = on;
    }

    /** Sends {@code <Cmd>3020</Cmd><Status>status</Status>} to every notification client. */
    public void notify(int status) {
        byte[] msg = (HEAD.trim() + "<Function><Cmd>3020</Cmd><Status>" + status + "</Status></Function>\n")
                .getBytes(StandardCharsets.UTF_8);
        for (Socket s : clients) {
            try { s.getOutputStream().write(msg); } catch (IOException e) { clients.remove(s); close(s); }
        }
    }

    synchronized String command(int cmd, String par, String str) throws IOException {
        return switch (cmd) {
            case 2016 -> value(cmd, recording ? Math.max(1, (System.currentTimeMillis() - recordingSinceMs + 999) / 1000) : 0);
            case 2019 -> list("<MovieLiveViewLink>rtsp://127.0.0.1/xxxx.mov</MovieLiveViewLink>\n"
                    + "<PhotoLiveViewLink>http://127.0.0.1:8192</PhotoLiveViewLink>");
            case 3012 -> reply(cmd, 0, "<String>" + esc(FIRMWARE) + "</String>\n");
            case 3014 -> {
                StringBuilder sb = new StringBuilder(HEAD + "<Function>\n");
                values.forEach((c, v) -> sb.append("<Cmd>").append(c).append("</Cmd>\n<Status>").append(v).append("</Status>\n"));
                yield sb.append("</Function>\n").toString();
            }
            case 3015 -> fileList();
            case 3017 -> value(cmd, Math.max(0, CARD_BYTES - allFiles().stream().mapToLong(File::length).sum()));
            case 3019 -> value(cmd, battery);
            case 3029 -> list("<SSID>" + esc(ssid) + "</SSID>\n<PASSPHRASE>" + esc(password) + "</PASSPHRASE>");
            case 3030 -> {
                StringBuilder sb = new StringBuilder();
                List<String> sizes = SETTINGS.get(2002).options();
                for (int i = 0; i < sizes.size(); i++) sb.append("<Item><Name>").append(sizes.get(i)).append("</Name><Index>").append(i).append("</Index></Item>\n");
                yield list(sb.toString());
            }
            case 3031 -> str == null || str.equals("all") ? list(menu()) : reply(cmd, -1, null);
            case 8104, 2023 -> value(cmd, loopSeconds());
            case 8105, 2024 -> value(cmd, recording ? 2 : 0);
            case 8106 -> value(cmd, CARD_BYTES);
            default -> reply(cmd, act(cmd, toInt(par), str), null);
        };
    }

    /** Carries out a command answered by its Status alone: 0 done, -1 bad value or no file, -256 unknown. */
    private int act(int cmd, Integer p, String str) throws IOException {
        Setting setting = SETTINGS.get(cmd);
        if (setting != null) {
            if (p == null || p < 0 || p >= setting.options().size()) return -1;
            values.put(cmd, p);
            return 0;
        }
        boolean onOff = p != null && (p == 0 || p == 1);
        switch (cmd) {
            case 1001 -> writePhoto();
            case 2001 -> { if (!onOff) return -1; setRecording(p == 1); }
            case 2015 -> { if (!onOff) return -1; screenOn = p == 1; }
            case 2017 -> { if (!recording || p == null || p != 1) return -1; writePhoto(); }
            case 3001 -> { if (p == null || p < 0 || p > 2) return -1; mode = p; }
            case 3003 -> { if (str == null || str.isEmpty() || str.length() > 32) return -1; ssid = str; }
            case 3004 -> { if (str == null || str.length() < 8 || str.length() > 63) return -1; password = str; }
            case 3005, 3006 -> {
                try {
                    LocalDateTime now = clock();
                    LocalDateTime to = cmd == 3005 ? LocalDate.parse(str).atTime(now.toLocalTime())
                            : now.toLocalDate().atTime(LocalTime.parse(str));
                    clockOffset = Duration.between(LocalDateTime.now(), to);
                } catch (RuntimeException e) {
                    return -1;
                }
            }
            case 3010 -> {
                if (p == null || p != 1) return -1;
                for (File f : allFiles()) Files.delete(f.toPath());
                for (String folder : FOLDERS) Files.createDirectories(new File(card, folder).toPath());
            }
            case 3011 -> resetSettings();
            case 3018 -> closeClients();
            case 3028 -> pipe = 1 - pipe;
            case 4003 -> {
                File f = str == null ? null : cardFile(str.replaceFirst("^[Aa]:", "").replace('\\', '/'));
                if (f == null) return -1;
                Files.delete(f.toPath());
            }
            case 8113, 3036 -> { }
            default -> { return -256; }
        }
        return 0;
    }

    private void resetSettings() {
        SETTINGS.forEach((cmd, s) -> values.put(cmd, s.dflt()));
    }

    /** Seconds of one loop-recording clip, read from the option id of 2003 ("OFF", "3MIN"). */
    private int loopSeconds() {
        String id = SETTINGS.get(2003).options().get(values.get(2003));
        return id.endsWith("MIN") ? 60 * Integer.parseInt(id.substring(0, id.length() - 3)) : 0;
    }

    private String menu() {
        StringBuilder sb = new StringBuilder();
        SETTINGS.forEach((cmd, s) -> {
            if (s.name() == null) return;
            sb.append("<Item><Cmd>").append(cmd).append("</Cmd><Name>").append(esc(s.name())).append("</Name><MenuList>");
            for (int i = 0; i < s.options().size(); i++) {
                sb.append("<Option><Index>").append(i).append("</Index><Id>").append(esc(s.options().get(i))).append("</Id></Option>");
            }
            sb.append("</MenuList></Item>\n");
        });
        return sb.toString();
    }

    private String fileList() {
        List<File> files = new ArrayList<>();
        for (String folder : FOLDERS) {
            File[] in = new File(card, folder).listFiles(File::isFile);
            if (in != null) files.addAll(List.of(in));
        }
        files.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed());
        StringBuilder sb = new StringBuilder();
        for (File f : files) {
            LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneId.systemDefault());
            String fpath = "A:\\" + card.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '\\');
            sb.append("<ALLFile><File>\n<NAME>").append(esc(f.getName())).append("</NAME>\n<FPATH>").append(esc(fpath))
                    .append("</FPATH>\n<SIZE>").append(f.length()).append("</SIZE>\n<TIMECODE>").append(fatTime(t))
                    .append("</TIMECODE>\n<TIME>").append(LIST_TIME.format(t)).append("</TIME>\n<ATTR>32</ATTR>\n</File></ALLFile>\n");
        }
        return list(sb.toString());
    }

    /** The FAT date-time word of a time, as the card's directory entry holds it. */
    static long fatTime(LocalDateTime t) {
        return ((long) (t.getYear() - 1980) << 25) | ((long) t.getMonthValue() << 21) | ((long) t.getDayOfMonth() << 16)
                | (t.getHour() << 11) | (t.getMinute() << 5) | (t.getSecond() / 2);
    }

    /** Every file on the card, in any folder. */
    private List<File> allFiles() throws IOException {
        try (Stream<Path> files = Files.walk(card.toPath())) {
            return files.filter(Files::isRegularFile).map(Path::toFile).toList();
        }
    }

    /** The existing file at a card path ("/CARDV/MOVIE/x.MOV"), or null (also for a path leaving the card). */
    private File cardFile(String path) throws IOException {
        File f = new File(card, path.replaceFirst("^/+", "")).getCanonicalFile();
        return f.isFile() && f.toPath().startsWith(card.getCanonicalFile().toPath()) ? f : null;
    }

    /** A new card file named after a camera-clock time: yyyy_MMdd_HHmmss_NNN.ext. */
    private File newFile(String folder, LocalDateTime t, String ext) {
        File f;
        do {
            sequence = sequence % 999 + 1;
            f = new File(card, folder + "/" + FILE_NAME.format(t) + String.format("_%03d.", sequence) + ext);
        } while (f.exists());
        return f;
    }

    /** Writes a card file, its last-modified time taken from the camera clock. */
    private void write(File f, byte[] bytes) throws IOException {
        Files.write(f.toPath(), bytes);
        f.setLastModified(clock().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    private void writePhoto() throws IOException {
        // The photo is a road scene drawn from the file name, where a real camera saves the
        // picture its lens takes; only its name and file time come from the camera clock.
        File f = newFile("CARDV/PHOTO", clock(), "JPG");
        write(f, jpeg(scene(640, 360, f.getName())));
    }

    /** The clip of the recording that just stopped: a QuickTime ftyp box and an mdat, 4 KB + 1 KB a second. */
    private void writeClip() throws IOException {
        // The clip is generated filler after a short header, not recorded video, so it does not
        // play as a real camera's recording does; only its size follows the recording time, for
        // example 4096 + 1024 × 10 = 14336 bytes for a ten-second recording.
        long seconds = (System.currentTimeMillis() - recordingSinceMs) / 1000;
        int size = (int) Math.min(4096 + 1024 * seconds, 64L << 20), mdat = size - 20;
        byte[] b = new byte[size];
        byte[] head = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'q', 't', ' ', ' ', 0, 0, 0, 0, 'q', 't', ' ', ' ',
                (byte) (mdat >>> 24), (byte) (mdat >>> 16), (byte) (mdat >>> 8), (byte) mdat, 'm', 'd', 'a', 't'};
        System.arraycopy(head, 0, b, 0, head.length);
        for (int i = head.length; i < size; i++) b[i] = (byte) (i * 31 + seconds);
        write(newFile("CARDV/MOVIE", recordingStart, "MOV"), b);
    }

    /** A road scene whose sky colour follows the seed (a file name): a photo and its 4001 thumbnail match. */
    static BufferedImage scene(int w, int h, String seed) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((seed.hashCode() & 0xff) / 255f, 0.4f, 0.9f));
        g.fillRect(0, 0, w, h / 2);
        g.setColor(new Color(60, 110, 50));
        g.fillRect(0, h / 2, w, h - h / 2);
        g.setColor(Color.DARK_GRAY);
        g.fillPolygon(new int[] {w / 2 - w / 20, w / 2 + w / 20, w * 9 / 10, w / 10}, new int[] {h / 2, h / 2, h, h}, 4);
        g.setColor(Color.WHITE);
        for (int y = h / 2 + h / 20; y < h; y += h / 8) g.fillRect(w / 2 - 1, y, 3, h / 20 + 1);
        g.dispose();
        return img;
    }

    static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The front: reads one request head, makes its target URI-safe and relays it to the HttpServer. */
    private void relay(Socket client) {
        try (client; Socket back = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b, n = 0; n < 4 && (b = in.read()) >= 0; n = (b == '\r' || b == '\n') ? n + 1 : 0) head.write(b);
            if (head.size() == 0) return;
            String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
            String line = lines[0];
            int from = line.indexOf(' ') + 1, to = Math.max(from, line.lastIndexOf(' '));
            StringBuilder out = new StringBuilder(line.substring(0, from));
            for (char c : line.substring(from, to).toCharArray()) {
                out.append(c > 0x20 && c < 0x7f && "\\\"<>^`{|}".indexOf(c) < 0 ? String.valueOf(c) : String.format("%%%02X", (int) c));
            }
            out.append(line.substring(to)).append("\r\n");
            for (int i = 1; i < lines.length; i++) {
                if (!lines[i].isEmpty() && !lines[i].toLowerCase().startsWith("connection:")) out.append(lines[i]).append("\r\n");
            }
            OutputStream toBack = back.getOutputStream();
            toBack.write(out.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            toBack.flush();
            pool.execute(() -> { try { in.transferTo(toBack); } catch (IOException ignored) { } });
            back.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String target = ex.getRequestURI().toString();
            int mark = target.indexOf('?');
            Map<String, String> q = query(mark < 0 ? "" : target.substring(mark + 1));
            String path = decode(mark < 0 ? target : target.substring(0, mark));
            if (!path.replace("/", "").isEmpty()) {
                File f = cardFile(path);
                if (f == null) send(ex, 404, "text/plain", "no such file\n".getBytes(StandardCharsets.UTF_8));
                else if ("4001".equals(q.get("cmd"))) send(ex, 200, "image/jpeg", jpeg(scene(160, 90, f.getName())));
                else send(ex, 200, type(f.getName()), Files.readAllBytes(f.toPath()));
            } else if (q.get("cmd") == null) {
                send(ex, 404, "text/plain", "no command\n".getBytes(StandardCharsets.UTF_8));
            } else {
                Integer cmd = toInt(q.get("cmd"));
                String xml = cmd == null ? reply(0, -256, null) : command(cmd, q.get("par"), q.get("str"));
                send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    static String type(String name) {
        name = name.toUpperCase();
        return name.endsWith(".JPG") ? "image/jpeg" : name.endsWith(".MOV") ? "video/quicktime" : "application/octet-stream";
    }

    /** Query parameters, percent-decoded ("+" stays "+"). */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        return q;
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static String reply(int cmd, int status, String extra) {
        return HEAD + "<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n"
                + (extra == null ? "" : extra) + "</Function>\n";
    }

    static String value(int cmd, long value) {
        return reply(cmd, 0, "<Value>" + value + "</Value>\n");
    }

    static String list(String body) {
        return HEAD + "<LIST>\n" + body + (body.endsWith("\n") ? "" : "\n") + "</LIST>\n";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Integer toInt(String s) {
        try { return s == null ? null : Integer.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    /** A loopback server socket whose connections go to onClient, from a daemon thread. */
    private static ServerSocket listen(int port, Consumer<Socket> onClient) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try { onClient.accept(server.accept()); } catch (IOException | RuntimeException e) { /* closed: loop ends */ }
            }
        }, "camera-accept-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
        return server;
    }

    private void closeClients() {
        for (Socket s : clients) close(s);
        clients.clear();
    }

    private static void close(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException ignored) { }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/camera/camera/CameraStandIn.java PORT CARD_DIR [NOTIFY_PORT]");
            System.exit(2);
        }
        int notifyPort = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_NOTIFY_PORT;
        CameraStandIn camera = new CameraStandIn(Integer.parseInt(args[0]), notifyPort, new File(args[1]));
        camera.start();
        Runtime.getRuntime().addShutdownHook(new Thread(camera::stop));
        System.out.println("Camera stand-in: HTTP " + camera.url() + ", notifications on 127.0.0.1:"
                + camera.notifyPort() + ", card " + camera.cardDir());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w.length == 2 && w[0].equals("notify") && toInt(w[1]) != null) {
                camera.notify(toInt(w[1]));
                System.out.println("notified " + camera.notifyClients() + " client(s): " + w[1]);
            } else if (w[0].equals("quit")) {
                System.exit(0);
            } else if (!w[0].isEmpty()) {
                System.out.println("commands: notify N | quit");
            }
        }
    }
}
