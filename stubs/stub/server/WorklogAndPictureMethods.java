/*
 * Stand-in methods for work logs and pictures (jobs C10, C11). Work logs: worklog_add adds the
 * minutes between start_time and pause_time (operation "add") or takes off whole hours (operation
 * "remove") for a task and a user, kept in "worklogs" as {task uid: {user id: minutes}}.
 * Pictures: a multipart POST of "profile_image" to /profileupload is stored in memory and served
 * back at /picture/<file_entry_uid>.jpg; user_profile_image_update and team_profile_image_update
 * make an uploaded picture the user's or the team's picture (its thumbnail_url).
 */
package stub.server;

import static stub.server.StubServer.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

class WorklogAndPictureMethods {

    /** The largest picture the upload takes, as the app allows. */
    static final int MAX_PICTURE_BYTES = 8 * 1024 * 1024;
    /** A request whose values the server refuses. */
    static final int INVALID = -32602;

    private final StubServer server;
    private final ThreadMethods threads;
    /** The uploaded pictures' bytes by file_entry_uid; their owner and size are in "pictures". */
    private final Map<String, byte[]> pictures = new HashMap<>();

    WorklogAndPictureMethods(StubServer server, ThreadMethods threads) {
        this.server = server;
        this.threads = threads;
        if (!server.data.has("worklogs")) {
            server.data.add("worklogs", new JsonObject());
        }
        if (!server.data.has("pictures")) {
            server.data.add("pictures", new JsonObject());
        }
    }

    void register() {
        server.secured("worklog_add", this::worklog);
        server.secured("user_profile_image_update", this::userPicture);
        // Sent with the team's magic word and the caller's user_id, not with a session.
        server.open("team_profile_image_update", this::teamPicture);
        server.routes.put("/profileupload", this::upload);
        server.routes.put("/picture/", this::picture);
    }

    // ---- work logs ----

    /** The minutes a user has logged on a task. */
    int minutes(String taskUid, String userId) {
        JsonObject task = server.data.getAsJsonObject("worklogs").getAsJsonObject(taskUid);
        return task != null && task.has(userId) ? task.get(userId).getAsInt() : 0;
    }

    private JsonObject worklog(JsonObject p, String me) {
        JsonObject task = threads.task(str(p, "message_uid"));
        if (task == null) {
            throw new StubServer.RpcError(-32010, "The message does not exist.", null);
        }
        // A doer named by user_id, else the caller; either must be a reader of the task.
        String userId = str(p, "user_id").isEmpty() ? me : str(p, "user_id");
        if (!task.getAsJsonArray("readers").toString().contains("\"" + me + "\"")
                || !task.getAsJsonArray("readers").toString().contains("\"" + userId + "\"")) {
            throw new StubServer.RpcError(-32011, "You are not a reader of this task.", null);
        }
        int logged = minutes(str(task, "uid"), userId);
        int change;
        String message;
        if (str(p, "operation").equals("add")) {
            change = minutesBetween(str(p, "start_time"), str(p, "pause_time"));
            if (change <= 0) {
                throw new StubServer.RpcError(INVALID, "The pause time must be after the start time.", null);
            }
            message = "Logged " + hours(change) + " hours.";
        } else if (str(p, "operation").equals("remove")) {
            int hours;
            try {
                hours = Integer.parseInt(str(p, "hours"));
            } catch (NumberFormatException e) {
                hours = 0;
            }
            if (hours <= 0) {
                throw new StubServer.RpcError(INVALID, "Choose the hours to remove.", null);
            }
            if (hours * 60 > logged) {
                throw new StubServer.RpcError(INVALID, "Only " + hours(logged) + " hours are logged.", null);
            }
            change = -hours * 60;
            message = "Removed " + hours + " hours.";
        } else {
            throw new StubServer.RpcError(INVALID, "Invalid params: operation must be add or remove.", null);
        }
        JsonObject logs = server.data.getAsJsonObject("worklogs");
        if (!logs.has(str(task, "uid"))) {
            logs.add(str(task, "uid"), new JsonObject());
        }
        logs.getAsJsonObject(str(task, "uid")).addProperty(userId, logged + change);
        JsonObject r = StubServer.result("message", message);
        r.addProperty("total_work_minutes", logged + change);
        return r;
    }

