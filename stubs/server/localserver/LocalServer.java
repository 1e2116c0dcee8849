// Local stand-in for the shop's own server, which can't be had here (not the real service): a small
// HTTP server on the JDK alone (com.sun.net.httpserver), listening on 127.0.0.1 only (port 18765 by
// default). It answers every request type the app sends under /api/<settings key>/ (HTTP POST, raw
// k=v body, Basic auth with APP_BASE user_id/user_pass from src/main/settings/data.json), keeps
// what the requests store (users and their fields, transfer codes, stamps, coupons and their use,
// reservations, timeline entries, favourites, read news, uploaded images) in memory and answers
// each read from it as the app's parsers read it. The shop's catalogue (app settings, themes,
// shops, coupons on offer, menu, news, beacons, ads, QR stamps, maintenance switch) comes from the
// plain data file stubs/catalogue.xml; images it serves are generated placeholders.
// It also stands in for the touch-stamp SDK server (/stampsdk/auth, /stampsdk/record), the NEC
// stamp server (/app/EG1200.action; keeps the stamps it is given) and Twitter's OAuth and status
// endpoints (/twitter/oauth/request_token, access_token, authorize, /twitter/1.1/statuses/update.json),
// a sign-in service that is not rebuilt: those only answer as the service would.
// Start: java -cp <classes> localserver.LocalServer [port] [catalogue file] [settings json]
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalServer {
    public static final int DEFAULT_PORT = 18765;
    private static final String[] RANKS = {"bronze", "silver", "gold", "platinum"};

    private final int port;
    private final Catalogue cat;
    private final String auth;
    private HttpServer server;
    private int mapPort;
    private java.net.ServerSocket mapSocket;
    private final List<String> mapRequests = new ArrayList<>();

    /** A member: the fields the app stores (USER_UPDATE keys) and what belongs to them. */
    static class User {
        final int num;
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Map<String, String>> stamps = new ArrayList<>();
        final List<Map<String, String>> reserves = new ArrayList<>();
        final List<Map<String, String>> timeline = new ArrayList<>();
        final List<Integer> favorites = new ArrayList<>();
        final List<String> usedQr = new ArrayList<>();
        int cards;
        int invites;
        String created;

        User(int num) {
            this.num = num;
        }

        String id() {
            return String.format("%07d", num);
        }
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<Map<String, String>> coupons = new ArrayList<>();
    private final Map<Integer, byte[]> images = new HashMap<>();
    private final Map<String, Integer> newsReads = new HashMap<>();
    private final List<Map<String, String>> beaconNotices = new ArrayList<>();
    private final Map<String, Integer> firstboots = new HashMap<>();
    private final Map<String, String> necCustomers = new HashMap<>();
    private final List<Map<String, String>> necStamps = new ArrayList<>();
    private final List<Map<String, String>> sdkRecords = new ArrayList<>();
    private final List<String> tweets = new ArrayList<>();
    private int nextId = 1;
    private int nextImage = 1000;

    public LocalServer(int port, File catalogue, String user, String pass) throws Exception {
        this.port = port;
        this.cat = new Catalogue(catalogue);
        this.auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
    }

    /** Reads user/pass from the settings JSON (APP_BASE user_id/user_pass); "user"/"pass" when absent. */
    public static LocalServer fromSettings(int port, File catalogue, File settings) throws Exception {
        String json = settings.isFile() ? new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8) : "";
        Matcher base = Pattern.compile("\"APP_BASE\"\\s*:\\s*\\{([^}]*)\\}").matcher(json);
        String section = base.find() ? base.group(1) : "";
        LocalServer local = new LocalServer(port, catalogue, jsonString(section, "user_id", System.getProperty("localserver.user", "user")),
                jsonString(section, "user_pass", System.getProperty("localserver.pass", "pass")));
        Matcher map = Pattern.compile("\"google_map\"\\s*:\\s*\"http://127\\.0\\.0\\.1:(\\d+)/").matcher(json);
        local.mapPort = map.find() ? Integer.parseInt(map.group(1)) : 0;
        return local;
    }

    private static String jsonString(String json, String key, String fallback) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : fallback;
    }

    public synchronized LocalServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "localserver");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        if (mapPort > 0 && mapPort != port) {
            startMap();
        }
        return this;
    }

    /**
     * The static map service (GOOGLE google_map in the settings) on its own port. The app asks for
     * "markers=color:|label:|..." with the '|' unencoded, which the JDK's HttpServer refuses before
     * any handler runs, so these requests are read from the socket as they come.
     */
    private void startMap() throws IOException {
        java.net.ServerSocket listening = new java.net.ServerSocket(mapPort, 50, InetAddress.getLoopbackAddress());
        mapSocket = listening;
        Thread t = new Thread(() -> {
            while (!listening.isClosed()) {
                try (java.net.Socket s = listening.accept()) {
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    String line = in.readLine();
                    while (true) {
                        String header = in.readLine();
                        if (header == null || header.isEmpty()) {
                            break;
                        }
                    }
                    String[] request = line == null ? new String[0] : line.split(" ");
                    // A query without a center gets a 400 and no image here. Google's Static Maps
                    // service, by contrast, places the map around the markers when center is left
                    // out.
                    byte[] png = request.length > 1 ? Catalogue.staticMap(request[1]) : new byte[0];
                    synchronized (this) {
                        mapRequests.add(request.length > 1 ? request[1] : "");
                    }
                    OutputStream out = s.getOutputStream();
                    out.write(((png.length > 0 ? "HTTP/1.1 200 OK" : "HTTP/1.1 400 Bad Request") + "\r\nContent-Type: image/png\r\nContent-Length: "
                            + png.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(png);
                    out.flush();
                } catch (IOException e) {
                    // the socket was closed by stop(), or the app hung up
                }
            }
        }, "localserver-map");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
            server = null;
        }
        if (mapSocket != null) {
            try {
                mapSocket.close();
            } catch (IOException e) {
                // already closed
            }
            mapSocket = null;
        }
    }

    /** The server on that port with stubs/catalogue.xml and src/main/settings/data.json (paths from the project folder). */
    public static LocalServer create(int port) throws Exception {
        return fromSettings(port, new File("stubs/catalogue.xml"), new File("src/main/settings/data.json"));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File catalogue = new File(args.length > 1 ? args[1] : "stubs/catalogue.xml");
        File settings = new File(args.length > 2 ? args[2] : "src/main/settings/data.json");
        fromSettings(port, catalogue, settings).start();
        System.out.println("Local server listening on http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/api/")) {
                String[] seg = path.substring(5).split("/");
                if (!seg[0].equals("image_request") && !auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    reply(ex, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Map<String, String> p = form(new String(body, StandardCharsets.UTF_8), false);
                Object out;
                synchronized (this) {
                    out = api(seg[0], p, body);
                }
                if (out instanceof byte[]) {
                    reply(ex, 200, "image/png", (byte[]) out);
                } else if (out == null) {
                    reply(ex, 404, "text/plain", "unknown request".getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(ex, 200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + out + "</root>").getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> p = form(new String(body, StandardCharsets.UTF_8) + (query == null ? "" : "&" + query), true);
            String out;
            synchronized (this) {
                out = path.startsWith("/stampsdk/") ? stampSdk(path.substring(10), p)
                        : path.equals("/app/EG1200.action") ? nec(p)
                        : path.startsWith("/twitter/") ? twitter(path.substring(8), p, ex.getRequestHeaders().getFirst("Authorization")) : null;
            }
            if (out == null) {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                String type = out.startsWith("{") ? "application/json; charset=UTF-8" : out.startsWith("<") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8";
                reply(ex, 200, type, out.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    /** k=v&k=v; the app sends values raw (not URL-encoded), the SDK/NEC/Twitter clients encoded. */
    private static Map<String, String> form(String body, boolean decode) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty() || eq == 0) {
                continue;
            }
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            if (decode) {
                try {
                    k = URLDecoder.decode(k, "UTF-8");
                    v = URLDecoder.decode(v, "UTF-8");
                } catch (Exception e) {
                    // keeps the raw text
                }
            }
            p.put(k, v);
        }
        return p;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String tags(Map<String, String> row) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : row.entrySet()) {
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                sb.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
            }
        }
        return sb.toString();
    }

    private static String resources(List<Map<String, String>> rows) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> row : rows) {
            sb.append("<resource>").append(tags(row)).append("</resource>");
        }
        return sb.toString();
    }

    private static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private static final String OK = "<result>ok</result>";

    private static String error(String text) {
        return "<error>" + esc(text) + "</error>";
    }

    private User user(Map<String, String> p, String key) {
        return users.get(num(p.getOrDefault(key, ""), -1));
    }

    /** One API request; returns the XML inside <root>, image bytes, or null for an unknown key. */
    private Object api(String key, Map<String, String> p, byte[] body) throws IOException {
        if (cat.attr("maintenance", "flg", "0").equals("1")) {
            return "<maintenance_flg>1</maintenance_flg><maintenance_text>" + esc(cat.text("maintenance")) + "</maintenance_text>";
        }
        User u;
        switch (key) {
            case "basis_request":
                return cat.fragment("basis");
            case "apps_request":
                return cat.fragment("apps");
            case "menu_request":
                return cat.fragment("menu");
            case "news_request":
                return cat.fragment("news");
            case "beacon_request":
                return cat.fragment("beacons");
            case "beacon_ad_request":
                return cat.fragment("beacon_ads");
            case "user_regist_url":
                u = new User(nextId++);
                u.created = now();
                users.put(u.num, u);
                return "<id>" + u.id() + "</id>" + tags(u.fields);
            case "user_request":
                u = p.containsKey("id") ? user(p, "id") : user(p, "users_id");
                return u == null ? error("no such user") : "<id>" + u.id() + "</id>" + tags(u.fields);
            case "user_update_request":
                u = user(p, "id");
                if (u == null) {
                    return error("no such user");
                }
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (!e.getKey().equals("id")) {
                        u.fields.put(e.getKey(), e.getValue());
                    }
                }
                return OK;
            case "user_check_request": {
                StringBuilder sb = new StringBuilder();
                String name = p.getOrDefault("name", ""), value = p.getOrDefault("value", "");
                for (User x : users.values()) {
                    if (!value.isEmpty() && value.equals(x.fields.get(name))) {
                        sb.append("<resource>").append(tags(row("id", String.valueOf(x.num), "users_id", x.id(), "name", name,
                                "value", value, "created", x.created, "modified", x.created))).append("</resource>");
                    }
                }
                return sb.toString();
            }
            case "user_invite_request":
                u = user(p, "id");
                if (u == null) {
                    return error("no such user");
                }
                if (u.invites >= num(cat.attr("invite", "limit", "10"), 10)) {
                    return error("invite limit reached");
                }
                u.invites++;
                return OK;
            case "firstboot_regist_url":
                firstboots.merge(p.getOrDefault("device_type", ""), 1, Integer::sum);
                return OK;
            case "push_notice_url":
                return OK;
            case "image_regist": {
                byte[] img = imagePart(body);
                if (img.length == 0) {
                    return error("no image");
                }
                images.put(nextImage, img);
                return "<id>" + nextImage++ + "</id>";
            }
            case "image_request": {
                int id = num(p.getOrDefault("id", ""), 0);
                return images.containsKey(id) ? images.get(id) : Catalogue.placeholderPng(id);
            }
            case "stamp_request":
                u = user(p, "users_id");
                return u == null ? error("no such user") : resources(u.stamps);
            case "stamp_add_request":
                u = user(p, "users_id");
                if (u == null) {
                    return error("no such user");
                }
                addStamps(u, p.getOrDefault("author", ""), num(p.getOrDefault("quantity", "1"), 1), "0");
                return OK;
            case "stamp_quantity":
                u = user(p, "users_id");
                return u == null ? error("no such user") : "<result>ok</result><quantity>" + u.stamps.size() + "</quantity>";
            case "stamp_coupon_request":
                u = user(p, "users_id");
                return u == null ? error("no such user") : completeCard(u, num(p.getOrDefault("quantity", "0"), 0));
            case "reserve_request":
                u = user(p, "users_id");
                return u == null ? error("no such user") : resources(u.reserves);
            case "reserve_add_request": {
                u = user(p, "users_id");
                if (u == null) {
                    return error("no such user");
                }
                Map<String, String> r = entry(u.reserves, p);
                r.put("content", p.getOrDefault("content", ""));
                r.put("author", "user");
                r.put("reserve_date", date(p));
                r.put("reserve_time_start", time(p.get("start")));
                r.put("reserve_time_end", time(p.get("end")));
                r.put("modified", now());
                return OK;
            }
            case "timeline_request":
                u = user(p, "users_id");
                return u == null ? error("no such user") : resources(u.timeline);
            case "timeline_add_request": {
                u = user(p, "users_id");
                if (u == null) {
                    return error("no such user");
                }
                Map<String, String> t = entry(u.timeline, p);
                t.put("content", p.getOrDefault("content", ""));
                t.put("author", "user");
                t.put("reserve_date", date(p));
                for (int i = 1; i <= 4; i++) {
                    t.put("image" + i + "_id", String.valueOf(num(p.getOrDefault("image" + i + "_id", "0"), 0)));
                }
                return OK;
            }
            case "news_first_request":
                u = user(p, "users_id");
                if (u == null) {
                    return error("no such user");
                }
                u.fields.put("notice_flag", "1");
                return OK;
            case "news_read_request":
                newsReads.merge(p.getOrDefault("news_id", ""), 1, Integer::sum);
                return OK;
            case "coupon_request": {
                u = user(p, "users_id");
                if (u == null) {
                    return error("no such user");
                }
                for (Map<String, String> c : cat.rows("coupons")) {
                    String category = c.getOrDefault("category", "");
                    if ((category.equals("normal") || category.equals("sales") || category.equals("download") || category.equals("birthday"))
                            && findCoupon(u, c.get("id")) == null) {
                        grant(u, c.get("id"));
                    }
                }
                StringBuilder sb = new StringBuilder();
                for (Map<String, String> c : coupons) {
                    if (c.get("users_id").equals(u.id())) {
                        sb.append("<resource>").append(tags(row("id", c.get("id"), "coupons_id", c.get("coupons_id"), "created", c.get("created"),
                                "scratched_flag", c.get("scratched_flag"), "used_flag", c.get("used_flag"), "current_time", now()))).append("</resource>");
                    }
                }
                return sb.toString();
            }
            case "coupon_add_request":
                u = user(p, "users_id");
                if (u == null) {
                    return error("no such user");
                }
                for (Map<String, String> c : cat.rows("coupons")) {
                    if (c.getOrDefault("category", "").equals(p.getOrDefault("author", ""))) {
                        grant(u, c.get("id"));
                    }
                }
                return OK;
            case "coupon_use_request":
            case "coupon_scratch_request": {
                Map<String, String> c = null;
                for (Map<String, String> x : coupons) {
                    if (x.get("id").equals(p.getOrDefault("id", "").trim())) {
                        c = x;
                    }
                }
                if (c == null) {
                    return error("no such coupon");
                }
                if (key.equals("coupon_scratch_request")) {
                    c.put("scratched_flag", p.getOrDefault("scratched_flag", "1"));
                    return OK;
                }
                if (c.get("used_flag").equals("1")) {
                    return error("already used");
                }
                c.put("used_flag", "1");
                return OK;
            }
            case "favorite_request": {
                u = user(p, "users_id");
                if (u == null) {
                    return error("no such user");
                }
                StringBuilder sb = new StringBuilder();
                for (int shop : u.favorites) {
                    String name = "";
                    for (Map<String, String> s : cat.rows("shops")) {
                        if (s.getOrDefault("id", "").equals(String.valueOf(shop))) {
                            name = s.getOrDefault("shop_name", "");
                        }
                    }
                    sb.append("<resource>").append(tags(row("id", u.num * 1000 + shop + "", "shops_id", String.valueOf(shop), "shop_name", name))).append("</resource>");
                }
                return sb.toString();
            }
            case "favorite_regist_request":
            case "favorite_delete_request": {
                u = user(p, "users_id");
                int shop = num(p.getOrDefault("shops_id", ""), -1);
                if (u == null || shop < 0) {
                    return error("no such user or shop");
                }
                u.favorites.remove(Integer.valueOf(shop));
                if (key.equals("favorite_regist_request")) {
                    u.favorites.add(shop);
                }
                return OK;
            }
            case "beacon_notice_request":
                beaconNotices.add(row("users_id", p.getOrDefault("users_id", ""), "ibeacons_id", p.getOrDefault("ibeacons_id", ""), "created", now()));
                return OK;
            case "qrcode_check":
                return qrStamp(user(p, "users_id"), p.getOrDefault("qr_codes_id", "").trim());
            default:
                return null;
        }
    }

    /** The image of an upload: the file part of a multipart body, or the raw body. */
    private static byte[] imagePart(byte[] body) {
        String head = new String(body, 0, Math.min(body.length, 2048), StandardCharsets.ISO_8859_1);
        if (!head.startsWith("--")) {
            return body;
        }
        String boundary = head.substring(0, head.indexOf("\r\n"));
        int start = head.indexOf("\r\n\r\n") + 4;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        int end = all.indexOf("\r\n" + boundary, start);
        byte[] part = new byte[Math.max(0, end - start)];
        System.arraycopy(body, start, part, 0, part.length);
        return part;
    }

    private Map<String, String> entry(List<Map<String, String>> list, Map<String, String> p) {
        String id = p.getOrDefault("id", "").trim();
        for (Map<String, String> e : list) {
            if (e.get("id").equals(id)) {
                return e;
            }
        }
        Map<String, String> e = row("id", String.valueOf(nextId++));
        list.add(e);
        return e;
    }

    private static String date(Map<String, String> p) {
        return String.format("%04d-%02d-%02d", num(p.getOrDefault("year", ""), 0), num(p.getOrDefault("month", ""), 0), num(p.getOrDefault("date", ""), 0));
    }

    private static String time(String t) {
        return t == null || t.trim().isEmpty() ? "" : t.trim().length() == 5 ? t.trim() + ":00" : t.trim();
    }

    private void addStamps(User u, String author, int quantity, String qrId) {
        for (int i = 0; i < quantity; i++) {
            u.stamps.add(row("author", author, "qr_stamps_id", qrId, "created", now()));
        }
    }

    private Map<String, String> findCoupon(User u, String couponsId) {
        for (Map<String, String> c : coupons) {
            if (c.get("users_id").equals(u.id()) && c.get("coupons_id").equals(couponsId)) {
                return c;
            }
        }
        return null;
    }

    private void grant(User u, String couponsId) {
        coupons.add(row("id", String.valueOf(nextId++), "users_id", u.id(), "coupons_id", couponsId, "created", now(),
                "scratched_flag", "0", "used_flag", "0"));
    }

    /** A full card: its stamps are taken, the card's coupon is granted and the rank follows the card count. */
    private String completeCard(User u, int quantity) {
        String rank = u.fields.getOrDefault("stamp_rank", "");
        boolean rankup = false;
        if (quantity > 0 && u.stamps.size() >= quantity) {
            u.stamps.subList(0, quantity).clear();
            u.cards++;
            for (Map<String, String> c : cat.rows("coupons")) {
                if (c.getOrDefault("category", "").equals("expiry") && c.getOrDefault("stamp_rank", "").equals(rank)) {
                    grant(u, c.get("id"));
                }
            }
            String next = rank;
            for (String r : RANKS) {
                int need = num(cat.text("stamp_" + r), 0);
                if (need > 0 && u.cards >= need) {
                    next = r;
                }
            }
            rankup = !next.equals(rank);
            u.fields.put("stamp_rank", next);
            rank = next;
        }
        return "<rankup>" + (rankup ? "1" : "0") + "</rankup><stamp_rank>" + rank + "</stamp_rank><rankup_count>" + u.cards
                + "</rankup_count>" + resources(u.stamps);
    }

    private String qrStamp(User u, String code) {
        Map<String, String> qr = null;
        for (Map<String, String> r : cat.rows("qr_stamps")) {
            if (r.getOrDefault("id", "").equals(code)) {
                qr = r;
            }
        }
        String result;
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (u == null || qr == null || !qr.getOrDefault("enabled", "1").equals("1")) {
            result = "1";
        } else if (qr.getOrDefault("onetime_flag", "0").equals("1") && u.usedQr.contains(code)) {
            result = "2";
        } else if (today.compareTo(qr.getOrDefault("expiration_date_from", "0000-00-00")) < 0
                || today.compareTo(qr.getOrDefault("expiration_date_to", "9999-99-99")) > 0) {
            result = "3";
        } else {
            result = "0";
            u.usedQr.add(code);
            addStamps(u, "QR", num(qr.getOrDefault("quantity", "1"), 1), code);
        }
        return "<result>OK</result><result_code>" + result + "</result_code>" + (qr == null ? "" : "<qr_stamp>" + tags(qr) + "</qr_stamp>");
    }

    /** The touch-stamp SDK server: key authorisation and the record of stamp attempts. */
    private String stampSdk(String action, Map<String, String> p) {
        if (action.equals("auth")) {
            if (p.getOrDefault("sdkKey", "").isEmpty()) {
                return "{\"resCd\":\"B001\",\"message\":\"no SDK key\"}";
            }
            sdkRecords.add(row("kind", "auth", "sdkKey", p.get("sdkKey"), "equipNo", p.getOrDefault("equipNo", ""), "created", now()));
            return "{\"resCd\":\"0000\",\"svcCd\":\"" + json(cat.attr("stamp_sdk", "svc_cd", "")) + "\",\"fullMode\":"
                    + cat.attr("stamp_sdk", "full_mode", "1").equals("1") + ",\"message\":\"ok\"}";
        }
        if (action.equals("record")) {
            Map<String, String> r = new LinkedHashMap<>(p);
            r.put("created", now());
            sdkRecords.add(r);
            return "{\"resCd\":\"0000\",\"count\":" + sdkRecords.size() + "}";
        }
        return null;
    }

    /** The NEC stamp server: customer id (EC1010), customer number (EC1020), stamp registration (EC2040). */
    private String nec(Map<String, String> p) {
        String function = p.getOrDefault("function", "");
        String head = "{\"function\":\"" + json(function) + "\",";
        switch (function) {
            case "EC1010": {
                String equip = p.getOrDefault("equipNo", "");
                if (equip.isEmpty()) {
                    return head + "\"resCd\":\"A001\",\"result\":null}";
                }
                String custId = necCustomers.computeIfAbsent("equip:" + equip, k -> "C" + String.format("%08d", nextId++));
                return head + "\"resCd\":\"0000\",\"result\":{\"custId\":\"" + custId + "\"}}";
            }
            case "EC1020": {
                String custId = p.getOrDefault("custId", "");
                if (!necCustomers.containsValue(custId) || custId.isEmpty()) {
                    return head + "\"resCd\":\"A001\",\"result\":null}";
                }
                String custNo = necCustomers.computeIfAbsent("cust:" + custId, k -> String.valueOf(nextId++));
                return head + "\"resCd\":\"0000\",\"result\":{\"custNo\":\"" + custNo + "\"}}";
            }
            case "EC2040": {
                String custNo = p.getOrDefault("custNo", "");
                if (custNo.isEmpty() || !necCustomers.containsValue(custNo)) {
                    return head + "\"resCd\":\"A001\",\"result\":null}";
                }
                if (p.getOrDefault("p_x1", "").isEmpty()) {
                    return head + "\"resCd\":\"A002\",\"result\":null}";
                }
                Map<String, String> stamp = new LinkedHashMap<>(p);
                stamp.put("created", now());
                necStamps.add(stamp);
                int count = 0;
                for (Map<String, String> s : necStamps) {
                    count += custNo.equals(s.get("custNo")) ? 1 : 0;
                }
                return head + "\"resCd\":\"0000\",\"result\":{\"stampCount\":" + count + "}}";
            }
            default:
                return head + "\"resCd\":\"A002\",\"result\":null}";
        }
    }

    /** Twitter's OAuth 1 token steps and status update, answered as the service would. */
    private String twitter(String path, Map<String, String> p, String authHeader) {
        int n = nextId++;
        switch (path) {
            case "/oauth/request_token":
                // Any request gets a token here, signed or not. Twitter's own endpoint rejects a
                // request that lacks a valid OAuth signature.
                return "oauth_token=request" + n + "&oauth_token_secret=requestsecret" + n + "&oauth_callback_confirmed=true";
            case "/oauth/authorize":
                // The PIN is shown at once, with no sign-in. Twitter's page first asks the user to
                // sign in and approve the app.
                return "<html><body><p>Local stand-in for the sign-in page. PIN: " + (1000000 + n) + "</p></body></html>";
            case "/oauth/access_token":
                return "oauth_token=access" + n + "&oauth_token_secret=accesssecret" + n + "&user_id=" + n + "&screen_name=local_user";
            case "/1.1/statuses/update.json":
                // Only the header's OAuth prefix is checked, not its signature, and a repeated
                // status is stored again. Twitter refuses a status that duplicates the account's
                // previous one.
                if (authHeader == null || !authHeader.startsWith("OAuth")) {
                    return null;
                }
                tweets.add(p.getOrDefault("status", ""));
                // The reply carries only an id and the text, while Twitter returns the full tweet
                // object with its user and timestamps.
                return "{\"id\":" + n + ",\"text\":\"" + json(p.getOrDefault("status", "")) + "\"}";
            default:
                return null;
        }
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    /** Switches the catalogue's maintenance flag (maintenance flg) while the server runs. */
    public synchronized void setMaintenance(boolean on) {
        cat.find("maintenance").setAttribute("flg", on ? "1" : "0");
    }

    /** Sets one value of the APPS reply (an element under apps) while the server runs. */
    public synchronized void setAppValue(String name, String value) {
        cat.find(name).setTextContent(value);
    }

    // Read access for a run or test that wants to see what was stored.

    public synchronized List<String> getTweets() {
        return new ArrayList<>(tweets);
    }

    public synchronized List<Map<String, String>> getNecStamps() {
        return new ArrayList<>(necStamps);
    }

    public synchronized List<Map<String, String>> getSdkRecords() {
        return new ArrayList<>(sdkRecords);
    }

    public synchronized Map<String, String> getUserFields(String userId) {
        User u = users.get(num(userId, -1));
        return u == null ? null : new LinkedHashMap<>(u.fields);
    }

    public synchronized List<Integer> getFavorites(String userId) {
        User u = users.get(num(userId, -1));
        return u == null ? null : new ArrayList<>(u.favorites);
    }

    public synchronized int getUserCount() {
        return users.size();
    }

    public synchronized int getInvites(String userId) {
        User u = users.get(num(userId, -1));
        return u == null ? 0 : u.invites;
    }

    /** The coupons_id of each coupon the member holds. */
    public synchronized List<String> getCouponIds(String userId) {
        List<String> ids = new ArrayList<>();
        for (Map<String, String> c : coupons) {
            if (c.get("users_id").equals(userId)) {
                ids.add(c.get("coupons_id"));
            }
        }
        return ids;
    }

    /** The authors of the stamps that user holds (install, introduce, beacon.N, qrcode...). */
    public synchronized List<String> getStampAuthors(String userId) {
        List<String> authors = new ArrayList<>();
        User u = users.get(num(userId, -1));
        if (u != null) {
            for (Map<String, String> stamp : u.stamps) {
                authors.add(stamp.get("author"));
            }
        }
        return authors;
    }

    /** The member's coupon entries (id, coupons_id, created, scratched_flag, used_flag). */
    public synchronized List<Map<String, String>> getCoupons(String userId) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> c : coupons) {
            if (c.get("users_id").equals(userId)) {
                out.add(new LinkedHashMap<>(c));
            }
        }
        return out;
    }

    /** How often each news id was marked read (NEWS_READ). */
    public synchronized Map<String, Integer> getNewsReads() {
        return new HashMap<>(newsReads);
    }

    /** The member's reservations (reserves) or timeline entries (timeline), as stored. */
    public synchronized List<Map<String, String>> getEntries(String userId, String kind) {
        User u = users.get(num(userId, -1));
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> e : u == null ? new ArrayList<Map<String, String>>() : kind.equals("reserves") ? u.reserves : u.timeline) {
            list.add(new LinkedHashMap<>(e));
        }
        return list;
    }

    /** The static map requests received (path and query), oldest first. */
    public synchronized List<String> getMapRequests() {
        return new ArrayList<>(mapRequests);
    }

    /** The beacon notices received (BEACON_NOTICE: users_id, ibeacons_id, created), oldest first. */
    public synchronized List<Map<String, String>> getBeaconNotices() {
        return new ArrayList<>(beaconNotices);
    }
}
