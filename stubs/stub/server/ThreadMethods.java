/*
 * The server stand-in's methods for a task or chat thread (jobs C1-C3): the thread with its
 * comments, each user's seen state, an update log per task for the live view, who is typing,
 * replies, new chats and the #hashtag suggestions (the @mention ones are ProfileMethods'). All from the data in seed.json
 * ("tasks", "comments", "seen", "hash_tags") and what these methods add to it ("updates", "typing",
 * "saved_filters", "chats").
 */
package stub.server;

import static stub.server.StubServer.str;
import static stub.server.StubServer.contains;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class ThreadMethods {

    /** A user counts as typing this long after saying so. */
    static final long TYPING_MILLIS = 10000;

    private final StubServer server;
    private final JsonObject data;
    /** Per session and view id: the threads that view shows, as its last full live view request named them. */
    private final Map<String, Set<String>> views = new HashMap<>();
    /** The attachments of replies (job C4). */
    final FileMethods files;
    /** Adds each user's reactions, favourite and mute to a root (ActionMethods). */
    ActionMethods actions;
    /** Readers and guests, subtasks, doers with dates, qualities (jobs C7-C9); set by TaskPartsMethods. */
    TaskPartsMethods parts;

    ThreadMethods(StubServer server) {
        this.server = server;
        this.data = server.data;
        this.files = new FileMethods(server, this);
        for (String key : new String[] {"updates", "chats"}) {
            if (!data.has(key)) {
                data.add(key, new JsonArray());
            }
        }
        for (String key : new String[] {"typing", "saved_filters", "seen"}) {
            if (!data.has(key)) {
                data.add(key, new JsonObject());
            }
        }
        if (!data.has("comments")) {
            data.add("comments", new JsonArray());
        }
    }

    void register() {
        server.secured("message_get_details", this::getDetails);
        server.secured("message_get_chat_details", this::getChatDetails);
        server.secured("task_readers", this::taskReaders);
        server.secured("server_get_updates", this::getUpdates);
        server.secured("message_typing_status", this::typingStatus);
        server.secured("server_save_filters", (p, u) -> {
            data.getAsJsonObject("saved_filters").add(u, p.deepCopy());
            data.getAsJsonObject("saved_filters").getAsJsonObject(u).remove("session_id");
            return StubServer.result("status", "1");
        });
        server.secured("message_add", this::addMessage);
        server.secured("autocomplete_get_hash_tags", this::hashTags);
        files.register();
    }

    // ---- the data ----

    JsonObject task(String uid) {
        for (String key : new String[] {"tasks", "chats"}) {
            for (JsonElement e : data.getAsJsonArray(key)) {
                if (str(e.getAsJsonObject(), "uid").equals(uid)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    JsonObject user(String id) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (str(e.getAsJsonObject(), "user_id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The comments of a thread, oldest first. */
    List<JsonObject> comments(String taskUid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("comments")) {
            if (str(e.getAsJsonObject(), "parent").equals(taskUid)) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private JsonObject readable(String taskUid, String userId) {
        JsonObject task = task(taskUid);
        if (task == null) {
            throw new StubServer.RpcError(-32010, "The message does not exist.", null);
        }
        if (!contains(task.getAsJsonArray("readers"), userId)) {
            throw new StubServer.RpcError(-32011, "You are not a reader of this message.", null);
        }
        return task;
    }

    private JsonArray seen(String userId) {
        JsonObject seen = data.getAsJsonObject("seen");
        if (!seen.has(userId)) {
            seen.add(userId, new JsonArray());
        }
        return seen.getAsJsonArray(userId);
    }

    /** The live view's clock: server millis, never twice the same for two updates. */
    long nextSeq() {
        long seq = Math.max(System.currentTimeMillis(), seq() + 1);
        data.addProperty("update_seq", seq);
        return seq;
    }

    /** The time of the newest update, or now when later. */
    private long seq() {
        long last = data.has("update_seq") ? data.get("update_seq").getAsLong() : 0;
        return Math.max(last, System.currentTimeMillis());
    }

    // ---- the reply shapes ----

    JsonObject poster(String userId) {
        JsonObject u = user(userId);
        JsonObject p = new JsonObject();
        p.addProperty("id", userId);
        p.addProperty("alias", u == null ? "" : str(u, "user_alias"));
        p.addProperty("first_name", u == null ? "" : str(u, "first_name"));
        p.addProperty("last_name", u == null ? "" : str(u, "last_name"));
        p.addProperty("thumbnail_url", u == null ? "" : str(u, "thumbnail_url"));
        p.addProperty("is_confidential", 0);
        return p;
    }

    JsonObject commentJson(JsonObject c, String userId) {
        JsonObject m = new JsonObject();
        m.addProperty("message_uid", str(c, "uid"));
        m.addProperty("parent_uid", str(c, "parent"));
        m.addProperty("message_type", "m");
        m.addProperty("message_body", str(c, "body"));
        m.addProperty("created_date", str(c, "created"));
        m.addProperty("is_read", contains(seen(userId), str(c, "uid")) ? 1 : 0);
        m.add("poster", poster(str(c, "poster")));
        if (c.has("files")) {
            m.add("file_entry_list", files.entries(c.getAsJsonArray("files"), str(task(str(c, "parent")), "poster") + "-magic"));
        }
        return m;
    }

    JsonObject rootJson(JsonObject task, String userId) {
        JsonObject m = new JsonObject();
        m.addProperty("message_uid", str(task, "uid"));
        m.addProperty("message_type", task.has("type") ? str(task, "type") : "t");
        m.addProperty("subject", str(task, "subject"));
        m.addProperty("message_body", str(task, "body"));
        m.addProperty("created_date", task.has("created") ? str(task, "created") : "2026-11-30 08:00:00");
        m.addProperty("importance", task.has("importance") ? task.get("importance").getAsInt() : 0);
        m.addProperty("is_read", contains(seen(userId), str(task, "uid")) ? 1 : 0);
        m.addProperty("has_task_add_rights", contains(task.getAsJsonArray("readers"), userId) ? 1 : 0);
        m.addProperty("is_deleted", task.has("trashed") && contains(task.getAsJsonArray("trashed"), userId) ? 1 : 0);
        m.add("poster", poster(str(task, "poster")));
        JsonArray doers = task.has("doers") ? task.getAsJsonArray("doers") : new JsonArray();
        m.addProperty("n_doers", doers.size());
        JsonObject doerList = new JsonObject();
        for (int i = 0; i < doers.size(); i++) {
            JsonObject doer = new JsonObject();
            doer.add("user", poster(doers.get(i).getAsString()));
            doerList.add(Integer.toString(i), doer);
        }
        m.add("doer_list", doerList);
        if (parts != null) {
            parts.addTo(m, task, userId);
        }
        // The words the task's team uses for a task, its doers and its guests.
        JsonObject alias = new JsonObject();
        alias.addProperty("message", str(m, "message_type").equals("ch") ? "Chat" : "Task");
        alias.addProperty("doer", "doer");
        alias.addProperty("guest", "guest");
        m.add("alias", alias);
        if (actions != null) {
            actions.decorate(m, task, userId);
        }
        return m;
    }

    private static JsonObject keyed(List<JsonObject> items) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < items.size(); i++) {
            o.add(Integer.toString(i), items.get(i));
        }
        return o;
    }

    /**
     * The thread as message_get_details answers it: "detail" gives the root with the newest
     * n_comments comments, "prev" the n_comments before the comment named, "next" those after it.
     */
    private JsonObject thread(JsonObject task, String userId, String requestType, String fromUid, int n) {
        String taskUid = str(task, "uid");
        List<JsonObject> all = comments(taskUid);
        int from = 0, to = all.size();
        int at = -1;
        for (int i = 0; i < all.size(); i++) {
            if (str(all.get(i), "uid").equals(fromUid)) {
                at = i;
            }
        }
        if (requestType.equals("prev") && at >= 0) {
            to = at;
            from = Math.max(0, to - n);
        } else if (requestType.equals("next") && at >= 0) {
            from = at + 1;
            to = Math.min(all.size(), from + n);
        } else {
            from = Math.max(0, to - n);
        }
        List<JsonObject> shown = new ArrayList<>();
        for (JsonObject c : all.subList(from, to)) {
            shown.add(commentJson(c, userId));
        }
        JsonObject r = new JsonObject();
        JsonObject root = rootJson(task, userId);
        root.add("comment_list", keyed(shown));
        r.add("message", root);
        r.addProperty("is_prev_comment", from);
        r.addProperty("is_next_comment", all.size() - to);
        r.addProperty("n_comments", all.size());
        r.addProperty("n_subtasks", parts == null ? 0 : parts.subtaskCount(taskUid, userId));
        r.addProperty("team_uid", str(task, "team"));
        r.addProperty("timestamp", seq());
        // Where its files are downloaded: this server, on the witty of the task's poster.
        r.addProperty("witty_url", server.baseUrl.substring(0, server.baseUrl.length() - 1));
        r.addProperty("file_owner_id", str(task, "poster"));
        r.addProperty("owner_witty_magic_word", str(task, "poster") + "-magic");
        // What was sent is now seen by this user.
        JsonArray seen = seen(userId);
        if (!contains(seen, taskUid)) {
            seen.add(taskUid);
        }
        for (JsonObject c : all.subList(from, to)) {
            if (!contains(seen, str(c, "uid"))) {
                seen.add(str(c, "uid"));
            }
        }
        return r;
    }

    // ---- the methods ----

    /** "prev" and "next" name a comment, the others the task. */
    private JsonObject getDetails(JsonObject p, String userId) {
        String taskUid = str(p, "message_uid");
        if (parts != null && TaskPartsMethods.asksSubtasks(p, task(taskUid))) {
            return parts.subtaskPage(p, userId);
        }
        for (JsonElement e : data.getAsJsonArray("comments")) {
            if (str(e.getAsJsonObject(), "uid").equals(taskUid)) {
                taskUid = str(e.getAsJsonObject(), "parent");
            }
        }
        JsonObject task = readable(taskUid, userId);
        int n = p.has("n_comments") ? p.get("n_comments").getAsInt() : 5;
        return thread(task, userId, str(p, "request_type"), str(p, "message_uid"), n);
    }

    /** The reader ids a reader_list names ({"0": {"user_id" | "email" | "team_uid"}, …}) with the caller. */
    private Set<String> readerIds(JsonObject readerList, String userId) {
        Set<String> ids = new TreeSet<>();
        ids.add(userId);
        for (Map.Entry<String, JsonElement> e : readerList.entrySet()) {
            JsonObject r = e.getValue().getAsJsonObject();
            if (r.has("user_id")) {
                ids.add(str(r, "user_id"));
            } else if (r.has("email") && server.userByEmail(str(r, "email")) != null) {
                ids.add(str(server.userByEmail(str(r, "email")), "user_id"));
            } else if (r.has("team_uid")) {
                for (JsonElement t : data.getAsJsonArray("teams")) {
                    if (str(t.getAsJsonObject(), "uid").equals(str(r, "team_uid"))) {
                        ids.addAll(t.getAsJsonObject().getAsJsonObject("members").keySet());
                    }
                }
            }
        }
        return ids;
    }

    private JsonObject findChat(Set<String> readers) {
        for (JsonElement e : data.getAsJsonArray("chats")) {
            Set<String> have = new TreeSet<>();
            for (JsonElement r : e.getAsJsonObject().getAsJsonArray("readers")) {
                have.add(r.getAsString());
            }
            if (have.equals(readers)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The chat among exactly these readers with its newest comments, and the chat again under
     * "task", which tells the app that it exists; neither when there is none yet.
     */
    private JsonObject getChatDetails(JsonObject p, String userId) {
        JsonObject readerList = p.has("reader_list") ? p.getAsJsonObject("reader_list") : new JsonObject();
        JsonObject chat = findChat(readerIds(readerList, userId));
        if (chat == null) {
            JsonObject r = new JsonObject();
            r.addProperty("timestamp", seq());
            return r;
        }
        int n = p.has("n_comments") ? p.get("n_comments").getAsInt() : 5;
        JsonObject r = thread(chat, userId, "detail", "", n);
        r.add("task", rootJson(chat, userId));
        return r;
    }

    /** The team of a task, or for a chat the names of its other readers; then its members and guests (TaskPartsMethods). */
    private JsonObject taskReaders(JsonObject p, String userId) {
        JsonObject task = readable(str(p, "message_uid"), userId);
        JsonObject r = new JsonObject();
        for (JsonElement e : data.getAsJsonArray("teams")) {
            JsonObject team = e.getAsJsonObject();
            if (str(team, "uid").equals(str(task, "team"))) {
                JsonObject t = new JsonObject();
                t.addProperty("team_uid", str(team, "uid"));
                t.addProperty("description", str(team, "name"));
                t.addProperty("type", str(team, "type"));
                r.add("team", t);
            }
        }
        if (!r.has("team")) {
            List<String> names = new ArrayList<>();
            for (JsonElement id : task.getAsJsonArray("readers")) {
                if (!id.getAsString().equals(userId)) {
                    JsonObject u = user(id.getAsString());
                    names.add(u == null ? id.getAsString() : str(u, "first_name") + " " + str(u, "last_name"));
                }
            }
            r.addProperty("name", String.join(", ", names));
        }
        if (parts != null) {
            parts.addReaders(r, task, p);
            return r;
        }
        JsonObject members = new JsonObject();
        JsonArray readers = task.getAsJsonArray("readers");
        for (int i = 0; i < readers.size(); i++) {
            members.add(Integer.toString(i), poster(readers.get(i).getAsString()));
        }
        r.add("member_list", members);
        r.addProperty("n_members", readers.size());
        return r;
    }

    private void log(String kind, String taskUid, String uid, String userId, JsonObject p) {
        JsonObject entry = new JsonObject();
        entry.addProperty("seq", nextSeq());
        entry.addProperty("kind", kind);
        entry.addProperty("task", taskUid);
        entry.addProperty("uid", uid);
        entry.addProperty("by", userId);
        entry.addProperty("view", str(p, "session_id") + "/" + str(p, "view_id"));
        data.getAsJsonArray("updates").add(entry);
    }

    /**
     * The live view: each message_add logged after the given timestamp on a thread this view shows
     * (named by detail_message_uids and summary_message_uids when request_type is 1, remembered for
     * request_type 2), except those this same view made.
     */
    private JsonObject getUpdates(JsonObject p, String userId) {
        JsonObject r = new JsonObject();
        r.add("elevation", new JsonObject());
        if (!p.has("live_view")) {
            r.addProperty("timestamp", seq());
            return r;
        }
        JsonObject lv = p.getAsJsonObject("live_view");
        String view = str(p, "session_id") + "/" + str(lv, "view_id");
        long since = Long.parseLong(str(lv, "timestamp").isEmpty() ? "0" : str(lv, "timestamp"));
        if (str(lv, "request_type").equals("1")) {
            Set<String> threads = new LinkedHashSet<>();
            for (String key : new String[] {"detail_message_uids", "summary_message_uids"}) {
                if (lv.has(key)) {
                    for (JsonElement e : lv.getAsJsonArray(key)) {
                        JsonObject t = task(e.getAsString());
                        if (t != null && contains(t.getAsJsonArray("readers"), userId)) {
                            threads.add(e.getAsString());
                        }
                    }
                }
            }
            views.put(view, threads);
        }
        Set<String> threads = views.getOrDefault(view, new LinkedHashSet<>());
        List<JsonObject> added = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("updates")) {
            JsonObject u = e.getAsJsonObject();
            if (since > 0 && u.get("seq").getAsLong() > since && threads.contains(str(u, "task"))
                    && !str(u, "view").equals(view) && str(u, "kind").equals("message_add")) {
                for (JsonObject c : comments(str(u, "task"))) {
                    if (str(c, "uid").equals(str(u, "uid"))) {
                        added.add(commentJson(c, userId));
                    }
                }
            }
        }
        JsonObject liveView = new JsonObject();
        if (!added.isEmpty()) {
            JsonObject details = new JsonObject();
            JsonObject messageAdd = new JsonObject();
            messageAdd.add("comment_list", keyed(added));
            details.add("message_add", messageAdd);
            liveView.add("details", details);
        }
        if (actions != null) {
            actions.liveReviews(liveView, since, threads, view);
        }
        r.add("live_view", liveView);
        r.addProperty("timestamp", seq());
        return r;
    }

    /** Records whether the caller types on a thread; answers who else does, as typing_list. */
    private JsonObject typingStatus(JsonObject p, String userId) {
        String taskUid = str(p, "parent_message_uid");
        readable(taskUid, userId);
        JsonObject typing = data.getAsJsonObject("typing");
        if (!typing.has(taskUid)) {
            typing.add(taskUid, new JsonObject());
        }
        JsonObject onTask = typing.getAsJsonObject(taskUid);
        long now = System.currentTimeMillis();
        if (str(p, "is_typing").equals("1")) {
            onTask.addProperty(userId, now + TYPING_MILLIS);
        } else {
            onTask.remove(userId);
        }
        List<JsonObject> others = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : onTask.entrySet()) {
            if (!e.getKey().equals(userId) && e.getValue().getAsLong() > now) {
                JsonObject u = user(e.getKey());
                JsonObject o = new JsonObject();
                o.addProperty("user_id", e.getKey());
                o.addProperty("name", u == null ? e.getKey() : str(u, "first_name"));
                others.add(o);
            }
        }
        JsonObject r = new JsonObject();
        r.add("typing_list", keyed(others));
        return r;
    }

    private JsonObject addComment(String uid, String taskUid, String userId, String body, JsonObject p) {
        JsonObject c = new JsonObject();
        c.addProperty("uid", uid);
        c.addProperty("parent", taskUid);
        c.addProperty("poster", userId);
        c.addProperty("body", body);
        c.addProperty("created", StubServer.now());
        if (p.has("file_entry_list") && p.get("file_entry_list").isJsonObject()) {
            c.add("files", files.attach(p.getAsJsonObject("file_entry_list"), userId, taskUid));
        }
        data.getAsJsonArray("comments").add(c);
        seen(userId).add(uid);
        JsonObject typing = data.getAsJsonObject("typing");
        if (typing.has(taskUid)) {
            typing.getAsJsonObject(taskUid).remove(userId);
        }
        log("message_add", taskUid, uid, userId, p);
        return c;
    }

    /** A reply on a thread; the app's message_uid names it. An empty body is refused. */
    private JsonObject addMessage(JsonObject p, String userId) {
        String taskUid = str(p, "parent_message_uid");
        readable(taskUid, userId);
        String body = str(p, "message_body").trim();
        if (body.isEmpty() && !p.has("file_entry_list")) {
            throw new StubServer.RpcError(-32602, "The message is empty.", null);
        }
        String uid = str(p, "message_uid");
        if (uid.isEmpty() || task(uid) != null || !comments(taskUid).stream().noneMatch(c -> str(c, "uid").equals(uid))) {
            throw new StubServer.RpcError(-32602, "The message uid is missing or taken.", null);
        }
        JsonObject r = new JsonObject();
        r.add("data", commentJson(addComment(uid, taskUid, userId, body, p), userId));
        return r;
    }

    /** A new chat (task_add with message_type "ch"): its readers and its first message. */
    /** task_add of a new chat (type "ch"); CreateMethods' task_add hands chats here. */
    JsonObject addChat(JsonObject p, String userId) {
        JsonObject taskList = p.getAsJsonObject("task_list");
        JsonObject success = new JsonObject();
        for (Map.Entry<String, JsonElement> e : taskList.entrySet()) {
            JsonObject t = e.getValue().getAsJsonObject();
            if (!str(t, "message_type").equals("ch")) {
                throw new StubServer.RpcError(-32602, "Only chats are served here.", null);
            }
            Set<String> readers = readerIds(t.getAsJsonObject("reader_list"), userId);
            JsonObject chat = findChat(readers);
            String chatUid = e.getKey();
            if (chat == null) {
                // A new chat is the app's message itself: the app goes on with its uid as the
                // chat's (replies, readers), and its body is the chat's first message.
                chat = new JsonObject();
                chat.addProperty("uid", chatUid);
                chat.addProperty("type", "ch");
                chat.addProperty("body", str(t, "message_body"));
                chat.addProperty("poster", userId);
                chat.addProperty("created", StubServer.now());
                JsonArray r = new JsonArray();
                readers.forEach(r::add);
                chat.add("readers", r);
                data.getAsJsonArray("chats").add(chat);
                seen(userId).add(chatUid);
                success.add(chatUid, rootJson(chat, userId));
                continue;
            }
            JsonObject c = addComment(chatUid, str(chat, "uid"), userId, str(t, "message_body"), p);
            JsonObject out = commentJson(c, userId);
            success.add(chatUid, out);
        }
        JsonObject r = new JsonObject();
        r.add("success", success);
        r.add("failure", new JsonObject()); // none refused
        return r;
    }

    /** Known hashtags starting with option_text, at most n_records, under hash_tag_list. */
    private JsonObject hashTags(JsonObject p, String userId) {
        String text = str(p, "option_text").toLowerCase();
        int max = p.has("n_records") && p.get("n_records").getAsInt() > 0 ? p.get("n_records").getAsInt() : 10;
        JsonObject list = new JsonObject();
        for (JsonElement e : data.getAsJsonArray("hash_tags")) {
            if (list.size() < max && e.getAsString().startsWith(text)) {
                list.addProperty(Integer.toString(list.size()), e.getAsString());
            }
        }
        JsonObject r = new JsonObject();
        r.add("hash_tag_list", list);
        return r;
    }
}