    private static int minutesBetween(String start, String pause) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return (int) ((f.parse(pause).getTime() - f.parse(start).getTime()) / 60000);
        } catch (ParseException e) {
            throw new StubServer.RpcError(INVALID, "Invalid params: times are yyyy-MM-dd HH:mm:ss.", null);
        }
    }

    private static String hours(int minutes) {
        return String.format(java.util.Locale.ROOT, "%.2f", minutes / 60.0);
    }

    // ---- pictures ----

    /**
     * A multipart POST: the "profile_image" file part and the text fields id and session_id (a
     * user's picture) or magic_word, team_uid, team_owner_id and user_id (a team's picture).
     */
    private void upload(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        try {
            Map<String, byte[]> parts = parts(body, type);
            reply.addProperty("id", parts.containsKey("id") ? new String(parts.get("id"), StandardCharsets.UTF_8) : "0");
            reply.add("result", store(parts));
        } catch (StubServer.RpcError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            reply.add("error", error);
            if (!reply.has("id")) {
                reply.addProperty("id", "0");
            }
        }
        send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject store(Map<String, byte[]> parts) {
        String owner;
        synchronized (server) {
            owner = uploader(parts);
        }
        byte[] image = parts.get("profile_image");
        if (image == null) {
            throw new StubServer.RpcError(INVALID, "Invalid params: no profile_image.", null);
        }
        if (image.length > MAX_PICTURE_BYTES) {
            throw new StubServer.RpcError(INVALID, "The picture is larger than 8 MB.", null);
        }
        BufferedImage read;
        try {
            read = ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException e) {
            read = null;
        }
        if (read == null) {
            throw new StubServer.RpcError(INVALID, "The file is not a picture.", null);
        }
        String uid = UUID.randomUUID().toString().replace("-", "");
        synchronized (server) {
            pictures.put(uid, image);
            JsonObject picture = new JsonObject();
            picture.addProperty("owner", owner);
            picture.addProperty("width", read.getWidth());
            picture.addProperty("height", read.getHeight());
            server.data.getAsJsonObject("pictures").add(uid, picture);
        }
        StubServer.log("picture " + uid + " " + read.getWidth() + "x" + read.getHeight() + " from " + owner);
        JsonObject r = StubServer.result("file_entry_uid", uid);
        r.addProperty("image_url", url(uid));
        return r;
    }

    /** The user who uploads: by session, or for a team by user_id with the team's magic word. */
    private String uploader(Map<String, byte[]> parts) {
        if (parts.containsKey("session_id")) {
            String me = server.sessions.get(new String(parts.get("session_id"), StandardCharsets.UTF_8));
            if (me == null) {
                throw new StubServer.RpcError(-32001, "Your session has expired, please log in again.", null);
            }
            return me;
        }
        JsonObject p = new JsonObject();
        for (String key : new String[] {"magic_word", "team_uid", "user_id"}) {
            p.addProperty(key, parts.containsKey(key) ? new String(parts.get(key), StandardCharsets.UTF_8) : "");
        }
        teamManagedBy(p);
        return str(p, "user_id");
    }

    private String url(String uid) {
        return server.url() + "picture/" + uid + ".jpg";
    }

    private JsonObject userPicture(JsonObject p, String me) {
        JsonObject picture = picture(str(p, "file_entry_uid"), me);
        for (JsonElement e : server.data.getAsJsonArray("users")) {
            if (str(e.getAsJsonObject(), "user_id").equals(me)) {
                e.getAsJsonObject().addProperty("thumbnail_url", url(str(p, "file_entry_uid")));
            }
        }
        return thumbnails(str(p, "file_entry_uid"), picture);
    }

    private JsonObject teamPicture(JsonObject p, String ignored) {
        JsonObject team = teamManagedBy(p);
        JsonObject picture = picture(str(p, "file_entry_uid"), str(p, "user_id"));
        team.addProperty("thumbnail_url", url(str(p, "file_entry_uid")));
        return thumbnails(str(p, "file_entry_uid"), picture);
    }

    /** An uploaded picture of this user's. */
    private JsonObject picture(String uid, String owner) {
        JsonObject picture = server.data.getAsJsonObject("pictures").getAsJsonObject(uid);
        if (picture == null || !str(picture, "owner").equals(owner)) {
            throw new StubServer.RpcError(INVALID, "The picture was not uploaded.", null);
        }
        return picture;
    }

    private JsonObject thumbnails(String uid, JsonObject picture) {
        JsonObject urls = new JsonObject();
        urls.addProperty("0", url(uid));
        JsonObject r = new JsonObject();
        r.add("thumbnail_url", urls);
        r.addProperty("width", picture.get("width").getAsInt());
        r.addProperty("height", picture.get("height").getAsInt());
        return r;
    }

    /** The team named by team_uid, when user_id is its creator or an admin and magic_word is the team's. */
    private JsonObject teamManagedBy(JsonObject p) {
        for (JsonElement e : server.data.getAsJsonArray("teams")) {
            JsonObject team = e.getAsJsonObject();
            if (str(team, "uid").equals(str(p, "team_uid")) && str(p, "magic_word").equals(str(team, "uid") + "-magic")) {
                JsonObject members = team.getAsJsonObject("members");
                int role = members.has(str(p, "user_id")) ? members.get(str(p, "user_id")).getAsInt() : 0;
                if (role == 1 || role == 2) {
                    return team;
                }
                throw new StubServer.RpcError(-32002, "Access denied: only the team's creator and admins change its picture.", null);
            }
        }
        throw new StubServer.RpcError(-32011, "This team does not exist.", null);
    }

    private void picture(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().close();
        String name = exchange.getRequestURI().getPath().substring("/picture/".length()).replace(".jpg", "");
        byte[] image;
        synchronized (server) {
            image = pictures.get(name);
        }
        if (image == null) {
            send(exchange, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "image/jpeg", image);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] out) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The parts of a multipart/form-data body by name (the file's bytes as sent). */
    static Map<String, byte[]> parts(byte[] body, String contentType) {
        if (contentType == null || !contentType.contains("boundary=")) {
            throw new StubServer.RpcError(INVALID, "Invalid request: not multipart/form-data.", null);
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        // ISO-8859-1 maps every byte to one char, so indexes in the text are indexes in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int at = text.indexOf(boundary);
        while (at >= 0) {
            int start = at + boundary.length();
            if (text.startsWith("--", start)) {
                break;
            }
            int next = text.indexOf("\r\n" + boundary, start);
            if (next < 0) {
                break;
            }
            String part = text.substring(start, next);
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0) {
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"")
                        .matcher(part.substring(0, headersEnd));
                if (name.find()) {
                    parts.put(name.group(1), part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            at = next + 2;
        }
        return parts;
    }
}
