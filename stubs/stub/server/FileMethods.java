/*
 * The server stand-in's files (job C4): the upload endpoint (a multipart POST to file_upload_url
 * with magic_word, user_id, is_draft, json_id and file) keeps the file's bytes in the "files"
 * data as a draft of its uploader; a reply that names it in its file_entry_list attaches it to
 * that thread (ThreadMethods asks attach/entries); the download path
 * filedownload/{magic word}/{user id}/{file owner id}/0/{file uid} serves the bytes back to a
 * reader of that thread, and an attached image's thumbnail URL (filedownload/thumbnail/{uid}.{type})
 * serves it to anyone holding that URL; file_get_image_list lists a thread's attached images.
 */
package stub.server;

import static stub.server.StubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class FileMethods {

    /** The server refuses a single upload above this size (HTTP 413), as the app's 50 MB rule. */
    static final long MAX_BYTES = 50L * 1024 * 1024;

    private final StubServer server;
    private final ThreadMethods threads;
    private final JsonObject data;

    FileMethods(StubServer server, ThreadMethods threads) {
        this.server = server;
        this.threads = threads;
        this.data = server.data;
        if (!data.has("files")) {
            data.add("files", new JsonArray());
        }
    }

    void register() {
        server.routes.put("/fileupload", this::upload);
        server.routes.put("/filedownload/", this::download);
        server.open("file_get_image_list", this::imageList);
    }

    JsonObject file(String uid) {
        for (JsonElement e : data.getAsJsonArray("files")) {
            if (str(e.getAsJsonObject(), "uid").equals(uid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The uids a post's file_entry_list ({"0": {"uid", "is_inline"}, …}) names, now attached to
     * the thread: each must be a draft the poster uploaded.
     */
    JsonArray attach(JsonObject fileEntryList, String userId, String taskUid) {
        JsonArray uids = new JsonArray();
        for (Map.Entry<String, JsonElement> e : fileEntryList.entrySet()) {
            String uid = str(e.getValue().getAsJsonObject(), "uid");
            JsonObject f = file(uid);
            if (f == null || !str(f, "owner").equals(userId) || !str(f, "task").isEmpty()) {
                throw new StubServer.RpcError(-32602, "The attachment " + uid + " is not a draft of yours.", null);
            }
            uids.add(uid);
        }
        for (JsonElement uid : uids) {
            file(uid.getAsString()).addProperty("task", taskUid);
        }
        return uids;
    }

    /** A thread's file_entry_list for these uids, keyed "0".."n-1". */
    JsonObject entries(JsonArray uids, String ownerMagicWord) {
        JsonObject list = new JsonObject();
        for (JsonElement uid : uids) {
            JsonObject f = file(uid.getAsString());
            JsonObject entry = new JsonObject();
            entry.addProperty("uid", str(f, "uid"));
            entry.addProperty("name", str(f, "name"));
            entry.addProperty("file_type", str(f, "file_type"));
            entry.addProperty("size", f.get("size").getAsLong());
            entry.addProperty("thumbnail_url", thumbnailUrl(f));
            entry.addProperty("magic_word", ownerMagicWord);
            entry.addProperty("is_media", isImage(f) ? 1 : 0);
            list.add(Integer.toString(list.size()), entry);
        }
        return list;
    }

    private static boolean isImage(JsonObject f) {
        return str(f, "file_type").matches("(?i)png|jpe?g|gif|bmp|webp");
    }

    private String thumbnailUrl(JsonObject f) {
        return isImage(f) ? server.baseUrl + "filedownload/thumbnail/" + str(f, "uid") + "." + str(f, "file_type") : "";
    }

    // ---- the upload endpoint ----

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            send(exchange, 400, "text/plain", "multipart/form-data expected".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> fields = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        Map<String, byte[]> fileParts = new HashMap<>();
        parse(body, type.substring(at + "boundary=".length()), fields, fileNames, fileParts);
        JsonObject reply = new JsonObject();
        synchronized (server) {
            String userId = fields.getOrDefault("user_id", "");
            byte[] bytes = fileParts.get("file");
            if (bytes != null && bytes.length > MAX_BYTES) {
                send(exchange, 413, "text/plain", "Request entity too large".getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply.addProperty("id", fields.getOrDefault("json_id", ""));
            if (userId.isEmpty() || !fields.getOrDefault("magic_word", "").equals(userId + "-magic")) {
                reply.add("error", error(-32001, "The user or magic word is not known."));
            } else if (bytes == null) {
                reply.add("error", error(-32602, "No file was sent."));
            } else {
                String name = fileNames.get("file");
                JsonObject f = new JsonObject();
                f.addProperty("uid", UUID.randomUUID().toString().replace("-", ""));
                f.addProperty("name", name);
                f.addProperty("file_type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
                f.addProperty("size", bytes.length);
                f.addProperty("owner", userId);
                f.addProperty("task", "");
                f.addProperty("team", "");
                f.addProperty("modified", StubServer.now());
                f.addProperty("is_fully_uploaded", 1);
                f.addProperty("bytes", Base64.getEncoder().encodeToString(bytes));
                data.getAsJsonArray("files").add(f);
                StubServer.log("upload " + name + " (" + bytes.length + " bytes) by " + userId + " as " + str(f, "uid"));
                reply.addProperty("uid", str(f, "uid"));
                reply.addProperty("thumbnail_url", thumbnailUrl(f));
            }
        }
        send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject error(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        return e;
    }

    /** Splits a multipart/form-data body into its text fields and file parts (by field name). */
    private static void parse(byte[] body, String boundary, Map<String, String> fields,
                              Map<String, String> fileNames, Map<String, byte[]> files) {
        // ISO-8859-1 keeps one char per byte, so string positions are byte positions.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(start, headersEnd);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            if (fileName != null) {
                fileNames.put(name, fileName);
                files.put(name, content);
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
    }

    // ---- the download path ----

    /**
     * filedownload/{magic word}/{user id}/{file owner id}/0/{uid}: the magic word is the file
     * owner's, the user a reader of the thread the file is attached to. thumbnail/{uid}.{type}
     * serves an attached image to anyone holding its URL.
     */
    private void download(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().replaceAll("/+", "/").split("/");
        byte[] bytes = null;
        String name = "";
        synchronized (server) {
            JsonObject f = file(parts[parts.length - 1].replaceFirst("\\..*$", ""));
            boolean allowed = false;
            if (f != null && !str(f, "task").isEmpty()) {
                JsonObject task = threads.task(str(f, "task"));
                if (parts.length == 4 && parts[2].equals("thumbnail")) {
                    // For a thumbnail URL the stub sends back the whole stored file, decoded below
                    // from "bytes", and makes no smaller picture, unlike a real thumbnail, which
                    // is a reduced copy of the image.
                    allowed = isImage(f);
                } else if (parts.length == 7 && task != null) {
                    allowed = parts[2].equals(parts[4] + "-magic") && parts[4].equals(str(task, "poster"))
                            && task.getAsJsonArray("readers").contains(new com.google.gson.JsonPrimitive(parts[3]));
                }
            }
            if (allowed) {
                bytes = Base64.getDecoder().decode(str(f, "bytes"));
                name = str(f, "name");
            }
        }
        if (bytes == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
        String type = java.net.URLConnection.guessContentTypeFromName(name);
        send(exchange, 200, type == null ? "application/octet-stream" : type, bytes);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] out) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    // ---- file_get_image_list ----

    /**
     * The images attached to a thread (data.message_uid, the task or one of its comments), for
     * a reader named by user_id and magic_word, under file_entry_list with uid and thumbnail_url.
     */
    private JsonObject imageList(JsonObject p, String ignored) {
        String userId = str(p, "user_id");
        if (userId.isEmpty() || !str(p, "magic_word").equals(userId + "-magic")) {
            throw new StubServer.RpcError(-32001, "The user or magic word is not known.", null);
        }
        JsonObject d = p.has("data") ? p.getAsJsonObject("data") : new JsonObject();
        String taskUid = str(d, "message_uid");
        for (JsonElement e : data.getAsJsonArray("comments")) {
            if (str(e.getAsJsonObject(), "uid").equals(taskUid)) {
                taskUid = str(e.getAsJsonObject(), "parent");
            }
        }
        JsonObject task = threads.task(taskUid);
        if (task == null || !task.getAsJsonArray("readers").contains(new com.google.gson.JsonPrimitive(userId))) {
            throw new StubServer.RpcError(-32011, "You are not a reader of this message.", null);
        }
        JsonObject list = new JsonObject();
        for (JsonElement e : data.getAsJsonArray("files")) {
            JsonObject f = e.getAsJsonObject();
            if (str(f, "task").equals(taskUid) && isImage(f)) {
                JsonObject entry = new JsonObject();
                entry.addProperty("uid", str(f, "uid"));
                entry.addProperty("thumbnail_url", thumbnailUrl(f));
                list.add(Integer.toString(list.size()), entry);
            }
        }
        JsonObject r = new JsonObject();
        r.add("file_entry_list", list);
        return r;
    }
}
