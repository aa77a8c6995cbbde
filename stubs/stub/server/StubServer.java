/*
 * Stand-in for the app's servers (the "whereis" directory, the login host and the "witty" API
 * server): a small JSON-RPC 2.0 server over HTTP POST on 127.0.0.1. Its data lives in memory,
 * loaded from stubs/seed.json, and changes only through the methods it serves. It tells the app
 * its own address wherever a reply carries server URLs.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {

    /** An answer with a JSON-RPC error object. */
    public static class RpcError extends RuntimeException {
        final int code;
        final JsonObject data;

        public RpcError(int code, String message, JsonObject data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    interface Method {
        JsonObject call(JsonObject params, String userId);
    }

    /** Failed logins of one e-mail address before its next login needs a captcha. */
    static final int FAILS_BEFORE_CAPTCHA = 3;

    final JsonObject data;
    private final Map<String, Method> methods = new HashMap<>();
    private final Map<String, Boolean> publicMethods = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Integer> failedLogins = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>();
    private final Random random = new Random();
    private String lastCaptchaId;
    private HttpServer http;
    private LimitMethods limits;
    /** Plain HTTP endpoints beside JSON-RPC (uploads, downloads), by path prefix. */
    final Map<String, com.sun.net.httpserver.HttpHandler> routes = new HashMap<>();
    String baseUrl;

    public StubServer(Path seed) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject();
        register();
    }

    /** Reads the seed from stubs/seed.json under the given project folder. */
    public static StubServer fromProject(String projectDir) throws IOException {
        return new StubServer(Paths.get(projectDir, "stubs", "seed.json"));
    }

    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        log("listening on " + baseUrl);
        return baseUrl;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    public String url() {
        return baseUrl;
    }

    /** The live data, for a test or a person to read (e.g. the e-mailed codes it keeps). */
    public synchronized JsonObject data() {
        return data;
    }

    /** The code on the last captcha made, as a person reads it off the image (null once used). */
    public synchronized String lastCaptchaCode() {
        return captchas.get(lastCaptchaId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        for (Map.Entry<String, com.sun.net.httpserver.HttpHandler> route : routes.entrySet()) {
            if (exchange.getRequestURI().getPath().replaceAll("/+", "/").startsWith(route.getKey())) {
                route.getValue().handle(exchange);
                return;
            }
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonObject reply = new JsonObject();
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            reply.add("id", request.get("id"));
            reply.addProperty("jsonrpc", "2.0");
            reply.add("result", dispatch(request));
        } catch (RpcError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            if (e.data != null) {
                error.add("data", e.data);
            }
            reply.add("error", error);
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", -32603);
            error.addProperty("message", "Internal error: " + e);
            reply.add("error", error);
        }
        if (!reply.has("id") || reply.get("id").isJsonNull()) {
            reply.addProperty("id", "0");
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    synchronized JsonObject dispatch(JsonObject request) {
        String name = request.has("method") ? request.get("method").getAsString() : "";
        JsonObject params = request.has("params") && request.get("params").isJsonObject()
                ? request.getAsJsonObject("params") : new JsonObject();
        log("<- " + name + " " + params);
        Method method = methods.get(name);
        if (method == null) {
            throw new RpcError(-32601, "Method not found: " + name, null);
        }
        if (data.get("maintenance").getAsBoolean()) {
            throw new RpcError(-99999, "The service is under maintenance.", null);
        }
        String userId = null;
        if (!publicMethods.containsKey(name)) {
            userId = sessions.get(str(params, "session_id"));
            if (userId == null) {
                throw new RpcError(-32001, "Your session has expired, please log in again.", null);
            }
            limits.check(name, params, userId);
        }
        return method.call(params, userId);
    }

    /**
     * Each job's methods live in a class of their own beside this one (e.g. AccountMethods),
     * registered here with open(...) for methods that need no session and secured(...) for the rest.
     */
    private void register() {
        open("server_get_time", (p, u) -> result("current_time", now()));
        open("agent_get_native_witty", (p, u) -> {
            JsonObject r = new JsonObject();
            for (String key : new String[] {"witty_url", "login_host_url", "app_url"}) {
                r.addProperty(key, baseUrl);
            }
            r.addProperty("file_upload_url", baseUrl + "fileupload");
            r.addProperty("profile_upload_url", baseUrl + "profileupload");
            // Its own address, where it serves no websocket: the app's sockets fail and it polls.
            r.addProperty("web_socket_url", baseUrl.replace("http:", "ws:") + "socket");
            r.addProperty("whereis_web_socket_url", baseUrl.replace("http:", "ws:") + "socket");
            return r;
        });
        open("user_get_identifier", (p, u) -> {
            JsonObject r = result("identifier", UUID.randomUUID().toString());
            r.addProperty("ip_address", "127.0.0.1");
            return r;
        });
        open("user_login", this::login);
        secured("user_logout", (p, u) -> {
            sessions.remove(str(p, "session_id"));
            return result("status", "1");
        });
        new CaptchaMethods(this).register();
        new PasswordMethods(this).register();
        new DashboardMethods(this).register();
        limits = new LimitMethods(this);
        limits.register();
        new ProfileMethods(this).register();
        new TaskListMethods(this).register();
        new SignupMethods(this).register();
        new PeopleMethods(this).register();
        ThreadMethods threads = new ThreadMethods(this);
        threads.register();
        new TaskPartsMethods(this, threads).register();
        new TeamMethods(this).register();
        new CreateMethods(this, threads).register();
        new ActionMethods(this, threads).register();
        new SecureContactMethods(this).register();
        new TeamJoinMethods(this).register();
        new WorklogAndPictureMethods(this, threads).register();
        new ShareMethods(this).register();
    }

    private JsonObject login(JsonObject p, String ignored) {
        String email = str(p, "email").trim().toLowerCase();
        int fails = failedLogins.getOrDefault(email, 0);
        if (fails >= FAILS_BEFORE_CAPTCHA) {
            String code = captchas.remove(str(p, "captcha_id"));
            if (code == null || !code.equalsIgnoreCase(str(p, "captcha_code"))) {
                throw new RpcError(-32007, "Please enter the characters shown in the image.", newCaptcha());
            }
        }
        JsonObject user = userByEmail(email);
        if (user == null && !email.isEmpty()) {
            JsonObject r = new JsonObject(); // no account with this e-mail: the app offers signing up
            r.addProperty("is_signup_required", 1);
            return r;
        }
        if (user == null || !str(user, "password").equalsIgnoreCase(str(p, "password"))) {
            failedLogins.put(email, fails + 1);
            throw new RpcError(-32005, "The e-mail or password is incorrect.",
                    fails + 1 >= FAILS_BEFORE_CAPTCHA ? newCaptcha() : null);
        }
        failedLogins.remove(email);
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionId, str(user, "user_id"));
        JsonObject r = new JsonObject();
        for (String key : new String[] {"first_name", "last_name", "user_alias", "user_id", "designation",
                "thumbnail_url", "password_type"}) {
            r.addProperty(key, str(user, key));
        }
        r.addProperty("magic_word", str(user, "user_id") + "-magic");
        r.addProperty("version", str(user, "user_id"));
        r.addProperty("is_email_verification_pending", user.get("is_email_verification_pending").getAsInt());
        r.addProperty("verify_in_days", 7);
        r.addProperty("session_id", sessionId);
        r.addProperty("language", "en_us");
        r.add("company", companyOf(user));
        if (user.has("login_allowed_till")) {
            r.addProperty("login_allowed_till", str(user, "login_allowed_till"));
        }
        return r;
    }

    JsonObject newCaptcha() {
        String code = Integer.toString(10000 + random.nextInt(90000));
        String id = UUID.randomUUID().toString();
        captchas.put(id, code);
        lastCaptchaId = id;
        log("captcha " + id + " shows " + code);
        JsonObject c = new JsonObject();
        c.addProperty("captcha_id", id);
        c.addProperty("captcha_img_code", drawCode(code));
        return c;
    }

    /** The captcha's code drawn as a PNG, base64-encoded. */
    static String drawCode(String code) {
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
        g.drawString(code, 18, 29);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    JsonObject userByEmail(String email) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (str(e.getAsJsonObject(), "email").equalsIgnoreCase(email)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject companyOf(JsonObject user) {
        for (JsonElement e : data.getAsJsonArray("companies")) {
            if (str(e.getAsJsonObject(), "id").equals(str(user, "company_id"))) {
                return e.getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    void open(String name, Method method) {
        methods.put(name, method);
        publicMethods.put(name, true);
    }

    void secured(String name, Method method) {
        methods.put(name, method);
    }

    /** The method registered under the name, for a class that serves more cases of it. */
    Method method(String name) {
        return methods.get(name);
    }

    static JsonObject result(String key, String value) {
        JsonObject r = new JsonObject();
        r.addProperty(key, value);
        return r;
    }

    /** Whether the array holds the value; a missing array holds nothing. */
    static boolean contains(JsonArray a, String value) {
        if (a == null) {
            return false;
        }
        for (JsonElement e : a) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** The user's role in the team's "members" (as seeded: 1 creator, 2 admin, …), 0 for none. */
    static int role(JsonObject team, String userId) {
        JsonObject members = team.getAsJsonObject("members");
        return members.has(userId) ? members.get(userId).getAsInt() : 0;
    }

    /** The team with this uid. */
    JsonObject team(String uid) {
        for (JsonElement e : data.getAsJsonArray("teams")) {
            if (str(e.getAsJsonObject(), "uid").equals(uid)) {
                return e.getAsJsonObject();
            }
        }
        throw new RpcError(-32011, "This team does not exist.", null);
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    /** SHA-256 as lower-case hex, as the app sends passwords. */
    public static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void log(String line) {
        System.out.println("[stub-server] " + line);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = fromProject(args.length > 0 ? args[0] : ".");
        server.start();
    }
}
