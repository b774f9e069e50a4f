// Stand-in for the app's middleware server, which can't be had here (see README / notes: stubs/run.sh starts it).
// Serves, from seed data in stubs/data.json and state kept in memory and under target/stubs-data/:
//   provisioning (access code region look-up, validate, authorize, deauthorize), application version check,
//   device storage, media content types / privileges / upload store, patient banner, error reports, and the
//   tenant's home page (a stand-in for the tenant's web application, which the app's home screen shows).
// The sign-in service pages, sessions and PINs are in SignOn.java. Usage: java StubServer [port] [data file]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers the app's HTTP API on a loopback port: a relay on the public port rewrites each request
 * head and passes its bytes to a JDK HttpServer on a free port, where every request becomes a Req
 * and is routed under the class lock. Routing first refuses apps below the minimum version with
 * 412, then tries SignOn's routes, then the provisioning, device storage, media, banner, report
 * and home handlers. Each handler returns a Res that is sent with Connection: close. All state
 * sits in static collections that reset() clears, reloading the seed data, at start and on POST
 * /stubs/reset; media and reports go to numbered entries under target/stubs-data. Validate issues
 * device identifiers, and authorize records provisions and writes the device's storage as JSON
 * strings. Deauthorize removes provisions and marks an identifier revoked once no provision of
 * that kind is left, after which SignOn.guard answers 419.
 */
public final class StubServer {
    static final Path DATA_DIR = Path.of("target", "stubs-data");
    static final String DEVICE_MAP_KEY = "DEVICE_STORAGE";
    static final SecureRandom RANDOM = new SecureRandom();
    static int port = 18080;
    static Path dataFile = Path.of("stubs", "data.json");
    static Map<String, Object> data;

    // Provisioning state: codes claimed once, device identifiers handed out by validate (id -> tenant),
    // identifiers whose last provision was removed, provisions, and each device's storage map.
    static final Set<String> claimedCodes = new HashSet<>();
    static final Map<String, String> issuedIds = new HashMap<>();
    static final Set<String> revokedIds = new HashSet<>();
    static final List<Map<String, Object>> provisions = new ArrayList<>();
    static final Map<String, Map<String, Object>> devices = new HashMap<>();
    static final Set<String> usedTransactions = new HashSet<>();

