// Stand-in for the PRISM device API, TV update service and portal (backend.example, service.example), which can't be had here.
// received: "<deviceId>/<kind>" -> request bodies in arrival order (screenshots: image replaced by file/bytes; ack: id, status, message).
package com.lorrira.prism.stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PrismBackend {
    record Device(String id, String name, String token) {}
    record Cmd(String device, Map<String, Object> body) {}
    static final class Pairing { String id, secret, code; Instant expires; Device device; }
    static final class Fail extends RuntimeException { final int code; Fail(int c, String m) { super(m); code = c; } }

    static final SecureRandom RANDOM = new SecureRandom();
    static PrismBackend shared;
    final Path contentDir, dataDir;
    public final Set<String> paid = ConcurrentHashMap.newKeySet();
    public final String activationCode = code();
    public Map<String, Object> content;
    public final Map<String, List<Map<String, Object>>> received = new ConcurrentHashMap<>();
    final List<Device> devices = new CopyOnWriteArrayList<>();
    final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
    final List<Cmd> commands = new CopyOnWriteArrayList<>();
    final Set<String> acked = ConcurrentHashMap.newKeySet();
    boolean activated;
    public Path updates;
    HttpsServer server;
    ExecutorService pool;

    public PrismBackend(Path contentDir, Path dataDir) throws IOException {
        this.contentDir = contentDir;
        this.dataDir = dataDir;
        updates = contentDir.resolveSibling("update");
        content = Collections.synchronizedMap(map(parse(Files.readString(contentDir.resolve("content.json")))));
    }

    public static synchronized PrismBackend shared() {
        if (shared == null) try {
            PrismBackend b = new PrismBackend(Path.of("stubs/content"), Path.of("target/backend-data"));
            b.start(443);
            log("backend on 127.0.0.1:443, activation code " + b.activationCode);
            shared = b;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start", e);
        }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        PrismBackend b = new PrismBackend(Path.of("stubs/content"), Path.of(args.length > 0 ? args[0] : "target/backend-data"));
        b.start(443);
        log("backend on https://127.0.0.1:443 (backend.example, service.example), data in " + b.dataDir);
        log("activation code " + b.activationCode);
        log("portal: POST https://service.example/portal/api/claim/ {\"code\",\"name\"}");
        log("portal: POST https://service.example/portal/api/commands/ {\"device_id\"?,\"kind\",\"payload\"?,...}");
    }

    public void start(int port) throws Exception {
        char[] pw = "prism-stub".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(contentDir.resolveSibling("backend.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "prism-backend"); t.setDaemon(true); return t; }));
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        synchronized (PrismBackend.class) { if (shared == this) shared = null; }
    }

    public String claim(String code, String name) {
        Pairing g = pairings.values().stream().filter(p -> p.code.equalsIgnoreCase(code) && p.device == null && Instant.now().isBefore(p.expires))
            .findFirst().orElseThrow(() -> new Fail(404, "unknown code " + code));
        g.device = add(name);
        log("claim " + g.code + " -> " + name);
        return g.device.id;
    }

    public String queue(String deviceId, Map<String, Object> command) throws Exception {
        String id = deviceId != null ? deviceId : devices.isEmpty() ? "" : devices.get(devices.size() - 1).id;
        Device d = devices.stream().filter(v -> v.id.equals(id)).findFirst().orElseThrow(() -> new Fail(404, "unknown device " + id));
        Map<String, Object> c = map(expand(command));
        c.remove("device_id");
        c.put("id", UUID.randomUUID().toString());
        c.put("server_time", Instant.now().toString());
        if (c.get("layout_switch") instanceof Map<?, ?> l && !l.containsKey("revision")) map(l).put("revision", sha(json(l).getBytes(UTF_8)));
        commands.add(new Cmd(d.id, c));
        log("command " + c.get("kind") + " " + c.get("id") + " -> " + d.name);
        return (String) c.get("id");
    }

    void handle(HttpExchange x) {
        try {
            Object r;
            int code = 200;
            try {
                r = route(x);
            } catch (Fail f) {
                code = f.code;
                r = obj("detail", f.getMessage());
                log(code + " " + x.getRequestMethod() + " " + x.getRequestURI() + ": " + f.getMessage());
            } catch (Exception e) {
                code = 500;
                r = obj("detail", String.valueOf(e));
                log("500 " + x.getRequestMethod() + " " + x.getRequestURI() + ": " + e);
            }
            byte[] out = r instanceof Path f ? Files.readAllBytes(f) : json(r).getBytes(UTF_8);
            x.getResponseHeaders().set("Content-Type", r instanceof Path f ? mime(f.toString()) : "application/json");
            x.sendResponseHeaders(code, out.length);
            x.getResponseBody().write(out);
        } catch (IOException e) {
            log("io " + e);
        } finally {
            x.close();
        }
    }

    Object route(HttpExchange x) throws Exception {
        String p = x.getRequestURI().getPath();
        byte[] raw = x.getRequestBody().readAllBytes();
        Map<String, Object> b;
        try {
            b = raw.length == 0 ? new LinkedHashMap<>() : map(parse(new String(raw, UTF_8)));
        } catch (RuntimeException e) {
            throw new Fail(400, "bad JSON body");
        }
        if (p.equals("/portal/api/claim/")) return obj("device_id", claim(str(b.get("code")), str(b.get("name"))));
        if (p.equals("/portal/api/commands/")) return obj("id", queue((String) b.get("device_id"), b));
        String r = p.startsWith("/api/v1/device/") ? p.substring(15) : p;
        switch (r) {
            case "tv-pairing/start/" -> {
                Pairing g = new Pairing();
                g.id = UUID.randomUUID().toString();
                g.secret = random(16);
                g.code = code();
                g.expires = Instant.now().plusSeconds(600).truncatedTo(ChronoUnit.SECONDS);
                pairings.put(g.id, g);
                log("pairing start " + g.code);
                return obj("id", g.id, "secret", g.secret, "code", g.code, "expires_at", g.expires.toString());
            }
            case "tv-pairing/claim/" -> {
                Pairing g = pairings.get(str(b.get("id")));
                if (g == null || !g.secret.equals(b.get("secret"))) throw new Fail(404, "unknown pairing");
                Device d = g.device;
                if (d == null && Instant.now().isAfter(g.expires)) {
                    pairings.remove(g.id);
                    throw new Fail(410, "pairing " + g.code + " expired");
                }
                log("pairing claim " + g.code + " " + (d == null ? "pending" : "-> " + d.name));
                if (d == null) return obj("status", "pending");
                pairings.remove(g.id);
                return obj("status", "claimed", "device_id", d.id, "device_name", d.name, "device_token", d.token);
            }
            case "activate/" -> {
                synchronized (this) {
                    if (activated || !activationCode.equals(b.get("activation_code"))) throw new Fail(404, "unknown activation code");
                    activated = true;
                }
                Device d = add(str(b.get("hardware_serial")));
                log("activate " + activationCode + " -> " + d.name);
                return obj("device_id", d.id, "device_name", d.name, "device_token", d.token);
            }
            default -> {}
        }
        Device d = auth(x);
        String n = d.name;
        if (r.startsWith("tv-updates/")) {
            Path apk;
            try (var l = Files.list(updates)) {
                apk = l.filter(f -> f.getFileName().toString().matches("prism-tv-\\d+-\\d+\\.\\d+\\.\\d+\\.apk")).findFirst().orElseThrow(() -> new Fail(404, "no update"));
            }
            String[] v = apk.getFileName().toString().split("-|\\.apk");
            log("tv-updates " + n + " " + r.substring(11) + " " + apk.getFileName());
            if (r.equals("tv-updates/" + v[2] + "/apk/")) return apk;
            if (!r.equals("tv-updates/latest/")) throw new Fail(404, "unknown path " + p);
            return obj("versionCode", Integer.parseInt(v[2]), "versionName", v[3], "sizeBytes", Files.size(apk), "sha256", sha(Files.readAllBytes(apk)));
        }
        switch (r) {
            case "tv-pairing/unlink/" -> {
                devices.remove(d);
                paid.remove(d.id);
                log("unlink " + n);
                return obj("status", "unlinked");
            }
            case "heartbeat/" -> {
                keep(d, "heartbeat", b, str(at(b, "metrics", "display", "framebuffer")));
                return obj("status", "ok");
            }
            case "manifest/" -> {
                if (!paid.contains(d.id)) throw new Fail(402, n + " is not paid");
                Map<String, Object> m = manifest(d.id);
                log("manifest " + n + " " + m.get("revision"));
                return m;
            }
            case "booking-playback/" -> {
                Object a = content.getOrDefault("allowed_campaigns", List.of());
                log("booking-playback " + n + " " + json(a));
                return obj("allowed_campaigns", a);
            }
            case "proof-of-play/", "priority-events/" -> {
                int c = b.get("events") instanceof List<?> l ? l.size() : 0;
                keep(d, r.substring(0, r.length() - 1), b, c + " events");
                return obj("accepted", c);
            }
            case "playback-state/", "regie-state/" -> {
                String s = json(b);
                keep(d, r.substring(0, r.length() - 1), b, s.length() > 160 ? s.substring(0, 160) + "…" : s);
                return obj("status", "ok");
            }
            case "screenshots/" -> {
                byte[] img = Base64.getMimeDecoder().decode(str(b.remove("image_base64")));
                Path f = dataDir.resolve(d.id).resolve("screenshot-" + (received.getOrDefault(d.id + "/screenshots", List.of()).size() + 1) + ".jpg");
                Files.createDirectories(f.getParent());
                Files.write(f, img);
                b.put("file", f.toString());
                b.put("bytes", img.length);
                keep(d, "screenshots", b, b.get("reason") + " " + img.length + " bytes -> " + f);
                return obj("status", "ok");
            }
            case "commands/next/" -> {
                Map<String, Object> c = commands.stream().filter(k -> k.device.equals(d.id) && !acked.contains(k.body.get("id"))).map(Cmd::body).findFirst().orElse(null);
                log("commands/next " + n + " " + (c == null ? "none" : c.get("kind") + " " + c.get("id")));
                return obj("command", c);
            }
            default -> {}
        }
        String[] s = r.split("/");
        if (s.length == 3 && s[0].equals("commands") && s[2].equals("ack")) {
            if (commands.stream().noneMatch(c -> c.device.equals(d.id) && s[1].equals(c.body.get("id")))) throw new Fail(404, "unknown command " + s[1]);
            acked.add(s[1]);
            String m = str(b.get("message"));
            keep(d, "ack", obj("id", s[1], "status", b.get("status"), "message", m), s[1] + " " + b.get("status") + (m.isEmpty() ? "" : ": " + m));
            return obj("status", "ok");
        }
        if (s.length == 2 && s[0].matches("media|regie-intro|regie-outro")) {
            Object id = s[0].equals("media") ? s[1] : commands.stream()
                .filter(c -> c.device.equals(d.id) && "regie_live_start".equals(c.body.get("kind")) && s[1].equals(at(c.body, "payload", "session_id")))
                .map(c -> at(c.body, s[0].substring(6), "asset_id")).filter(Objects::nonNull).findFirst().orElse(null);
            Path f = asset(str(id));
            log(s[0] + " " + n + " " + s[1] + " " + f.getFileName() + " " + Files.size(f) + " bytes");
            return f;
        }
        throw new Fail(404, "unknown path " + p);
    }

    Map<String, Object> manifest(String deviceId) throws Exception {
        Map<String, Object> t;
        synchronized (content) { t = map(expand(content)); }
        t.remove("allowed_campaigns");
        Map<String, Object> m = obj("revision", sha(json(t).getBytes(UTF_8)), "device_id", deviceId,
            "configuration_revision", sha((json(t.get("device_control")) + json(t.get("profile"))).getBytes(UTF_8)));
        t.forEach(m::putIfAbsent);
        return m;
    }

    Object expand(Object o) throws Exception {
        if (o instanceof Map<?, ?> m) {
            Map<String, Object> r = new LinkedHashMap<>();
            for (var e : m.entrySet()) if (!"file".equals(e.getKey())) r.put(str(e.getKey()), expand(e.getValue()));
            if (m.get("file") instanceof String f) {
                Path p = contentDir.resolve(f);
                byte[] h = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(p));
                r.put("asset_id", UUID.nameUUIDFromBytes(h).toString());
                r.put("sha256", HexFormat.of().formatHex(h));
                r.put("bytes", Files.size(p));
                r.put("mime_type", mime(f));
            }
            return r;
        }
        if (o instanceof List<?> l) {
            List<Object> r = new ArrayList<>();
            for (Object v : l) r.add(expand(v));
            return r;
        }
        if (o instanceof String s && s.matches("(today|tomorrow) \\d\\d:\\d\\d"))
            return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(LocalDate.now().plusDays(s.startsWith("tomorrow") ? 1 : 0)
                .atTime(LocalTime.parse(s.substring(s.length() - 5))).atZone(ZoneId.systemDefault()).toOffsetDateTime());
        return o;
    }

    Path asset(String id) throws Exception {
        try (var l = Files.list(contentDir)) {
            for (Path p : (Iterable<Path>) l::iterator)
                if (Files.isRegularFile(p) && UUID.nameUUIDFromBytes(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(p))).toString().equals(id)) return p;
        }
        throw new Fail(404, "unknown asset " + id);
    }

    synchronized void keep(Device d, String kind, Map<String, Object> e, String fact) throws IOException {
        received.computeIfAbsent(d.id + "/" + kind, k -> new CopyOnWriteArrayList<>()).add(e);
        Path f = dataDir.resolve(d.id).resolve(kind + ".jsonl");
        Files.createDirectories(f.getParent());
        Files.writeString(f, json(e) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        log(kind + " " + d.name + " " + fact);
    }

    Device auth(HttpExchange x) {
        String h = str(x.getRequestHeaders().getFirst("Authorization"));
        return devices.stream().filter(d -> h.equals("Device " + d.token)).findFirst().orElseThrow(() -> new Fail(401, "unknown token"));
    }

    Device add(String name) {
        Device d = new Device(UUID.randomUUID().toString(), name, random(24));
        devices.add(d);
        return d;
    }

    static void log(String s) { System.out.println(s); }
    static String str(Object o) { return o == null ? "" : o.toString(); }
    static String random(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return HexFormat.of().formatHex(b); }
    static String code() { String h = random(4).toUpperCase(); return h.substring(0, 4) + "-" + h.substring(4); }
    static String sha(byte[] b) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b)); }

    static String mime(String f) {
        String e = f.substring(f.lastIndexOf('.') + 1).toLowerCase();
        return switch (e) {
            case "png", "gif", "webp" -> "image/" + e;
            case "jpg", "jpeg" -> "image/jpeg";
            case "mp4", "webm" -> "video/" + e;
            default -> "application/octet-stream";
        };
    }

    static Object at(Object o, String... keys) {
        for (String k : keys) o = o instanceof Map<?, ?> m ? m.get(k) : null;
        return o;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        throw new IllegalArgumentException("not a JSON object");
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    public static String json(Object o) {
        if (o == null || o instanceof Double d && !Double.isFinite(d)) return "null";
        if (o instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
        StringJoiner j;
        if (o instanceof Map<?, ?> m) {
            j = new StringJoiner(",", "{", "}");
            for (var e : m.entrySet()) j.add(json(str(e.getKey())) + ":" + json(e.getValue()));
        } else if (o instanceof Collection<?> l) {
            j = new StringJoiner(",", "[", "]");
            for (Object v : l) j.add(json(v));
        } else return String.valueOf(o);
        return j.toString();
    }

    public static Object parse(String s) {
        Parser p = new Parser(s);
        Object v = p.value();
        if (p.peek() != 0) throw new IllegalArgumentException("trailing JSON");
        return v;
    }

    static final class Parser {
        final String s;
        int i;
        Parser(String s) { this.s = s; }

        char peek() {
            while (i < s.length() && s.charAt(i) <= ' ') i++;
            return i < s.length() ? s.charAt(i) : 0;
        }

        boolean more(char close) {
            char c = peek();
            i++;
            if (c == ',' || c == close) return c == ',';
            throw new IllegalArgumentException("JSON at " + i);
        }

        Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek() == '}') { i++; return m; }
                do {
                    if (peek() != '"') throw new IllegalArgumentException("JSON key at " + i);
                    String k = (String) value();
                    if (peek() != ':') throw new IllegalArgumentException("JSON : at " + i);
                    i++;
                    m.put(k, value());
                } while (more('}'));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() == ']') { i++; return l; }
                do l.add(value()); while (more(']'));
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                for (char ch; (ch = s.charAt(i++)) != '"'; b.append(ch))
                    if (ch == '\\') ch = switch (s.charAt(i++)) {
                        case 'b' -> '\b';
                        case 'f' -> '\f';
                        case 'n' -> '\n';
                        case 'r' -> '\r';
                        case 't' -> '\t';
                        case 'u' -> { i += 4; yield (char) Integer.parseInt(s.substring(i - 4, i), 16); }
                        default -> s.charAt(i - 1);
                    };
                return b.toString();
            }
            for (String w : new String[] {"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
            int st = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.matches("-?\\d{1,18}")) return Long.parseLong(n);
            return Double.parseDouble(n);
        }
    }
}
