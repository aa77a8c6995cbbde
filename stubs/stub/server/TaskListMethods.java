/*
 * The server stand-in's work and event lists (jobs B4, B5, B6): search_object_data for tasks and
 * events, filtered by the refine_factor the app sends and paged, and search_summary_counts, the
 * filter drawer's counts, computed with the same filters from the same data. The search screen's
 * free words and #hashtags find tasks by their subject, body and comments, its due_date filter by
 * their due day; its other kinds of result are SearchMethods'.
 */
package stub.server;

import static stub.server.StubServer.contains;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class TaskListMethods {

    static final int DEFAULT_PAGE = 10;

    /** The app's favourite keys (FavoriteType) by the values its refine_factor sends. */
    static final Map<String, String> FAVORITE_KEYS = new LinkedHashMap<>();

    static {
        FAVORITE_KEYS.put("useful", "useful");
        FAVORITE_KEYS.put("toread", "to_read");
        FAVORITE_KEYS.put("toreply", "to_reply");
        FAVORITE_KEYS.put("todo", "to_do");
        FAVORITE_KEYS.put("tofollow", "to_follow-up");
    }

    private final StubServer server;
    /** The search screen's other kinds of result (professional, team, file). */
    private final SearchMethods others;

    TaskListMethods(StubServer server) {
        this.server = server;
        this.others = new SearchMethods(server);
    }

    void register() {
        server.secured("search_object_data", this::search);
        server.secured("search_summary_counts", this::counts);
        server.secured("message_delete", this::trash);
    }

    private JsonObject search(JsonObject p, String me) {
        String type = StubServer.str(p, "search_object_type");
        if (!type.equals("task")) {
            return others.search(type, p, me);
        }
        JsonObject refine = p.has("refine_factor") && p.get("refine_factor").isJsonObject()
                ? p.getAsJsonObject("refine_factor") : new JsonObject();
        int size = p.has("n_records") ? p.get("n_records").getAsInt() : DEFAULT_PAGE;

        String orderType = "posted_date";
        boolean ascending = false;
        JsonObject ordering = refine.has("ordering") ? refine.getAsJsonObject("ordering").getAsJsonObject("0") : null;
        if (ordering != null) {
            orderType = StubServer.str(ordering, "type").equals("due_date") ? "due_date" : "posted_date";
            ascending = StubServer.str(ordering, "operator").equals("asc");
        }
        List<JsonObject> found = matching(refine, me);
        Comparator<JsonObject> order = orderType.equals("due_date")
                ? Comparator.comparing(t -> dueDate(t).isEmpty() ? "9999" : dueDate(t))
                : Comparator.comparing(t -> StubServer.str(t, "created"));
        order = order.thenComparing(t -> StubServer.str(t, "uid"));
        found.sort(ascending ? order : order.reversed());

        // The page starts after the last row the app holds (message_uid_from); failing that, on a
        // due-date order, after its last due date (due_date_from).
        int start = 0;
        String fromUid = StubServer.str(p, "message_uid_from");
        String fromDue = StubServer.str(p, "due_date_from");
        if (!fromUid.isEmpty()) {
            for (int i = 0; i < found.size(); i++) {
                if (StubServer.str(found.get(i), "uid").equals(fromUid)) {
                    start = i + 1;
                }
            }
            if (start == 0 && orderType.equals("due_date") && !fromDue.isEmpty()) {
                while (start < found.size() && (ascending ? dueDate(found.get(start)).compareTo(fromDue) <= 0
                        : dueDate(found.get(start)).compareTo(fromDue) >= 0)) {
                    start++;
                }
            }
        }
        int end = Math.min(found.size(), start + size);
        JsonObject list = new JsonObject();
        for (int i = start; i < end; i++) {
            list.add(Integer.toString(i - start), row(found.get(i), me));
        }
        JsonObject r = new JsonObject();
        r.add("message_list", list);
        r.addProperty("n_total_records", found.size());
        r.addProperty("is_more", end < found.size() ? 1 : 0);
        r.addProperty("order_type", orderType);
        r.addProperty("order_sequence", ascending ? "asc" : "desc");
        r.addProperty("timestamp", System.currentTimeMillis() / 1000);
        r.addProperty("current_time", StubServer.now());
        return r;
    }

    /**
     * The drawer's counts: each key counts the rows the matching drawer filter would list, for
     * the muted or the unmuted rows as is_muted says.
     */
    private JsonObject counts(JsonObject p, String me) {
        JsonObject summaryType = p.has("summary_type") && p.get("summary_type").isJsonObject()
                ? p.getAsJsonObject("summary_type") : new JsonObject();
        String kind = StubServer.str(summaryType, "default");
        boolean muted = p.has("is_muted") && p.get("is_muted").getAsInt() == 1;
        JsonObject r = new JsonObject();
        if (kind.equals("work")) {
            String[][] statuses = {{"created", "created"}, {"started", "started"}, {"overdue", "over_due"},
                    {"completed", "done"}, {"reviewed", "reviewed"}, {"cancelled", "cancelled"},
                    {"doer_to_be_decided", "doer_to_be_decided"}, {"doer_without_date", "doer_without_date"}};
            String[] pending = {"created", "started", "over_due", "doer_without_date"};
            String[] done = {"done", "reviewed"};
            count(r, "work", me, muted, "task", null, null);
            count(r, "assigned_to_you", me, muted, "task", "doer", null);
            count(r, "assigned_by_you", me, muted, "task", "poster", null);
            count(r, "pending_by_you", me, muted, "task", "doer", pending);
            count(r, "pending_by_others", me, muted, "task", "poster", pending);
            count(r, "done_by_you", me, muted, "task", "doer", done);
            count(r, "done_by_others", me, muted, "task", "poster", done);
            for (String[] s : statuses) {
                count(r, "all_" + s[0], me, muted, "task", null, new String[] {s[1]});
                count(r, "to_" + s[0], me, muted, "task", "doer", new String[] {s[1]});
                count(r, "by_" + s[0], me, muted, "task", "poster", new String[] {s[1]});
            }
        } else if (kind.equals("event")) {
            count(r, "event", me, muted, "event", null, null);
            String[][] future = {{"future_events", null}, {"future_will_attend", "done"}, {"future_will_pass", "passed"},
                    {"future_respond_to", "created"}, {"future_cancelled", "cancelled"}, {"future_scheduled_by_you", "poster"}};
            String[][] past = {{"past_events", null}, {"past_attended", "reviewed"}, {"past_passed", "passed"},
                    {"past_agreed_to_attend", "done"}, {"past_did_not_show_up", "did_not_show_up"},
                    {"past_respond_to", "created"}, {"past_cancelled", "cancelled"}, {"past_scheduled_by_you", "poster"}};
            for (String[][] group : new String[][][] {future, past}) {
                for (String[] s : group) {
                    JsonObject refine = eventRefine(s[0].startsWith("future") ? "future" : "past", muted);
                    if ("poster".equals(s[1])) {
                        refine.add("poster", userRef(me));
                    } else if (s[1] != null) {
                        refine.add("status_type", list(new String[] {s[1]}));
                    }
                    r.addProperty(s[0], Integer.toString(matching(refine, me).size()));
                }
            }
        } else {
            throw new StubServer.RpcError(-32602, "Unknown summary_type: " + kind, null);
        }
        return r;
    }

    private JsonObject eventRefine(String state, boolean muted) {
        JsonObject refine = new JsonObject();
        refine.addProperty("event", 1);
        refine.addProperty("event_state", state);
        if (muted) {
            refine.addProperty("muted", 1);
        }
        return refine;
    }

    private void count(JsonObject r, String key, String me, boolean muted, String flag, String role, String[] statuses) {
        JsonObject refine = new JsonObject();
        refine.addProperty(flag, 1);
        if (muted) {
            refine.addProperty("muted", 1);
        }
        if (role != null) {
            refine.add(role, userRef(me));
        }
        if (statuses != null) {
            refine.add("status_type", list(statuses));
        }
        r.addProperty(key, Integer.toString(matching(refine, me).size()));
    }

    private static JsonObject userRef(String userId) {
        JsonObject ref = new JsonObject();
        ref.add("user_id", list(new String[] {userId}));
        return ref;
    }

    private static JsonObject list(String[] values) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < values.length; i++) {
            o.addProperty(Integer.toString(i), values[i]);
        }
        return o;
    }

    /** The tasks (or, with the event flag, events) the user may see that pass every filter sent. */
    List<JsonObject> matching(JsonObject refine, String me) {
        boolean events = refine.has("event") && !refine.has("task");
        Set<String> statuses = values(refine, "status_type");
        Set<String> favorites = values(refine, "favorite_type");
        Set<String> teams = refine.has("team") && refine.get("team").isJsonObject()
                ? values(refine.getAsJsonObject("team"), "team_uid") : new HashSet<>();
        Set<String> doers = refine.has("doer") && refine.get("doer").isJsonObject()
                ? values(refine.getAsJsonObject("doer"), "user_id") : new HashSet<>();
        Set<String> posters = refine.has("poster") && refine.get("poster").isJsonObject()
                ? values(refine.getAsJsonObject("poster"), "user_id") : new HashSet<>();
        boolean mutedOnly = refine.has("muted");
        boolean unreadOnly = refine.has("unread");
        boolean trashOnly = refine.has("deleted");
        String eventState = StubServer.str(refine, "event_state");
        String now = StubServer.now();
        Set<String> keywords = SearchMethods.words(refine, "keywords");
        Set<String> hashes = SearchMethods.words(refine, "hash");
        JsonObject dueDates = refine.has("due_date") && refine.get("due_date").isJsonObject()
                ? refine.getAsJsonObject("due_date").getAsJsonObject("0") : null;

        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : server.data.getAsJsonArray("tasks")) {
            JsonObject t = e.getAsJsonObject();
            if (!visibleTo(t, me) || type(t).equals("e") != events) {
                continue;
            }
            if (contains(t.getAsJsonArray("muted"), me) != mutedOnly) {
                continue;
            }
            if (contains(t.getAsJsonArray("trashed"), me) != trashOnly) {
                continue;
            }
            if (!statuses.isEmpty() && !statuses.contains(status(t, now))) {
                continue;
            }
            if (!favorites.isEmpty() && !favoriteMatches(t, me, favorites)) {
                continue;
            }
            if (!teams.isEmpty() && !teams.contains(StubServer.str(t, "team"))) {
                continue;
            }
            if (!doers.isEmpty() && !anyIn(t.getAsJsonArray("doers"), doers)) {
                continue;
            }
            if (!posters.isEmpty() && !posters.contains(StubServer.str(t, "poster"))) {
                continue;
            }
            if (unreadOnly && unread(t, me) == 0) {
                continue;
            }
            if (!eventState.isEmpty() && (dueDate(t).compareTo(now) >= 0) != eventState.equals("future")) {
                continue;
            }
            if (!SearchMethods.matches(text(t), keywords, hashes)
                    || (dueDates != null && !SearchMethods.onDates(dueDate(t), dueDates))) {
                continue;
            }
            out.add(t);
        }
        return out;
    }

    /**
     * Moves the named work to the user's trash ("delete") or back out of it ("undo"); the trash is
     * each user's own.
     */
    private JsonObject trash(JsonObject p, String me) {
        String operation = StubServer.str(p, "operation");
        if (!operation.equals("delete") && !operation.equals("undo")) {
            throw new StubServer.RpcError(-32602, "Unknown operation: " + operation, null);
        }
        JsonObject uids = p.has("message_uids") && p.get("message_uids").isJsonObject()
                ? p.getAsJsonObject("message_uids") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : uids.entrySet()) {
            JsonObject t = task(e.getValue().getAsString());
            if (t == null || !visibleTo(t, me)) {
                throw new StubServer.RpcError(-32003, "Access denied: no such work.", null);
            }
            if (!t.has("trashed")) {
                t.add("trashed", new JsonArray());
            }
            JsonArray trashed = t.getAsJsonArray("trashed");
            if (operation.equals("delete") && !contains(trashed, me)) {
                trashed.add(me);
            } else if (operation.equals("undo")) {
                for (int i = trashed.size() - 1; i >= 0; i--) {
                    if (trashed.get(i).getAsString().equals(me)) {
                        trashed.remove(i);
                    }
                }
            }
        }
        return StubServer.result("status", "1");
    }

    /** What the search screen finds a task by: its subject, its body and its comments. */
    private String text(JsonObject t) {
        StringBuilder text = new StringBuilder(StubServer.str(t, "subject")).append(' ').append(StubServer.str(t, "body"));
        for (JsonElement e : server.data.getAsJsonArray("comments")) {
            if (StubServer.str(e.getAsJsonObject(), "parent").equals(StubServer.str(t, "uid"))) {
                text.append(' ').append(StubServer.str(e.getAsJsonObject(), "body"));
            }
        }
        return text.toString();
    }

    private JsonObject task(String uid) {
        for (JsonElement e : server.data.getAsJsonArray("tasks")) {
            if (StubServer.str(e.getAsJsonObject(), "uid").equals(uid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static boolean visibleTo(JsonObject t, String me) {
        return (StubServer.str(t, "poster").equals(me) || contains(t.getAsJsonArray("readers"), me)
                || contains(t.getAsJsonArray("doers"), me)) && !(t.has("purged") && contains(t.getAsJsonArray("purged"), me));
    }

    private static String type(JsonObject t) {
        return t.has("type") ? StubServer.str(t, "type") : "t";
    }

    /**
     * The work status the filters name: no doer is "doer_to_be_decided", no due date
     * "doer_without_date", open work past its due date "over_due"; otherwise the stored status.
     */
    static String status(JsonObject t, String now) {
        String stored = StubServer.str(t, "status");
        if (type(t).equals("e")) {
            return stored;
        }
        if (t.getAsJsonArray("doers").size() == 0) {
            return "doer_to_be_decided";
        }
        if (dueDate(t).isEmpty()) {
            return "doer_without_date";
        }
        if ((stored.equals("created") || stored.equals("started")) && dueDate(t).compareTo(now) < 0) {
            return "over_due";
        }
        return stored;
    }

    private static boolean favoriteMatches(JsonObject t, String me, Set<String> wanted) {
        String key = favorite(t, me);
        if (key.isEmpty()) {
            return false;
        }
        for (String w : wanted) {
            if (w.equals("all") || key.equals(FAVORITE_KEYS.get(w))) {
                return true;
            }
        }
        return false;
    }

    private static String favorite(JsonObject t, String me) {
        return t.has("favorite") ? StubServer.str(t.getAsJsonObject("favorite"), me) : "";
    }

    private static long unread(JsonObject t, String me) {
        return t.has("unread") && t.getAsJsonObject("unread").has(me) ? t.getAsJsonObject("unread").get(me).getAsLong() : 0;
    }

    /** A date-only due date counts to the end of its day. */
    private static String dueDate(JsonObject t) {
        String due = StubServer.str(t, "due_date");
        return due.length() == 10 ? due + " 23:59:59" : due;
    }

    private static Set<String> values(JsonObject o, String key) {
        Set<String> out = new HashSet<>();
        if (o.has(key) && o.get(key).isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject(key).entrySet()) {
                out.add(e.getValue().getAsString());
            }
        }
        return out;
    }

    private static boolean anyIn(JsonArray a, Set<String> values) {
        for (String v : values) {
            if (contains(a, v)) {
                return true;
            }
        }
        return false;
    }

    /** One row as the app's MessageItem reads it. */
    private JsonObject row(JsonObject t, String me) {
        JsonObject r = new JsonObject();
        r.addProperty("message_uid", StubServer.str(t, "uid"));
        r.addProperty("message_type", type(t));
        r.addProperty("subject", StubServer.str(t, "subject"));
        r.addProperty("created_date", StubServer.str(t, "created"));
        r.addProperty("elevation_date", StubServer.str(t, "created"));
        r.addProperty("importance", t.has("importance") ? t.get("importance").getAsInt() : 0);
        long unread = unread(t, me);
        r.addProperty("n_unread_messages", unread);
        r.addProperty("is_read", unread == 0 ? 1 : 0);
        r.addProperty("is_relevant", 1);
        r.addProperty("favorite_type", favorite(t, me));
        r.addProperty("is_muted", contains(t.getAsJsonArray("muted"), me) ? 1 : 0);
        r.add("poster", person(StubServer.str(t, "poster")));
        JsonObject team = teamOf(StubServer.str(t, "team"));
        r.add("team", team);
        if (team.size() == 0) {
            r.addProperty("reader", "No Team");
        }
        if (!StubServer.str(t, "parent").isEmpty()) {
            r.addProperty("parent_subject", StubServer.str(task(StubServer.str(t, "parent")), "subject"));
        }
        JsonArray doers = t.getAsJsonArray("doers");
        if (doers.size() > 0) {
            String doerId = contains(doers, me) ? me : doers.get(0).getAsString();
            JsonObject doer = new JsonObject();
            doer.add("user", person(doerId));
            doer.addProperty("assigned_date", StubServer.str(t, "created"));
            JsonObject dates = new JsonObject();
            if (!dueDate(t).isEmpty()) {
                String status = TaskPartsMethods.statusType(t);
                JsonObject date = new JsonObject();
                date.addProperty("doer_date_uid", 1);
                date.addProperty("status_type", status);
                date.addProperty("status", TaskPartsMethods.LABELS.get(status));
                date.addProperty("start_date", StubServer.str(t, "created"));
                date.addProperty("end_date", dueDate(t));
                dates.add("0", date);
            }
            doer.add("dates", dates);
            r.add("doer", doer);
        }
        return r;
    }

    private JsonObject person(String userId) {
        JsonObject p = new JsonObject();
        for (JsonElement e : server.data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (StubServer.str(u, "user_id").equals(userId)) {
                p.addProperty("id", userId);
                p.addProperty("alias", StubServer.str(u, "user_alias"));
                p.addProperty("first_name", StubServer.str(u, "first_name"));
                p.addProperty("last_name", StubServer.str(u, "last_name"));
                p.addProperty("thumbnail_url", StubServer.str(u, "thumbnail_url"));
                p.addProperty("is_confidential", 0);
            }
        }
        return p;
    }

    private JsonObject teamOf(String uid) {
        JsonObject team = new JsonObject();
        for (JsonElement e : server.data.getAsJsonArray("teams")) {
            JsonObject t = e.getAsJsonObject();
            if (!uid.isEmpty() && StubServer.str(t, "uid").equals(uid)) {
                team.addProperty("uid", uid);
                team.addProperty("name", StubServer.str(t, "name"));
                team.addProperty("type", StubServer.str(t, "type"));
                team.addProperty("thumbnail_url", "");
                team.addProperty("is_muted", 0);
            }
        }
        return team;
    }
}