    public static void main(String[] args) throws Exception {
        if (args.length > 0) port = Integer.parseInt(args[0]);
        if (args.length > 1) dataFile = Path.of(args[1]);
        reset();
        ServerSocket front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()); // first: fails fast if taken
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        server.createContext("/", StubServer::exchange);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        ExecutorService pool = Executors.newCachedThreadPool();
        pool.execute(() -> {
            while (true) {
                try {
                    Socket client = front.accept();
                    pool.execute(() -> relay(client, server.getAddress().getPort(), pool));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // Written once the port is ours: run.sh stops and restarts the server named here.
        Files.writeString(Path.of("target", "stubs.pid"), String.valueOf(ProcessHandle.current().pid()));
        System.out.println("stub middleware listening on 127.0.0.1:" + port + " with " + dataFile);
    }

    /**
     * Front door on the public port. The app joins paths to a base URL ending in '/', giving targets such as
     * "//contentTypes?actionFilter=ADD" that the JDK server reads as an authority and answers 404 to. The relay
     * collapses leading slashes of the target, asks for one request per connection and passes the bytes through.
     */
    static void relay(Socket client, int backend, ExecutorService pool) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), backend)) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            StringBuilder head = new StringBuilder();
            int b;
            while (head.indexOf("\r\n\r\n", Math.max(0, head.length() - 4)) < 0 && (b = in.read()) >= 0) head.append((char) b);
            String[] lines = head.toString().split("\r\n");
            if (lines.length == 0 || lines[0].isEmpty()) return;
            StringBuilder out = new StringBuilder(lines[0].replaceFirst("^(\\S+ )/{2,}", "$1/")).append("\r\n");
            for (int i = 1; i < lines.length; i++) {
                if (!lines[i].regionMatches(true, 0, "Connection:", 0, 11)) out.append(lines[i]).append("\r\n");
            }
            server.getOutputStream().write(out.append("Connection: close\r\n\r\n").toString().getBytes(ISO_8859_1));
            pool.execute(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                } catch (IOException e) {
                    // the client or the server closed the connection
                }
            });
            server.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException e) {
            // the client or the server closed the connection
        }
    }

    static synchronized void reset() throws IOException {
        data = Json.obj(Files.readString(dataFile));
        claimedCodes.clear();
        issuedIds.clear();
        revokedIds.clear();
        provisions.clear();
        devices.clear();
        usedTransactions.clear();
        SignOn.reset();
    }

    static void exchange(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req req = new Req(ex);
            synchronized (StubServer.class) {
                res = route(req);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            res = Res.json(400, m("error", "BAD_REQUEST", "message", String.valueOf(e.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.json(500, m("error", "SERVER_ERROR"));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + res.status);
        for (String[] h : res.headers) ex.getResponseHeaders().add(h[0], h[1]);
        ex.getResponseHeaders().set("Connection", "close"); // one request per connection (see relay)
        if (res.body.length > 0) ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    static Res route(Req q) throws IOException {
        String p = q.path;
        List<String> s = q.seg;
        String appVersion = q.header("Ixravio-App-Version");
        // An app below the minimum supported version is refused by the API, except the version check and reports.
        if (appVersion != null && !p.startsWith("/application/") && !p.equals("/api/v2/reports") && !SignOn.isPage(p)
                && compareVersions(appVersion, str(map(data, "versions"), "minimum")) < 0) {
            return Res.json(412, m("error", "VERSION_EXPIRED"));
        }
        Res r = SignOn.route(q);
        if (r != null) return r;
        if (p.startsWith("/api/v2/access/region/") && s.size() == 5) return q.is("GET") ? region(s.get(4)) : Res.method();
        if (p.equals("/api/v2/access/validate")) return q.is("POST") ? validate(q) : Res.method();
        if (p.equals("/api/v2/access/authorize")) return q.is("POST") ? authorize(q) : Res.method();
        if (p.equals("/api/v2/access/deauthorize")) return q.is("DELETE") ? deauthorize(q) : Res.method();
        if (p.startsWith("/application/versions/") && s.size() == 3) return q.is("GET") ? version(q, s.get(2)) : Res.method();
        if (p.equals("/update") || p.equals("/application/update")) return Res.html(200, "<h1>Update</h1><p>The latest version is "
                + esc(str(map(data, "versions"), "latest")) + ".</p>");
        if (p.equals("/devices")) return q.is("GET") ? deviceGet(q) : Res.method();
        if (s.size() == 4 && s.get(0).equals("devices") && s.get(2).equals("items")) return q.is("PUT") ? devicePut(q) : Res.method();
        if (s.size() == 2 && s.get(0).equals("content_types")) return q.is("GET") ? privilege(q, s.get(1)) : Res.method();
        if (p.equals("/contentTypes")) return q.is("GET") ? contentTypes(q) : Res.method();
        if (s.size() == 2 && s.get(1).equals("store")) return q.is("POST") ? store(q, s.get(0)) : Res.method();
        if (s.size() == 3 && s.get(0).equals("patients") && s.get(2).equals("banner.html")) return q.is("GET") ? banner(q, s.get(1)) : Res.method();
        if (p.equals("/api/v2/reports")) return q.is("POST") ? report(q) : Res.method();
        if (p.equals("/")) return q.is("GET") ? home(q) : Res.method();
        if (p.equals("/stubs/reset")) {
            if (!q.is("POST")) return Res.method();
            reset();
            return new Res(204);
        }
        return Res.json(404, m("error", "NOT_FOUND", "path", p));
    }

    // ---- provisioning ----

    /** A credential error as the app reads it: 207 with a numeric error code (see translateErrorCode). */
    static Res credentialError(String code) {
        return Res.json(207, m("errorCode", code));
    }

    static Map<String, Object> accessCode(String code) {
        for (Map<String, Object> c : maps(data, "accessCodes")) if (str(c, "code").equalsIgnoreCase(code)) return c;
        return null;
    }

    /** The error code for an unusable access code, or null when it may be used. */
    static String accessCodeError(Map<String, Object> c) {
        if (c == null) return "101";
        if (bool(c, "revoked")) return "104";
        if (str(c, "expires") != null && LocalDate.parse(str(c, "expires")).isBefore(LocalDate.now())) return "103";
        if ("single".equals(str(c, "use")) && claimedCodes.contains(str(c, "code"))) return "102";
        return null;
    }

    static Res region(String code) {
        Map<String, Object> c = accessCode(code);
        List<Object> regions = new ArrayList<>();
        if (c != null) regions.add(m("id", str(tenant(str(c, "tenantId")), "regionId")));
        return Res.json(200, regions);
    }

    static Res validate(Req q) {
        Map<String, Object> body = q.json();
        String code = str(body, "access_code");
        if (code == null || code.isBlank()) return credentialError("1");
        Map<String, Object> c = accessCode(code);
        String error = accessCodeError(c);
        if (error != null) return credentialError(error);
        Map<String, Object> t = tenant(str(c, "tenantId"));
        // A device that already holds a live identifier of this server keeps it; otherwise a new one is issued.
        String id = q.header("IXRAVIO-DEVICE-ID");
        if (id == null || !issuedIds.containsKey(id) || revokedIds.contains(id)) id = "dev-" + token(8);
        issuedIds.put(id, str(t, "tenantId"));
        return Res.json(200, m("accessCode", str(c, "code"), "id", id, "idsp", str(t, "adminIdsp"),
                "idspDescription", str(t, "idspDescription"), "tenantId", str(t, "tenantId"),
                "tenantDisplay", str(t, "tenantDisplay"), "tenantDomain", str(t, "tenantDomain"),
                "tenantLocation", str(t, "tenantLocation"), "tenantColor", str(t, "tenantColor"),
                "regionId", str(t, "regionId"), "prod", bool(t, "prod")));
    }

    static Res authorize(Req q) {
        Map<String, Object> body = q.json();
        String code = str(body, "access_code"), kados = str(body, "kados_device_id");
        String id = str(body, "provisionDeviceIdentifier"), tenantId = str(body, "tenantId");
        if (code == null || kados == null || id == null || tenantId == null) return credentialError("1");
        Map<String, Object> c = accessCode(code);
        String error = accessCodeError(c);
        if (error != null) return credentialError(error);
        if (!issuedIds.containsKey(id)) return credentialError("201");
        if (!tenantId.equals(str(c, "tenantId")) || !tenantId.equals(issuedIds.get(id))) return credentialError("3");
        boolean shared = bool(c, "shared");
        SignOn.Session session = SignOn.liveSession(q);
        if (!shared && session == null) return credentialError("2");
        if (str(c, "user") != null && session != null && !str(c, "user").equals(session.username)) {
            return Res.json(422, m("errorCode", "105"));
        }
        if ("single".equals(str(c, "use"))) claimedCodes.add(str(c, "code"));
        Map<String, Object> t = tenant(tenantId);
        boolean prod = body.get("prod") instanceof Boolean ? (Boolean) body.get("prod") : bool(t, "prod");
        String region = str(body, "regionId") != null ? str(body, "regionId") : str(t, "regionId");
        String adminIdsp = str(body, "idsp") != null ? str(body, "idsp") : str(t, "adminIdsp");
        revokedIds.remove(id);
        provisions.removeIf(p -> kados.equals(p.get("kados")) && tenantId.equals(p.get("tenantId")));
        provisions.add(m("kados", kados, "id", id, "tenantId", tenantId, "idsp", str(t, "idsp"), "adminIdsp", adminIdsp,
                "regionId", region, "prod", prod));

        // The device's storage gets the provisioned tenant and its identifier, as the app reads them back.
        Map<String, Object> user = new LinkedHashMap<>();
        if (!shared) {
            Map<String, Object> u = user(session.username);
            user = m("globalId", str(u, "globalId"), "username", str(u, "username"), "firstName", str(u, "firstName"),
                    "lastName", str(u, "lastName"), "fullName", str(u, "lastName") + ", " + str(u, "firstName"));
        }
        Map<String, Object> entry = m("tenantId", tenantId,
                "tenantDisplay", str(body, "tenantDisplay") != null ? str(body, "tenantDisplay") : str(t, "tenantDisplay"),
                "tenantLocation", str(t, "tenantLocation"),
                "tenantDomain", str(body, "tenantDomain") != null ? str(body, "tenantDomain") : str(t, "tenantDomain"),
                "regionId", region, "prod", prod, "idsp", str(t, "idsp"), "idspDescription", str(t, "idspDescription"),
                "adminIdsp", adminIdsp, "tenantColor", body.get("tenantColor") instanceof Number ? body.get("tenantColor")
                        : (Object) colour(str(t, "tenantColor")), "user", user);
        Map<String, Object> dev = devices.computeIfAbsent(kados, k -> new LinkedHashMap<>());
        List<Object> tenants = storedTenants(dev);
        tenants.removeIf(o -> o instanceof Map && tenantId.equals(((Map<?, ?>) o).get("tenantId"))
                && str(t, "idsp").equals(((Map<?, ?>) o).get("idsp")));
        tenants.add(entry);
        dev.put("PROVISIONED_TENANT_STORE_KEY", Json.write(tenants));
        Map<String, Object> ids = storedIds(dev);
        ids.put((prod ? "PROD_" : "NON_PROD_") + region, id);
        dev.put("DEVICE_IDENTIFIERS", Json.write(ids));
        return Res.json(200, m("username", shared ? "" : session.username, "idsp", str(t, "idsp"),
                "idspDisplay", str(t, "idspDescription")));
    }

    static Res deauthorize(Req q) {
        String idsp = q.q.get("idsp"), kados = q.q.get("kados_device_id"), tenantKey = q.header("Ixravio-Tenant-Key");
        if (idsp == null || kados == null) return credentialError("1");
        List<Map<String, Object>> gone = new ArrayList<>();
        for (Map<String, Object> p : provisions) {
            if (kados.equals(p.get("kados")) && (idsp.equals(p.get("idsp")) || idsp.equals(p.get("adminIdsp")))
                    && (tenantKey == null || tenantKey.equals(p.get("tenantId")))) gone.add(p);
        }
        if (gone.isEmpty()) return credentialError("301");
        provisions.removeAll(gone);
        Map<String, Object> dev = devices.computeIfAbsent(kados, k -> new LinkedHashMap<>());
        List<Object> tenants = storedTenants(dev);
        Map<String, Object> ids = storedIds(dev);
        for (Map<String, Object> g : gone) {
            tenants.removeIf(o -> o instanceof Map && g.get("tenantId").equals(((Map<?, ?>) o).get("tenantId"))
                    && (idsp.equals(((Map<?, ?>) o).get("idsp")) || idsp.equals(((Map<?, ?>) o).get("adminIdsp"))));
            boolean regionLeft = provisions.stream().anyMatch(p -> kados.equals(p.get("kados"))
                    && g.get("regionId").equals(p.get("regionId")) && g.get("prod").equals(p.get("prod")));
            if (!regionLeft) {
                ids.remove((Boolean.TRUE.equals(g.get("prod")) ? "PROD_" : "NON_PROD_") + g.get("regionId"));
                if (provisions.stream().noneMatch(p -> g.get("id").equals(p.get("id")))) revokedIds.add((String) g.get("id"));
            }
        }
        dev.put("PROVISIONED_TENANT_STORE_KEY", Json.write(tenants));
        dev.put("DEVICE_IDENTIFIERS", Json.write(ids));
        return new Res(204);
    }

    /** "#RRGGBB" or "#AARRGGBB" as the signed colour int Android's Color.parseColor gives. */
    static long colour(String hex) {
        long v = Long.parseLong(hex.substring(1), 16);
        return (int) (hex.length() == 7 ? v | 0xFF000000L : v);
    }

    @SuppressWarnings("unchecked")
    static List<Object> storedTenants(Map<String, Object> dev) {
        Object v = dev.get("PROVISIONED_TENANT_STORE_KEY");
        return v == null ? new ArrayList<>() : new ArrayList<>((List<Object>) Json.parse((String) v));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> storedIds(Map<String, Object> dev) {
        Object v = dev.get("DEVICE_IDENTIFIERS");
        return v == null ? new LinkedHashMap<>() : (Map<String, Object>) Json.parse((String) v);
    }

    // ---- versions and device storage ----

    static Res version(Req q, String asked) {
        Map<String, Object> v = map(data, "versions");
        boolean expired = compareVersions(asked, str(v, "minimum")) < 0;
        String update = str(v, "updateUrl").startsWith("http") ? str(v, "updateUrl") : q.base + str(v, "updateUrl");
        return Res.json(200, m("latestVersion", compareVersions(asked, str(v, "latest")) >= 0,
                "daysTillExpired", expired ? 0 : num(v, "graceDays"), "updateUrl", update));
    }

    /** Compares dotted versions by their numeric parts ("1.10.0" > "1.9"); text after the digits is ignored. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(lead(x, i), lead(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int lead(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("^(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    static Res deviceGet(Req q) {
        Map<String, Object> dev = devices.get(q.q.get("kados_device_id"));
        return dev == null || dev.isEmpty() ? Res.json(404, m("error", "NO_DEVICE_STORAGE")) : Res.json(200, dev);
    }

    static Res devicePut(Req q) {
        Res denied = SignOn.guard(q, false);
        if (denied != null) return denied;
        if (!DEVICE_MAP_KEY.equals(q.seg.get(3))) return Res.json(404, m("error", "UNKNOWN_ITEM"));
        Map<String, Object> stored = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : q.json().entrySet()) {
            stored.put(e.getKey(), e.getValue() instanceof String ? e.getValue() : Json.write(e.getValue()));
        }
        devices.put(q.seg.get(1), stored);
        return new Res(204);
    }

    // ---- media ----

    static Map<String, Object> contentType(String key) {
        for (Map<String, Object> c : maps(data, "contentTypes")) if (str(c, "key").equals(key)) return c;
        return null;
    }

    static List<Object> privileges(SignOn.Session s) {
        List<Object> l = list(user(s.username), "mediaPrivileges");
        return l == null ? List.of() : l;
    }

    static Res privilege(Req q, String key) {
        Res denied = SignOn.guard(q, true);
        if (denied != null) return denied;
        Map<String, Object> c = contentType(key);
        if (c == null) return Res.json(404, m("error", "UNKNOWN_CONTENT_TYPE"));
        return Res.json(200, m("key", key, "display", str(c, "display"), "addPrivilege", privileges(SignOn.current).contains(key)));
    }

    static Res contentTypes(Req q) {
        Res denied = SignOn.guard(q, true);
        if (denied != null) return denied;
        boolean add = "ADD".equalsIgnoreCase(q.q.get("actionFilter"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : maps(data, "contentTypes")) {
            if (!add || privileges(SignOn.current).contains(str(c, "key"))) out.add(m("key", str(c, "key"), "display", str(c, "display")));
        }
        return Res.json(200, m("contentType", out));
    }

    static Res store(Req q, String key) throws IOException {
        Res denied = SignOn.guard(q, true);
        if (denied != null) return denied;
        SignOn.Session s = SignOn.current;
        if (contentType(key) == null) return Res.json(404, m("error", "UNKNOWN_CONTENT_TYPE"));
        if (!privileges(s).contains(key)) return Res.json(403, m("error", "NO_ADD_PRIVILEGE"));
        String transaction = q.header("Ixravio-Correlation-ID");
        if (transaction != null && usedTransactions.contains(transaction)) return Res.json(409, m("error", "TRANSACTION_ALREADY_USED"));
        Map<String, byte[]> parts = multipart(q);
        byte[] image = parts.get("media_content"), attributes = parts.get("media_attributes");
        if (image == null || attributes == null) return Res.json(400, m("error", "MISSING_PART"));
        if (image.length < 3 || (image[0] & 0xFF) != 0xFF || (image[1] & 0xFF) != 0xD8) return Res.json(400, m("error", "NOT_A_JPEG"));
        Map<String, Object> meta = new LinkedHashMap<>(Json.obj(new String(attributes, UTF_8)));
        String personId = str(meta, "personId");
        if (patient(personId) == null) return Res.json(404, m("error", "PATIENT_NOT_FOUND"));
        Path dir = DATA_DIR.resolve("media");
        String id = String.valueOf(next(dir));
        Files.createDirectories(dir.resolve(id));
        Files.write(dir.resolve(id).resolve("image.jpg"), image);
        meta.putAll(m("id", id, "contentType", key, "size", (long) image.length, "transactionId", transaction,
                "username", s.username, "tenantId", s.tenantId, "received", java.time.Instant.now().toString()));
        Files.writeString(dir.resolve(id).resolve("meta.json"), Json.write(meta));
        if (transaction != null) usedTransactions.add(transaction);
        return Res.json(200, m("id", id, "contentType", key, "personId", personId, "encounterId", meta.get("encounterId"),
                "name", meta.get("name")));
    }

    /** The parts of a multipart/form-data body, by part name. */
    static Map<String, byte[]> multipart(Req q) {
        String type = String.valueOf(q.header("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) throw new IllegalArgumentException("not multipart");
        String boundary = "--" + type.substring(b + 9).replaceAll(";.*$", "").replace("\"", "").trim();
        String body = new String(q.body, ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, head));
            if (!name.find()) continue;
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(name.group(1), content.getBytes(ISO_8859_1));
        }
        return parts;
    }

    static Map<String, Object> patient(String personId) {
        for (Map<String, Object> p : maps(data, "patients")) if (str(p, "personId").equals(personId)) return p;
        return null;
    }

    static Res banner(Req q, String personId) {
        Res denied = SignOn.guard(q, true);
        if (denied != null) return denied;
        Map<String, Object> p = patient(personId);
        if (p == null) return Res.html(404, "<p>Patient not found</p>");
        String encounter = q.q.get("encounter_id");
        if (encounter != null && !list(p, "encounters").contains(encounter)) return Res.html(404, "<p>Encounter not found</p>");
        LocalDate born = LocalDate.parse(str(p, "birthDate"));
        return Res.html(200, "<div class=\"banner\"><b id=\"name\">" + esc(str(p, "name")) + "</b> <span id=\"sex\">"
                + esc(str(p, "sex")) + "</span> <span id=\"dob\">DOB: " + born + "</span> <span id=\"age\">"
                + Period.between(born, LocalDate.now()).getYears() + " years</span> <span id=\"mrn\">" + esc(str(p, "mrn"))
                + "</span>" + (encounter == null ? "" : " <span id=\"encounter\">Encounter " + esc(encounter) + "</span>")
                + ("true".equals(q.q.get("hide_disclosure_indicator")) ? "" : " <span id=\"disclosure\">&#9660;</span>")
                + "</div>");
    }

    // ---- the tenant's web application (stand-in) ----

    /**
     * The page the app's home screen loads from its base address: the signed-in user and tenant, the patients, and
     * buttons whose script sends the page messages the app accepts through the "Android" bridge of its web view.
     * The app's answers arrive at window.ionClient.messaging.sendMessage and are listed under "replies".
     */
    static Res home(Req q) {
        Res denied = SignOn.guard(q, true);
        if (denied != null) return denied;
        SignOn.Session s = SignOn.current;
        Map<String, Object> u = user(s.username);
        StringBuilder page = new StringBuilder("<script>function send(type, metaData) {"
                + " Android.sendMessage(JSON.stringify({messageType: type, messageId: String(Date.now()), metaData: metaData || {}})); }"
                + " window.ionClient = {messaging: {sendMessage: function (m) { var li = document.createElement('li');"
                + " li.textContent = JSON.stringify(m); document.getElementById('replies').appendChild(li); }}};</script>"
                + "<h1 id=\"tenant\">" + esc(str(tenant(s.tenantId), "tenantDisplay")) + "</h1><p id=\"user\">"
                + (u == null ? "Shared device" : esc(str(u, "lastName") + ", " + str(u, "firstName"))) + "</p>"
                + "<button onclick=\"send('OrionPhotoCapture.CheckReady', {captureType: 1})\">Camera ready?</button>");
        for (Map<String, Object> p : maps(data, "patients")) {
            List<Object> encounters = list(p, "encounters");
            String ids = "patientId: '" + esc(str(p, "personId")) + "', encounterId: '"
                    + (encounters.isEmpty() ? "" : esc((String) encounters.get(0))) + "'";
            page.append("<div class=\"patient\"><b>").append(esc(str(p, "name"))).append("</b> ").append(esc(str(p, "mrn")))
                    .append(" <button onclick=\"send('OrionPhotoCapture.LaunchCamera', {").append(ids)
                    .append(", captureType: 0})\">Patient photo</button> <button onclick=\"send('OrionPhotoCapture.LaunchCamera', {")
                    .append(ids).append(", captureType: 1, showDetails: true})\">Clinical photo</button></div>");
        }
        page.append("<p><button onclick=\"send('CapabilityDiscovery')\">Capabilities</button>"
                + " <button onclick=\"send('AuthenticationShowSecuritySettings')\">Security settings</button>"
                + " <button onclick=\"send('AuthenticationLock')\">Lock</button>"
                + " <button onclick=\"send('AuthenticationLogout')\">Log out</button></p><ul id=\"replies\"></ul>");
        return Res.html(200, page.toString());
    }

    // ---- reports ----

    static Res report(Req q) throws IOException {
        String text = new String(q.body, UTF_8);
        Json.parse(text); // a report that is no JSON is refused with 400
        Path dir = DATA_DIR.resolve("reports");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(next(dir) + ".json"), text);
        return new Res(204);
    }

    /** One more than the largest number naming an entry of dir (1 for an empty or missing dir). */
    static long next(Path dir) {
        long max = 0;
        File[] files = dir.toFile().listFiles();
        if (files != null) for (File f : files) {
            String n = f.getName().replaceAll("\\.json$", "");
            if (n.matches("\\d+")) max = Math.max(max, Long.parseLong(n));
        }
        return max + 1;
    }

    // ---- data helpers ----

    static Map<String, Object> tenant(String id) {
        for (Map<String, Object> t : maps(data, "tenants")) if (str(t, "tenantId").equals(id)) return t;
        return null;
    }

    static Map<String, Object> user(String username) {
        for (Map<String, Object> u : maps(data, "users")) if (str(u, "username").equals(username)) return u;
        return null;
    }

    /** A map of alternating keys and values, in that order. */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static String str(Map<String, Object> o, String k) {
        Object v = o == null ? null : o.get(k);
        return v == null ? null : String.valueOf(v);
    }

    static boolean bool(Map<String, Object> o, String k) {
        return o != null && (Boolean.TRUE.equals(o.get(k)) || "true".equals(o.get(k)));
    }

    static long num(Map<String, Object> o, String k) {
        Object v = o == null ? null : o.get(k);
        return v instanceof Number ? ((Number) v).longValue() : v == null ? 0 : Long.parseLong(String.valueOf(v));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> o, String k) {
        return o == null ? null : (Map<String, Object>) o.get(k);
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> o, String k) {
        return o == null ? null : (List<Object>) o.get(k);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Map<String, Object> o, String k) {
        List<Object> l = list(o, k);
        return l == null ? List.of() : (List<Map<String, Object>>) (List<?>) l;
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One HTTP request: method, normalised path (repeated slashes collapsed), decoded segments, query, body. */
    static final class Req {
        final HttpExchange ex;
        final String method, path, base;
        final List<String> seg = new ArrayList<>();
        final Map<String, String> q = new HashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            URI u = ex.getRequestURI();
            StringBuilder p = new StringBuilder();
            for (String s : u.getRawPath().split("/")) {
                if (s.isEmpty()) continue;
                p.append('/').append(s);
                seg.add(URLDecoder.decode(s.replace("+", "%2B"), UTF_8));
            }
            path = p.length() == 0 ? "/" : p.toString();
            if (u.getRawQuery() != null) for (String kv : u.getRawQuery().split("&")) {
                if (kv.isEmpty()) continue;
                int e = kv.indexOf('=');
                q.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
            }
            body = ex.getRequestBody().readAllBytes();
            String host = header("Host");
            base = "http://" + (host == null ? "127.0.0.1:" + port : host) + "/";
        }

        boolean is(String m) { return method.equalsIgnoreCase(m); }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        Map<String, Object> json() { return Json.obj(new String(body, UTF_8)); }

        /** Every value sent for the cookie, in order (a request may carry the Cookie header more than once). */
        List<String> cookies(String name) {
            List<String> r = new ArrayList<>();
            List<String> lines = ex.getRequestHeaders().get("Cookie");
            if (lines != null) for (String line : lines) for (String c : line.split(";")) {
                int e = c.indexOf('=');
                if (e > 0 && c.substring(0, e).trim().equals(name)) r.add(c.substring(e + 1).trim());
            }
            return r;
        }
    }

    /** One HTTP answer. */
    static final class Res {
        final int status;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final List<String[]> headers = new ArrayList<>();

        Res(int status) { this.status = status; }

        static Res json(int status, Object v) {
            Res r = new Res(status);
            r.body = Json.write(v).getBytes(UTF_8);
            return r;
        }

        static Res html(int status, String inner) {
            Res r = new Res(status);
            r.type = "text/html; charset=utf-8";
            r.body = ("<!DOCTYPE html><html><body>" + inner + "</body></html>").getBytes(UTF_8);
            return r;
        }

        static Res method() { return json(405, m("error", "METHOD_NOT_ALLOWED")); }

        Res header(String k, String v) {
            headers.add(new String[]{k, v});
            return this;
        }
    }
}
