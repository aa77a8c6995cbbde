/*
 * The server stand-in's task actions (jobs C5, C6): reactions and the read-by list
 * (message_set_review, message_review_details), favourite (message_set_flag), mute (task_mute),
 * purge from the trash (message_purge) and the full body of a long task (message_view_more); the
 * forward picker's search_object_mobile_data is TeamJoinMethods'.
 * Each user's reactions are kept on the task ("reviews": type -> [{"user", "time"}]), favourites
 * and mutes in the task's "favorite" and "muted" fields that the work list reads; who has read a
 * task is ThreadMethods' "seen". decorate() adds this user's view of them to a task's thread.
 */
package stub.server;

import static stub.server.StubServer.str;
import static stub.server.StubServer.contains;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ActionMethods {

    /** The reactions the app offers. */
    static final String[] REVIEW_TYPES = {"appreciate", "thank", "well_done", "great_job"};
    /** A task body longer than this comes cut, with is_view_more, until message_view_more. */
    static final int SHORT_BODY = 200;

    private final StubServer server;
    private final ThreadMethods threads;

    ActionMethods(StubServer server, ThreadMethods threads) {
        this.server = server;
        this.threads = threads;
        threads.actions = this;
    }

    void register() {
        server.secured("message_set_review", this::setReview);
        server.secured("message_review_details", this::reviewDetails);
        server.secured("message_set_flag", this::setFlag);
        server.secured("task_mute", this::mute);
        server.secured("message_purge", this::purge);
        // The forward picker's teams and rapports (SelectUsersFragment).
        server.secured("message_view_more", (p, me) -> {
            JsonObject task = readable(str(p, "message_uid"), me);
            JsonObject r = new JsonObject();
            r.addProperty("message_uid", str(task, "uid"));
            r.addProperty("message_body", str(task, "body"));
            return r;
        });
    }

    private JsonObject readable(String uid, String me) {
        JsonObject task = threads.task(uid);
        if (task == null || task.has("purged") && contains(task.getAsJsonArray("purged"), me)) {
            throw new StubServer.RpcError(-32010, "The message does not exist.", null);
        }
        if (!contains(task.getAsJsonArray("readers"), me)) {
            throw new StubServer.RpcError(-32011, "You are not a reader of this message.", null);
        }
        return task;
    }

    private static JsonArray array(JsonObject o, String key) {
        if (!o.has(key)) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    private static JsonArray reviews(JsonObject task, String type) {
        if (!task.has("reviews")) {
            task.add("reviews", new JsonObject());
        }
        return array(task.getAsJsonObject("reviews"), type);
    }

    private static int find(JsonArray reviews, String me) {
        for (int i = 0; i < reviews.size(); i++) {
            if (str(reviews.get(i).getAsJsonObject(), "user").equals(me)) {
                return i;
            }
        }
        return -1;
    }

    /** The thread's root as this user sees it: reactions, favourite, mute, a long body cut. */
    void decorate(JsonObject m, JsonObject task, String me) {
        JsonObject mine = new JsonObject();
        JsonObject list = new JsonObject();
        for (String type : REVIEW_TYPES) {
            JsonArray given = reviews(task, type);
            mine.addProperty("is_" + type, find(given, me) >= 0 ? 1 : 0);
            JsonObject reviewers = new JsonObject();
            for (JsonElement e : given) {
                JsonObject reviewer = new JsonObject();
                reviewer.add("user", threads.poster(str(e.getAsJsonObject(), "user")));
                reviewers.add(Integer.toString(reviewers.size()), reviewer);
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("review_type", type);
            entry.addProperty("n_reviews", given.size());
            entry.add("reviewer_list", reviewers);
            list.add(Integer.toString(list.size()), entry);
        }
        m.add("reviews", mine);
        m.add("review_list", list);
        m.addProperty("favorite_type", task.has("favorite") ? str(task.getAsJsonObject("favorite"), me) : "");
        m.addProperty("is_muted", contains(array(task, "muted"), me) ? 1 : 0);
        if (str(task, "body").length() > SHORT_BODY) {
            m.addProperty("message_body", str(task, "body").substring(0, SHORT_BODY));
            m.addProperty("is_view_more", 1);
        }
    }

    /** Sets (review_flag 1) or takes back (0) the caller's reaction; "read" marks the message read. */
    private JsonObject setReview(JsonObject p, String me) {
        String uid = str(p, "message_uid");
        String type = str(p, "review_type");
        boolean on = str(p, "review_flag").equals("1");
        if (type.equals("read")) {
            JsonObject seen = server.data.getAsJsonObject("seen");
            if (on && !contains(array(seen, me), uid)) {
                array(seen, me).add(uid);
            }
            return StubServer.result("status", "1");
        }
        if (!java.util.Arrays.asList(REVIEW_TYPES).contains(type)) {
            throw new StubServer.RpcError(-32602, "Unknown review_type: " + type, null);
        }
        JsonArray given = reviews(readable(uid, me), type);
        int at = find(given, me);
        if (on && at < 0) {
            JsonObject r = new JsonObject();
            r.addProperty("user", me);
            r.addProperty("time", StubServer.now());
            given.add(r);
        } else if (!on && at >= 0) {
            given.remove(at);
        } else {
            return StubServer.result("status", "1");
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("seq", threads.nextSeq());
        entry.addProperty("kind", on ? "message_review" : "message_unreview");
        entry.addProperty("task", uid);
        entry.addProperty("review_type", type);
        entry.addProperty("by", me);
        entry.addProperty("view", str(p, "session_id") + "/" + str(p, "view_id"));
        server.data.getAsJsonArray("updates").add(entry);
        return StubServer.result("status", "1");
    }

    /**
     * Who reacted with review_type, or for "read" who has read the message (its poster left out),
     * n_records at a time after the entry numbered index_from; is_more tells whether more follow.
     */
    private JsonObject reviewDetails(JsonObject p, String me) {
        JsonObject task = readable(str(p, "message_uid"), me);
        String type = str(p, "review_type");
        List<String[]> people = new ArrayList<>();
        if (type.equals("read")) {
            for (Map.Entry<String, JsonElement> e : server.data.getAsJsonObject("seen").entrySet()) {
                if (contains(e.getValue().getAsJsonArray(), str(task, "uid")) && !e.getKey().equals(str(task, "poster"))) {
                    people.add(new String[] {e.getKey(), ""});
                }
            }
        } else {
            for (JsonElement e : reviews(task, type)) {
                people.add(new String[] {str(e.getAsJsonObject(), "user"), str(e.getAsJsonObject(), "time")});
            }
        }
        int from = str(p, "index_from").isEmpty() ? 0 : Integer.parseInt(str(p, "index_from"));
        int n = p.has("n_records") ? p.get("n_records").getAsInt() : 20;
        JsonObject list = new JsonObject();
        for (int i = from; i < people.size() && list.size() < n; i++) {
            JsonObject entry = new JsonObject();
            entry.addProperty("index", Integer.toString(i + 1));
            if (!people.get(i)[1].isEmpty()) {
                entry.addProperty("review_time", people.get(i)[1]);
            }
            JsonObject user = threads.poster(people.get(i)[0]);
            JsonObject u = threads.user(people.get(i)[0]);
            user.addProperty("designation", u == null ? "" : str(u, "designation"));
            entry.add("user", user);
            list.add(Integer.toString(list.size()), entry);
        }
        JsonObject r = new JsonObject();
        r.add("list", list);
        r.addProperty("is_more", from + list.size() < people.size() ? 1 : 0);
        return r;
    }

    /** type "favorite": flag is the app's server value of a favourite type, "" to clear it. */
    private JsonObject setFlag(JsonObject p, String me) {
        JsonObject task = readable(str(p, "message_uid"), me);
        if (!str(p, "type").equals("favorite")) {
            throw new StubServer.RpcError(-32602, "Unknown flag type: " + str(p, "type"), null);
        }
        String flag = str(p, "flag");
        if (!flag.isEmpty() && !TaskListMethods.FAVORITE_KEYS.containsKey(flag)) {
            throw new StubServer.RpcError(-32602, "Unknown favourite: " + flag, null);
        }
        if (!task.has("favorite")) {
            task.add("favorite", new JsonObject());
        }
        if (flag.isEmpty()) {
            task.getAsJsonObject("favorite").remove(me);
        } else {
            task.getAsJsonObject("favorite").addProperty(me, TaskListMethods.FAVORITE_KEYS.get(flag));
        }
        JsonObject r = new JsonObject();
        r.addProperty(str(task, "uid"), flag.isEmpty() ? "" : TaskListMethods.FAVORITE_KEYS.get(flag));
        return r;
    }

    /** Mutes (is_mute 1) or unmutes the task for the caller; answers its state by task uid. */
    private JsonObject mute(JsonObject p, String me) {
        JsonObject task = readable(str(p, "task_uid"), me);
        JsonArray muted = array(task, "muted");
        boolean on = str(p, "is_mute").equals("1");
        for (int i = muted.size() - 1; i >= 0; i--) {
            if (muted.get(i).getAsString().equals(me)) {
                muted.remove(i);
            }
        }
        if (on) {
            muted.add(me);
        }
        JsonObject state = new JsonObject();
        state.addProperty("is_muted", on ? 1 : 0);
        JsonObject r = new JsonObject();
        r.add(str(task, "uid"), state);
        return r;
    }

    /**
     * Purges a task from the caller's trash: it must be there. With is_purge_from_all (the
     * poster's right) it goes for every reader.
     */
    private JsonObject purge(JsonObject p, String me) {
        JsonObject task = readable(str(p, "message_uid"), me);
        if (!contains(array(task, "trashed"), me)) {
            throw new StubServer.RpcError(-32602, "Only a message in your trash can be purged.", null);
        }
        boolean all = str(p, "is_purge_from_all").equals("1");
        if (all && !str(task, "poster").equals(me)) {
            throw new StubServer.RpcError(-32003, "Only its poster can purge a message for everyone.", null);
        }
        JsonArray purged = array(task, "purged");
        for (JsonElement r : all ? task.getAsJsonArray("readers") : single(me)) {
            if (!contains(purged, r.getAsString())) {
                purged.add(r.getAsString());
            }
        }
        return StubServer.result("status", "1");
    }

    /**
     * Adds to a live view the reactions given or taken back after since on the threads it shows,
     * by other views: details.message_review / message_unreview by message uid, and the
     * reactors under users_list.
     */
    void liveReviews(JsonObject liveView, long since, java.util.Set<String> shown, String view) {
        JsonObject details = liveView.has("details") ? liveView.getAsJsonObject("details") : new JsonObject();
        JsonObject users = new JsonObject();
        for (JsonElement e : server.data.getAsJsonArray("updates")) {
            JsonObject u = e.getAsJsonObject();
            String kind = str(u, "kind");
            if (since <= 0 || u.get("seq").getAsLong() <= since || !shown.contains(str(u, "task"))
                    || str(u, "view").equals(view) || !kind.startsWith("message_")  || !u.has("review_type")) {
                continue;
            }
            if (!details.has(kind)) {
                details.add(kind, new JsonObject());
            }
            JsonObject byMessage = details.getAsJsonObject(kind);
            if (!byMessage.has(str(u, "task"))) {
                JsonObject m = new JsonObject();
                m.add("reviewer_list", new JsonObject());
                byMessage.add(str(u, "task"), m);
            }
            JsonObject list = byMessage.getAsJsonObject(str(u, "task")).getAsJsonObject("reviewer_list");
            JsonObject reviewers = new JsonObject();
            reviewers.addProperty("0", str(u, "by"));
            JsonObject review = new JsonObject();
            review.addProperty("review_type", str(u, "review_type"));
            review.add("reviewers", reviewers);
            list.add(Integer.toString(list.size()), review);
            users.add(str(u, "by"), threads.poster(str(u, "by")));
        }
        if (users.size() > 0) {
            details.add("users_list", users);
            liveView.add("details", details);
        }
    }

    private static JsonArray single(String me) {
        JsonArray a = new JsonArray();
        a.add(me);
        return a;
    }
}
