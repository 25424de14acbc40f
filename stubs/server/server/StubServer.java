/*
 * Stand-in for the app's server, which can't be had here: https://reader-app.example (the API,
 * App.getServer()), http://reader-app.example (the avatar download), https://c.reader-app.example
 * (explain.zip) and http://audio.esvonline.org (chapter audio). It answers the app's calls
 * from its own state (users, sessions by the _session_id cookie, journals,
 * ribbons, purchases, plan subscriptions, compare columns) and from stubs/server/data (texts,
 * products, plans, questions, study rows, test users). stubs/hosts points the host names at
 * 127.0.0.1, where it listens on 443 (HTTPS, key store target/stub.p12, made with keytool when
 * missing) and 80 (HTTP). Tests call StubServer.start(); main runs it alone until stopped.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements HttpHandler {
    static final Path DATA = Paths.get("stubs/server/data");
    static final Path KEY_STORE = Paths.get("target/stub.p12");
    static final String PASSWORD = "changeit";
    static final int RIBBON_PAGE = 10;
    static final String STARTED = "server.StubServer.started";
    static final String[] QUESTION_STRINGS = { "book", "category", "content", "created_at", "updated_at", "featured",
            "featured_email_sent", "featured_emailed", "featured_updated_at", "flag_time", "rating_history",
            "spam_history", "title", "translation" };

    private static StubServer instance;
    private static boolean verbose;

    /** One account and what the server keeps for it. */
    static final class User {
        final int id;
        final Map<String, Object> fields = new LinkedHashMap<>();
        String password, account = "basic", createdAt = now(), photoUpdatedAt, photoType;
        boolean verified;
        byte[] photo;
        final List<Map<String, Object>> journals = new ArrayList<>();
        final List<Map<String, Object>> ribbons = new ArrayList<>();
        final List<Map<String, Object>> purchases = new ArrayList<>();
        final List<Map<String, Object>> subscriptions = new ArrayList<>();
        final Map<Integer, Set<Integer>> readItems = new HashMap<>();
        List<String> compare;

        User(int id) {
            this.id = id;
        }

        Map<String, Object> json() {
            Map<String, Object> m = Json.obj("id", id);
            fields.forEach((k, v) -> {
                if (v != null)
                    m.put(k, v);
            });
            m.put("verified", verified);
            m.put("account", account);
            m.put("created_at", createdAt);
            if (photoUpdatedAt != null)
                m.put("photo_updated_at", photoUpdatedAt);
            return m;
        }
    }

    /** A reply: status, content type, body and the session cookie to set, if any. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String cookie;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** A request with its decoded query, body and the user of its session. */
    static final class Req {
        final String method, path, body;
        final byte[] raw;
        final Map<String, String> query = new HashMap<>();
        final HttpExchange ex;
        User user;

        Req(HttpExchange ex, byte[] raw) {
            this.ex = ex;
            this.raw = raw;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
            // JSON bodies are UTF-8; others are ISO-8859-1 unless a charset says otherwise.
            body = new String(raw, type.contains("utf-8") || type.contains("json") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        }

        Map<String, Object> json() {
            return Json.object(body);
        }

        String cookie(String name) {
            List<String> headers = ex.getRequestHeaders().get("Cookie");
            for (String h : headers == null ? List.<String>of() : headers)
                for (String c : h.split(";"))
                    if (c.trim().startsWith(name + "="))
                        return c.trim().substring(name.length() + 1);
            return null;
        }
    }

    private final Texts texts;
    private final List<Object> products;
    private final List<Object> plans;
    private final List<Object> questions;
    private final List<User> users = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private List<String> anonymousCompare;
    private int nextJournalId = 1, nextRibbonId = 1, nextSubscriptionId = 1;

    @SuppressWarnings("unchecked")
    StubServer(Path data) throws IOException {
        texts = new Texts(data);
        products = (List<Object>) Json.parse(Files.readString(data.resolve("products.json")));
        plans = (List<Object>) Json.parse(Files.readString(data.resolve("plans.json")));
        questions = (List<Object>) Json.parse(Files.readString(data.resolve("questions.json")));
        for (Object o : (List<Object>) Json.parse(Files.readString(data.resolve("users.json")))) {
            Map<String, Object> u = new LinkedHashMap<>((Map<String, Object>) o);
            User user = new User(users.size() + 1);
            user.password = (String) u.remove("password");
            user.verified = Boolean.TRUE.equals(u.remove("verified"));
            user.account = (String) u.remove("account");
            user.fields.putAll(u);
            users.add(user);
        }
    }

    /**
     * Starts the server once per JVM on 127.0.0.1:443 (HTTPS) and 127.0.0.1:80 (HTTP). A system
     * property marks it started, because each Robolectric sandbox loads this class anew.
     */
    public static synchronized void start() throws Exception {
        if (instance != null || System.getProperty(STARTED) != null)
            return;
        StubServer stub = new StubServer(DATA);
        HttpsServer https;
        HttpServer http;
        try {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        } catch (BindException e) {
            System.err.println("StubServer: port 443 is taken; using the server already listening there");
            instance = stub;
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        } catch (BindException e) {
            https.stop(0);
            throw e;
        }
        for (HttpServer server : new HttpServer[] { https, http }) {
            server.createContext("/", stub);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        instance = stub;
        System.setProperty(STARTED, "true");
    }

    public static void main(String[] args) throws Exception {
        verbose = true;
        start();
        if (System.getProperty(STARTED) != null)
            System.out.println("StubServer: listening on 127.0.0.1:443 (https) and 127.0.0.1:80 (http); Ctrl-C stops it");
    }

    private static SSLContext sslContext() throws Exception {
        if (!Files.exists(KEY_STORE)) {
            Files.createDirectories(KEY_STORE.toAbsolutePath().getParent());
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=reader-app.example",
                    "-ext", "SAN=dns:reader-app.example,dns:c.reader-app.example,dns:localhost",
                    "-keystore", KEY_STORE.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .inheritIO().start().waitFor();
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEY_STORE)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req(ex, ex.getRequestBody().readAllBytes());
            synchronized (this) {
                Integer uid = sessions.get(String.valueOf(req.cookie("_session_id")));
                req.user = uid == null ? null : users.get(uid - 1);
                reply = route(req);
            }
            if (reply == null)
                reply = error(404, "Not found: " + req.method + " " + req.path);
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, String.valueOf(e));
        }
        if (verbose)
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.cookie != null)
            ex.getResponseHeaders().add("Set-Cookie", "_session_id=" + reply.cookie
                    + "; Path=/; Max-Age=315360000");
        ex.sendResponseHeaders(reply.status, reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    // ------------------------------------------------------------------ replies

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    static Reply error(int status, String message) {
        return json(status, Json.obj("error", message));
    }

    static Reply text(String type, String body) {
        return new Reply(200, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** A plain solid picture, PNG or JPEG. */
    static Reply image(float hue, float saturation, String format) throws IOException {
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(hue, saturation, 0.75f);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return new Reply(200, "image/" + format, out.toByteArray());
    }

    static Reply file(String type, byte[] body) {
        return body == null ? null : new Reply(200, type, body);
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static int num(Object o, int otherwise) {
        try {
            return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sub(Map<String, Object> m, String key) {
        Object o = m.get(key);
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    // ------------------------------------------------------------------ routes

    @SuppressWarnings("unchecked")
    Reply route(Req r) throws Exception {
        String m = r.method, p = r.path;
        boolean get = m.equals("GET"), post = m.equals("POST"), put = m.equals("PUT"), delete = m.equals("DELETE");
        Matcher x = null;
        // I. pages the app opens in the browser
        if (get && (p.equals("/") || p.equals("/questions/new")))
            return text("text/html", "<html><body><h1>" + (p.equals("/") ? "News" : "Ask a question") + "</h1>"
                    + (r.query.containsKey("start_verse_id") ? "<p>Verses " + r.query.get("start_verse_id") + " to "
                            + r.query.get("end_verse_id") + "</p>" : "") + "</body></html>");
        if (get && (x = match("/questions/(\\d+)", p)) != null)
            for (Object o : questions)
                if (num(((Map<String, Object>) o).get("id"), -1) == Integer.parseInt(x.group(1)))
                    return text("text/html", "<html><body><h1>" + ((Map<String, Object>) o).get("title") + "</h1><p>"
                            + ((Map<String, Object>) o).get("content") + "</p></body></html>");
        // A. account
        if (post && p.equals("/authenticate"))
            return authenticate(r.json());
        if (post && p.equals("/users"))
            return signup(sub(r.json(), "user"), r.query.get("utm_source"));
        if (post && p.equals("/users/profile"))
            return json(200, Json.obj("user", r.user == null ? null : r.user.json()));
        if (put && p.equals("/users/profile"))
            return r.user == null ? signIn() : updateProfile(r.user, sub(r.json(), "user"));
        if (put && (x = match("/users/(\\d+)\\.json", p)) != null)
            return uploadPhoto(r, Integer.parseInt(x.group(1)));
        if (get && (x = match("/users/(\\d+)/photo/\\w+", p)) != null)
            return photo(Integer.parseInt(x.group(1)));
        if (get && p.equals("/forgot_password.json"))
            return forgotPassword(String.valueOf(r.query.get("email")).trim());
        if (get && p.equals("/resend_welcome.json"))
            return r.user == null ? signIn() : resendWelcome(r.user);
        // B. products and purchases
        if (get && p.equals("/products.json"))
            return json(200, products);
        if (get && (x = match("/products/(\\d+)/photo/?", p)) != null)
            return product(Integer.parseInt(x.group(1))) == null ? null
                    : image(Integer.parseInt(x.group(1)) * 0.618f % 1, 0.45f, "png");
        if (p.equals("/purchases.json") && (get || post)) {
            if (r.user == null)
                return signIn();
            return get ? json(200, r.user.purchases) : purchase(r.user, r.json());
        }
        // C. journals
        if (get && p.equals("/journal_changes.json"))
            return r.user == null ? signIn() : journalChanges(r.user, r.query.get("unix_time"));
        if ((post && p.equals("/journals.json")) || (put && (x = match("/journals/(\\d+)", p)) != null)) {
            if (r.user == null)
                return signIn();
            Map<String, Object> body = r.json();
            Map<String, Object> j = post ? null : journal(r.user, Long.parseLong(x.group(1)));
            return j == null ? createJournal(r.user, body) : updateJournal(j, body);
        }
        if (delete && (x = match("/journals/(\\d+)\\.json", p)) != null) {
            if (r.user == null)
                return signIn();
            Map<String, Object> j = journal(r.user, Long.parseLong(x.group(1)));
            if (j == null)
                return error(404, "Journal not found");
            j.put("deleted", true);
            j.put("updated_at", now());
            return json(200, Json.obj("journal", j));
        }
        // D. ribbons
        if (p.equals("/ribbons.json") && (get || post)) {
            if (r.user == null)
                return signIn();
            if (post)
                return addRibbon(r.user, r.json());
            List<Map<String, Object>> all = r.user.ribbons;
            int from = Math.max(0, (num(r.query.get("page"), 1) - 1) * RIBBON_PAGE);
            return json(200, Json.obj("bookmarks", all.subList(Math.min(from, all.size()), Math.min(from + RIBBON_PAGE, all.size()))));
        }
        if (delete && (x = match("/ribbons/(\\d+)", p)) != null) {
            if (r.user == null)
                return signIn();
            long id = Long.parseLong(x.group(1));
            return r.user.ribbons.removeIf(b -> ((Number) b.get("id")).longValue() == id)
                    ? json(200, Json.obj("status", "deleted", "id", id)) : error(404, "Ribbon not found");
        }
        // E. text, search, compare, questions
        if (post && p.equals("/query"))
            return json(200, texts.search(String.valueOf(r.query.get("translation")), String.valueOf(r.query.get("query")),
                    Math.max(0, num(r.query.get("start"), 0))));
        if (post && p.equals("/bible/compare.json"))
            return compare(r);
        if (get && p.equals("/questions.json"))
            return questions(num(r.query.get("start_verse_id"), 0), num(r.query.get("end_verse_id"), -1));
        if (post && (x = match("/([A-Za-z0-9]+)/([^/]+)/(\\d+)", p)) != null) {
            String book = URLDecoder.decode(x.group(2), StandardCharsets.UTF_8);
            Map<String, Object> chapter = texts.chapter(x.group(1), book, Integer.parseInt(x.group(3)));
            return chapter == null ? error(404, "No text for " + x.group(1) + " " + book + " " + x.group(3)) : json(200, chapter);
        }
        // F. downloads
        if (get && p.equals("/versions/latest.json")) {
            Map<String, Object> v = texts.version(String.valueOf(r.query.get("translation")));
            return v == null ? error(404, "Unknown translation") : json(200, v);
        }
        if (get && p.equals("/versions/latest.zip"))
            return file("application/zip", texts.zip(String.valueOf(r.query.get("translation"))));
        if (get && p.equals("/db/explain.zip"))
            return file("application/zip", texts.explainZip());
        // G. audio
        if (get && (x = match("/hw/(\\d+)-(\\d+)\\.mp3", p)) != null)
            return file("audio/mpeg", texts.audio(Integer.parseInt(x.group(1)), Integer.parseInt(x.group(2))));
        // Interstitial pictures (ad.ServerImageURL): /images/interstitials/<type>.png
        if (get && (x = match("/images/interstitials/(ad_free_for_life|promotion|ultimate_value_pack)\\.png", p)) != null)
            return image(x.group(1).length() / 20f, 0.6f, "png");
        // H. reading plans
        if (get && p.equals("/plans.json")) {
            List<Object> list = new ArrayList<>();
            for (Object o : plans) {
                Map<String, Object> plan = new LinkedHashMap<>((Map<String, Object>) o);
                plan.put("total_items", ((List<Object>) plan.remove("readings")).size());
                list.add(Json.obj("plan", plan));
            }
            return json(200, list);
        }
        if (get && (x = match("/plans/(\\d+)/details\\.json", p)) != null)
            return planDetails(Integer.parseInt(x.group(1)));
        if (get && (x = match("/plans/(\\d+)/photo/\\w+", p)) != null)
            return plan(Integer.parseInt(x.group(1))) == null ? null : image(Integer.parseInt(x.group(1)) * 0.29f % 1, 0.3f, "png");
        if (get && p.startsWith("/plans/") && r.user == null)
            return signIn();
        if (get && p.equals("/plans/subscriptions.json")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> s : r.user.subscriptions)
                list.add(Json.obj("plan_user", s));
            return json(200, list);
        }
        if (get && (x = match("/plans/subscribe/(\\d+)", p)) != null)
            return subscribe(r.user, Integer.parseInt(x.group(1)));
        if (get && (x = match("/plans/unsubscribe/(\\d+)", p)) != null) {
            Map<String, Object> s = subscription(r.user, Integer.parseInt(x.group(1)));
            if (s == null)
                return error(404, "Subscription not found");
            r.user.subscriptions.remove(s);
            s.put("status", "unsubscribed");
            return json(200, Json.obj("plan_user", s));
        }
        if (get && (x = match("/plans/mark_read/(\\d+)/(\\d+)\\.json", p)) != null)
            return markRead(r.user, Integer.parseInt(x.group(1)), Integer.parseInt(x.group(2)));
        return null;
    }

    static Reply signIn() {
        return error(401, "You need to sign in first.");
    }

    // ------------------------------------------------------------------ A. account

    private User byEmail(String email) {
        for (User u : users)
            if (String.valueOf(u.fields.get("email")).equalsIgnoreCase(email))
                return u;
        return null;
    }

    private Reply loggedIn(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder id = new StringBuilder();
        for (byte v : b)
            id.append(String.format("%02x", v));
        sessions.put(id.toString(), u.id);
        Reply reply = json(200, Json.obj("user", u.json()));
        reply.cookie = id.toString();
        return reply;
    }

    private Reply authenticate(Map<String, Object> body) {
        if (body.containsKey("access_token"))
            return error(401, "Facebook sign-in is not available on this server");
        User u = byEmail(String.valueOf(body.get("email")).trim());
        if (u == null || !u.password.equals(body.get("password")))
            return error(401, "Invalid email or password");
        return loggedIn(u);
    }

    /** Rails-style field errors for a new account (self null) or a profile change. */
    private Map<String, Object> validate(Map<String, Object> f, User self) {
        Map<String, Object> errors = new LinkedHashMap<>();
        if (self == null || f.containsKey("first_name"))
            if (String.valueOf(f.getOrDefault("first_name", "")).isBlank())
                errors.put("first_name", List.of("can't be blank"));
        if (self == null || f.containsKey("email")) {
            String email = String.valueOf(f.getOrDefault("email", "")).trim();
            User other = byEmail(email);
            if (email.isEmpty())
                errors.put("email", List.of("can't be blank"));
            else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                errors.put("email", List.of("is invalid"));
            else if (other != null && other != self)
                errors.put("email", List.of("has already been taken"));
        }
        if (self == null || f.containsKey("password")) {
            String pw = String.valueOf(f.getOrDefault("password", ""));
            if (pw.length() < 6)
                errors.put("password", List.of("is too short (minimum is 6 characters)"));
            else if (!pw.equals(f.get("password_confirmation")))
                errors.put("password_confirmation", List.of("doesn't match Password"));
        }
        return errors;
    }

    private static void applyProfile(User u, Map<String, Object> f) {
        for (String k : new String[] { "first_name", "last_name", "email", "birth_year", "gender", "email_opt_in" })
            if (f.get(k) != null)
                u.fields.put(k, f.get(k) instanceof String ? ((String) f.get(k)).trim() : f.get(k));
        if (f.get("password") != null)
            u.password = (String) f.get("password");
    }

    private Reply signup(Map<String, Object> f, String source) {
        Map<String, Object> errors = validate(f, null);
        if (!errors.isEmpty())
            return json(422, errors);
        User u = new User(users.size() + 1);
        applyProfile(u, f);
        if (source != null)
            u.fields.put("source", source);
        users.add(u);
        mail(u, "Welcome: please confirm your email address");
        return loggedIn(u);
    }

    private Reply updateProfile(User u, Map<String, Object> f) {
        Map<String, Object> errors = validate(f, u);
        if (!errors.isEmpty())
            return json(422, errors);
        applyProfile(u, f);
        return json(200, Json.obj("user", u.json()));
    }

    /** The multipart part user[photo] becomes the user's picture. */
    private Reply uploadPhoto(Req r, int id) {
        if (r.user == null)
            return signIn();
        if (r.user.id != id)
            return error(403, "You can only change your own photo");
        String type = String.valueOf(r.ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (b.find()) {
            String body = new String(r.raw, StandardCharsets.ISO_8859_1);
            for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0 || !part.substring(0, head).contains("name=\"user[photo]\""))
                    continue;
                Matcher ct = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(part.substring(0, head));
                String content = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                r.user.photo = content.getBytes(StandardCharsets.ISO_8859_1);
                r.user.photoType = ct.find() ? ct.group(1) : "image/jpeg";
                r.user.photoUpdatedAt = now();
                return json(200, Json.obj("user", r.user.json()));
            }
        }
        return json(422, Json.obj("photo", List.of("can't be blank")));
    }

    /** Public, so no cookie is needed; a user without a photo gets a plain default picture. */
    private Reply photo(int id) throws IOException {
        if (id < 1 || id > users.size())
            return null;
        User u = users.get(id - 1);
        return u.photo != null ? new Reply(200, u.photoType, u.photo) : image(0.6f, 0.1f, "jpeg");
    }

    /** The server's mail goes to standard output. */
    private static void mail(User u, String subject) {
        System.out.println("StubServer mail to " + u.fields.get("email") + ": " + subject);
    }

    private Reply forgotPassword(String email) {
        User u = byEmail(email);
        if (u == null)
            return text("text/plain", "No account was found for " + email + ".");
        mail(u, "Reset your password");
        return text("text/plain", "Instructions to reset your password have been sent to " + email + ".");
    }

    private Reply resendWelcome(User u) {
        if (u.verified)
            return json(200, Json.obj("status", "already verified"));
        mail(u, "Welcome: please confirm your email address");
        return json(200, Json.obj("status", "sent", "email", u.fields.get("email")));
    }

    // ------------------------------------------------------------------ B. purchases

    @SuppressWarnings("unchecked")
    private Map<String, Object> product(Object id) {
        for (Object o : products) {
            Map<String, Object> p = (Map<String, Object>) ((Map<String, Object>) o).get("product");
            if (String.valueOf(p.get("id")).equals(String.valueOf(id)) || String.valueOf(p.get("play_store_id")).equals(String.valueOf(id)))
                return p;
        }
        return null;
    }

    private Reply purchase(User u, Map<String, Object> body) {
        Map<String, Object> p = product(sub(body, "purchase").get("product_id"));
        if (p == null)
            return error(404, "Unknown product");
        Map<String, Object> t = sub(body, "transaction");
        Map<String, Object> row = Json.obj("product_id", p.get("id"), "status", "purchased",
                "processor_id", String.valueOf(t.getOrDefault("processor_id", "google")), "access_type", "purchase",
                "processor_trans_id", t.get("processor_trans_id"), "created_at", now());
        u.purchases.add(Json.obj("purchase", row));
        if ("pro".equals(p.get("category")))
            u.account = "pro";
        return json(200, Json.obj("purchase", row));
    }

    // ------------------------------------------------------------------ C. journals

    private static Map<String, Object> journal(User u, long id) {
        for (Map<String, Object> j : u.journals)
            if (((Number) j.get("id")).longValue() == id)
                return j;
        return null;
    }

    private Reply journalChanges(User u, String unixTime) {
        long since = num(unixTime, 0);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> j : u.journals)
            if (Instant.parse((String) j.get("updated_at")).getEpochSecond() >= since)
                list.add(Json.obj("journal", j));
        return json(200, Json.obj("journals", list));
    }

    private Reply createJournal(User u, Map<String, Object> body) {
        Map<String, Object> j = new LinkedHashMap<>(sub(body, "journal"));
        if (!List.of("highlight", "underline", "note").contains(j.get("category")))
            return error(422, "Category must be highlight, underline or note");
        String created = String.valueOf(j.get("created_at"));
        try {
            Instant.parse(created);
        } catch (DateTimeParseException e) {
            created = now();
        }
        j.put("id", nextJournalId++);
        j.put("translation", j.getOrDefault("translation", body.get("translation")));
        j.put("user_id", u.id);
        j.put("deleted", false);
        j.put("created_at", created);
        j.put("updated_at", now());
        u.journals.add(j);
        return json(200, Json.obj("journal", j));
    }

    private Reply updateJournal(Map<String, Object> j, Map<String, Object> body) {
        Map<String, Object> changes = sub(body, "journal");
        for (String fixed : new String[] { "id", "user_id", "created_at", "updated_at", "deleted" })
            changes.remove(fixed);
        if (changes.containsKey("category") && !List.of("highlight", "underline", "note").contains(changes.get("category")))
            return error(422, "Category must be highlight, underline or note");
        j.putAll(changes);
        j.put("deleted", false);
        j.put("updated_at", now());
        return json(200, Json.obj("journal", j));
    }

    // ------------------------------------------------------------------ D. ribbons

    private Reply addRibbon(User u, Map<String, Object> body) {
        Object book = body.get("start_book") != null ? body.get("start_book") : body.get("book");
        int chapter = num(body.get("start_chapter"), 0);
        if (book == null || chapter < 1)
            return error(422, "A ribbon needs a book and a chapter");
        String type = String.valueOf(body.getOrDefault("type", "chapter"));
        Object verse = body.get("start_verse");
        Map<String, Object> b = Json.obj("id", nextRibbonId++,
                "title", book + " " + chapter + (type.equals("verse") && verse != null ? ":" + verse : ""),
                "type", type, "book", book, "start_chapter", chapter, "section_id", body.get("section_id"), "start_verse", verse);
        u.ribbons.add(b);
        return json(200, b);
    }

    // ------------------------------------------------------------------ E. compare and questions

    /** The caller's columns (kept per user, or for everyone not signed in), slot switched. */
    private Reply compare(Req r) {
        List<String> cols = r.user != null ? r.user.compare : anonymousCompare;
        if (cols == null) {
            cols = new ArrayList<>(texts.translations());
            cols.remove("KJV");
            cols.add(0, "KJV");
            cols = new ArrayList<>(cols.subList(0, Math.min(4, cols.size())));
        }
        int slot = num(r.query.get("slot"), -1);
        String translation = r.query.get("translation");
        if (slot >= 0 && slot < 4 && translation != null) {
            while (cols.size() <= slot)
                cols.add(""); // a column not chosen yet stays empty
            cols.set(slot, translation.toUpperCase(Locale.ROOT));
        }
        if (r.user != null)
            r.user.compare = cols;
        else
            anonymousCompare = cols;
        int a = num(r.query.get("start_verse_id"), 0), b = num(r.query.get("end_verse_id"), a);
        List<Object> columns = new ArrayList<>();
        for (String code : cols)
            columns.add(texts.compareColumn(code, a, Math.max(a, b)));
        return json(200, columns);
    }

    @SuppressWarnings("unchecked")
    private Reply questions(int a, int b) {
        List<Object> list = new ArrayList<>();
        for (Object o : questions) {
            Map<String, Object> d = (Map<String, Object>) o;
            int start = num(d.get("start_verse_id"), 0);
            if (start < a || start > b)
                continue;
            Map<String, Object> q = Json.obj("id", d.get("id"), "user_id", d.get("user_id"), "start_verse_id", start,
                    "end_verse_id", d.get("end_verse_id"), "anonymous", d.getOrDefault("anonymous", false),
                    "approved", d.getOrDefault("approved", true), "chapter", start / 1000 % 1000);
            for (String k : QUESTION_STRINGS)
                q.put(k, d.get(k));
            q.put("book", texts.bookName(start / 1000000));
            q.putIfAbsent("category", "question");
            q.put("updated_at", d.getOrDefault("updated_at", d.get("created_at")));
            list.add(Json.obj("question", q));
        }
        return json(200, Json.obj("questions", list));
    }

    // ------------------------------------------------------------------ H. plans

    @SuppressWarnings("unchecked")
    private Map<String, Object> plan(int id) {
        for (Object o : plans)
            if (num(((Map<String, Object>) o).get("id"), -1) == id)
                return (Map<String, Object>) o;
        return null;
    }

    private String reference(int a, int b) {
        String book = texts.bookName(a / 1000000);
        int ch = a / 1000 % 1000;
        if (a / 1000 != b / 1000)
            return book + " " + ch + ":" + a % 1000 + " - " + texts.bookName(b / 1000000) + " " + b / 1000 % 1000 + ":" + b % 1000;
        if (a % 1000 == 1 && b % 1000 == texts.verseCount(a / 1000000, ch))
            return book + " " + ch;
        return book + " " + ch + ":" + a % 1000 + (a == b ? "" : "-" + b % 1000);
    }

    /** One flat item a reading; daily plans cycle through their items, one a day. */
    @SuppressWarnings("unchecked")
    private Reply planDetails(int id) {
        Map<String, Object> plan = plan(id);
        if (plan == null)
            return error(404, "Plan not found");
        List<Object> readings = (List<Object>) plan.get("readings");
        String category = String.valueOf(plan.get("category")).toUpperCase(Locale.ROOT);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        LocalDate first = today.minusDays(Math.floorMod(today.toEpochDay(), readings.size()));
        List<Object> items = new ArrayList<>();
        for (int k = 0; k < readings.size(); k++) {
            List<Object> range = (List<Object>) readings.get(k);
            int a = num(range.get(0), 0), b = num(range.get(1), 0);
            Map<String, Object> item = Json.obj("plan_id", id, "title", reference(a, b),
                    "start_book", texts.bookName(a / 1000000), "start_chapter", a / 1000 % 1000, "start_verse", a % 1000, "start_verse_id", a,
                    "end_book", texts.bookName(b / 1000000), "end_chapter", b / 1000 % 1000, "end_verse", b % 1000, "end_verse_id", b,
                    "sequence_id", k + 1);
            if (category.equals("DAILY VERSE") || category.equals("DEVOTIONAL"))
                item.put("run_date", first.plusDays(k) + "T00:00:00Z");
            items.add(item);
        }
        return json(200, Json.obj("details", items));
    }

    private static Map<String, Object> subscription(User u, int id) {
        for (Map<String, Object> s : u.subscriptions)
            if (num(s.get("subscription_id"), -1) == id)
                return s;
        return null;
    }

    private Reply subscribe(User u, int planId) {
        if (plan(planId) == null)
            return error(404, "Plan not found");
        for (Map<String, Object> s : u.subscriptions)
            if (num(s.get("plan_id"), -1) == planId && "active".equals(s.get("status")))
                return error(422, "Already subscribed");
        Map<String, Object> s = Json.obj("plan_id", planId, "status", "active", "subscription_id", nextSubscriptionId++, "last_sequence_id", 0);
        u.subscriptions.add(s);
        return json(200, Json.obj("product", Json.obj("plan_user", s)));
    }

    @SuppressWarnings("unchecked")
    private Reply markRead(User u, int subscriptionId, int sequence) {
        Map<String, Object> s = subscription(u, subscriptionId);
        if (s == null)
            return error(404, "Subscription not found");
        int total = ((List<Object>) plan(num(s.get("plan_id"), -1)).get("readings")).size();
        if (sequence < 1 || sequence > total)
            return error(422, "No reading " + sequence + " in this plan");
        Set<Integer> read = u.readItems.computeIfAbsent(subscriptionId, k -> new HashSet<>());
        read.add(sequence);
        s.put("last_sequence_id", Math.max(num(s.get("last_sequence_id"), 0), sequence));
        if (read.size() == total)
            s.put("status", "completed");
        return json(200, Json.obj("plan_user", s));
    }
}
