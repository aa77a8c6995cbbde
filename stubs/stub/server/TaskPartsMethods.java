/*
 * The server stand-in's methods for the parts of a task (jobs C7, C8, C9): its readers and guests
 * (task_readers, task_remove_guest), its subtasks (message_get_details "subtask"), its doers with
 * their due dates and statuses (doer_list, doer_date_list, doer_status_change, doer_date_save,
 * doer_date_delete) and its qualities (message_quality_check, message_quality_list,
 * quality_search).
 *
 * Data, on each task of seed.json: "guests" (readers from outside the team, also in "readers"),
 * "qualities" ([{"uid", "text"}]) and "doer_dates" ([{"uid", "doer", "start", "end", "status",
 * "checked"}]). A task without "doer_dates" gets one date per doer from its "due_date" and
 * "status" when first asked; each change writes the first date back to the task's "due_date" and
 * "status", which the lists and the create conflicts read. A subtask is a task whose "parent"
 * names its task. The task's poster changes its doers, dates and guests; a doer may move their own
 * date on; both tick its qualities.
 */
package stub.server;

import static stub.server.StubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class TaskPartsMethods {

    /** Status types with the words the app shows for them. */
    static final Map<String, String> LABELS = new LinkedHashMap<>();

    static {
        LABELS.put("created", "Created");
        LABELS.put("progressing", "In progress");
        LABELS.put("done", "Done");
        LABELS.put("reviewed", "Reviewed");
        LABELS.put("cancelled", "Cancelled");
    }

    private final StubServer server;
    private final ThreadMethods threads;
    private final JsonObject data;

    TaskPartsMethods(StubServer server, ThreadMethods threads) {
        this.server = server;
        this.threads = threads;
        this.data = server.data;
        threads.parts = this;
    }

    void register() {
        server.secured("task_remove_guest", this::removeGuest);
        server.secured("doer_list", this::doerList);
        server.secured("doer_status_change", this::changeStatus);
        server.secured("doer_date_save", this::saveDate);
        server.secured("doer_date_delete", this::deleteDate);
        server.secured("message_quality_check", this::checkQuality);
        server.secured("message_quality_list", this::qualityList);
        server.secured("doer_date_list", this::doerDateList);
        server.secured("quality_search", this::searchQualities);
    }

    // ---- the data ----

    private JsonObject readable(String uid, String userId) {
        JsonObject task = threads.task(uid);
        if (task == null) {
            throw new StubServer.RpcError(-32010, "The message does not exist.", null);
        }
        if (!task.getAsJsonArray("readers").contains(new JsonPrimitive(userId))) {
            throw new StubServer.RpcError(-32011, "You are not a reader of this message.", null);
        }
        return task;
    }

    static JsonArray array(JsonObject o, String key) {
        if (!o.has(key)) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    private static boolean isPoster(JsonObject task, String userId) {
        return str(task, "poster").equals(userId);
    }

    private long nextUid() {
        long uid = data.has("next_doer_date_uid") ? data.get("next_doer_date_uid").getAsLong() : 501;
        data.addProperty("next_doer_date_uid", uid + 1);
        return uid;
    }

    /** The status type of a task's status as the lists keep it ("started" is "progressing"). */
    static String statusType(JsonObject task) {
        return str(task, "status").equals("started") ? "progressing" : str(task, "status");
    }

    /** The task's doer dates, first made from its doers, due date and status. */
    List<JsonObject> dates(JsonObject task) {
        if (!task.has("doer_dates")) {
            JsonArray dates = new JsonArray();
            String status = statusType(task);
            for (JsonElement d : array(task, "doers")) {
                if (!str(task, "due_date").isEmpty()) {
                    JsonObject date = new JsonObject();
                    date.addProperty("uid", nextUid());
                    date.addProperty("doer", d.getAsString());
                    date.addProperty("start", task.has("created") ? str(task, "created") : StubServer.now());
                    date.addProperty("end", str(task, "due_date"));
                    date.addProperty("status", LABELS.containsKey(status) ? status : "created");
                    date.add("checked", new JsonArray());
                    dates.add(date);
                }
            }
            task.add("doer_dates", dates);
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : task.getAsJsonArray("doer_dates")) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private JsonObject date(JsonObject task, String uid) {
        for (JsonObject d : dates(task)) {
            if (str(d, "uid").equals(uid)) {
                return d;
            }
        }
        throw new StubServer.RpcError(-32003, "Please provide valid doer date uid.", null);
    }

    /** The first date stands for the task in the lists. */
    private void writeBack(JsonObject task) {
        List<JsonObject> dates = dates(task);
        if (!dates.isEmpty()) {
            task.addProperty("due_date", str(dates.get(0), "end"));
            String status = str(dates.get(0), "status");
            task.addProperty("status", status.equals("progressing") ? "started" : status);
        }
    }

    /** The status changes a user may make on a date: status word to status type. */
    private Map<String, String> probable(JsonObject task, JsonObject date, String userId) {
        boolean poster = isPoster(task, userId);
        boolean doer = str(date, "doer").equals(userId);
        Map<String, String> out = new LinkedHashMap<>();
        switch (str(date, "status")) {
            case "created":
                if (doer) {
                    out.put("Started", "progressing");
                }
                if (doer || poster) {
                    out.put("Done", "done");
                }
                if (poster) {
                    out.put("Cancelled", "cancelled");
                }
                break;
            case "progressing":
                if (doer || poster) {
                    out.put("Done", "done");
                }
                if (poster) {
                    out.put("Cancelled", "cancelled");
                }
                break;
            case "done":
                if (poster) {
                    out.put("Reviewed", "reviewed");
                    out.put("Reopened", "progressing");
                }
                break;
            case "cancelled":
                if (poster) {
                    out.put("Reopened", "created");
                }
                break;
            default:
                break;
        }
        return out;
    }

    // ---- the reply shapes ----

    private JsonObject dateJson(JsonObject task, JsonObject date, String userId) {
        JsonObject d = new JsonObject();
        d.addProperty("doer_date_uid", str(date, "uid"));
        d.addProperty("status_type", str(date, "status"));
        d.addProperty("status", LABELS.get(str(date, "status")));
        d.addProperty("start_date", str(date, "start"));
        d.addProperty("end_date", str(date, "end"));
        d.addProperty("has_doer_rights", str(date, "doer").equals(userId) ? 1 : 0);
        JsonArray checked = array(date, "checked");
        d.addProperty("n_checked_qualities", checked.size());
        JsonObject list = new JsonObject();
        for (int i = 0; i < checked.size(); i++) {
            list.add(Integer.toString(i), checked.get(i));
        }
        d.add("checked_qualities", list);
        JsonObject statuses = new JsonObject();
        int i = 0;
        for (Map.Entry<String, String> s : probable(task, date, userId).entrySet()) {
            JsonObject p = new JsonObject();
            p.addProperty("status", s.getKey());
            p.addProperty("status_type", s.getValue());
            p.addProperty("seq_no", i + 1);
            statuses.add(Integer.toString(i++), p);
        }
        d.add("probable_statuses", statuses);
        return d;
    }

    /** One doer with their dates (only the one date named, when given). */
    private JsonObject doerJson(JsonObject task, String doer, String userId, JsonObject only) {
        JsonObject o = new JsonObject();
        o.add("user", threads.poster(doer));
        o.addProperty("assigned_date", (task.has("created") ? str(task, "created") : StubServer.now()) + ".000");
        o.addProperty("has_quality_check_rights", doer.equals(userId) || isPoster(task, userId) ? 1 : 0);
        JsonObject dates = new JsonObject();
        for (JsonObject d : dates(task)) {
            if (str(d, "doer").equals(doer) && (only == null || d == only)) {
                dates.add(Integer.toString(dates.size()), dateJson(task, d, userId));
            }
        }
        o.add("dates", dates);
        return o;
    }

    private static JsonObject keyed(List<JsonObject> items) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < items.size(); i++) {
            o.add(Integer.toString(i), items.get(i));
        }
        return o;
    }

    /** What message_get_details tells of a task's rights, doers and qualities. */
    void addTo(JsonObject m, JsonObject task, String userId) {
        boolean poster = isPoster(task, userId);
        m.addProperty("has_generic_rights", poster ? 1 : 0);
        m.addProperty("has_doer_add_rights", poster ? 1 : 0);
        List<JsonObject> doers = new ArrayList<>();
        for (JsonElement d : array(task, "doers")) {
            doers.add(doerJson(task, d.getAsString(), userId, null));
        }
        m.addProperty("n_doers", doers.size());
        m.add("doer_list", keyed(doers));
        List<JsonObject> qualities = new ArrayList<>();
        for (JsonElement q : array(task, "qualities")) {
            JsonObject o = new JsonObject();
            o.addProperty("quality_uid", str(q.getAsJsonObject(), "uid"));
            o.addProperty("quality_text", str(q.getAsJsonObject(), "text"));
            qualities.add(o);
        }
        m.addProperty("n_qualities", qualities.size());
        if (!qualities.isEmpty()) {
            m.add("quality_list", keyed(qualities));
        }
    }

    // ---- readers and guests (C7) ----

    private List<String> guests(JsonObject task) {
        List<String> out = new ArrayList<>();
        array(task, "guests").forEach(g -> out.add(g.getAsString()));
        return out;
    }

    private JsonObject person(String id, boolean guest) {
        JsonObject p = threads.poster(id);
        JsonObject u = threads.user(id);
        p.addProperty("email", u == null ? "" : str(u, "email"));
        p.addProperty("hierarchy", id);
        if (guest) {
            p.addProperty("membership_status", "guest");
        }
        return p;
    }

    /**
     * The page of members (readers who are no guests) or of guests after the one named in
     * reader_from, n_members_records and n_guests_records long; reader_type "both" starts both.
     */
    void addReaders(JsonObject r, JsonObject task, JsonObject p) {
        String type = str(p, "reader_type");
        List<String> members = new ArrayList<>();
        List<String> guests = guests(task);
        for (JsonElement e : task.getAsJsonArray("readers")) {
            if (!guests.contains(e.getAsString())) {
                members.add(e.getAsString());
            }
        }
        if (!type.equals("guests")) {
            page(r, members, "member", "n_team_members", "is_more_members", str(p, "reader_from"),
                    p.has("n_members_records") ? p.get("n_members_records").getAsInt() : 10, false);
        }
        if (!type.equals("members")) {
            page(r, guests, "guest", "n_guest_members", "is_more_guests", str(p, "reader_from"),
                    p.has("n_guests_records") ? p.get("n_guests_records").getAsInt() : 10, true);
        }
    }

    private void page(JsonObject r, List<String> ids, String kind, String total, String more, String after, int n, boolean guest) {
        int from = ids.indexOf(after) + 1;
        int to = Math.min(ids.size(), from + Math.max(n, 0));
        List<JsonObject> shown = new ArrayList<>();
        for (String id : ids.subList(from, to)) {
            shown.add(person(id, guest));
        }
        r.add(kind + "_list", keyed(shown));
        r.addProperty(total, ids.size());
        r.addProperty(more, ids.size() - to);
    }

    /** The poster removes a guest from the task's readers; answers the readers' names. */
    private JsonObject removeGuest(JsonObject p, String userId) {
        JsonObject task = readable(str(p, "message_uid"), userId);
        String guest = str(p, "guest_user_id");
        if (!isPoster(task, userId)) {
            throw new StubServer.RpcError(-32003, "Only the poster may remove a guest.", null);
        }
        if (!array(task, "guests").remove(new JsonPrimitive(guest))) {
            throw new StubServer.RpcError(-32003, "This user is not a guest of the task.", null);
        }
        task.getAsJsonArray("readers").remove(new JsonPrimitive(guest));
        List<String> names = new ArrayList<>();
        for (JsonElement id : task.getAsJsonArray("readers")) {
            JsonObject u = threads.user(id.getAsString());
            names.add(u == null ? id.getAsString() : str(u, "first_name") + " " + str(u, "last_name"));
        }
        return StubServer.result("reader_string", String.join(", ", names));
    }

    // ---- subtasks (C7) ----

    private List<JsonObject> subtasks(String taskUid, String userId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("tasks")) {
            JsonObject t = e.getAsJsonObject();
            if (str(t, "parent").equals(taskUid) && t.getAsJsonArray("readers").contains(new JsonPrimitive(userId))) {
                out.add(t);
            }
        }
        return out;
    }

    int subtaskCount(String taskUid, String userId) {
        return subtasks(taskUid, userId).size();
    }

    /** True when message_get_details asks for subtasks: "subtask" of a task, or "next" after a subtask. */
    static boolean asksSubtasks(JsonObject p, JsonObject named) {
        String type = str(p, "request_type");
        return type.equals("subtask") || (type.equals("next") && named != null && !str(named, "parent").isEmpty());
    }

    /** n_subtasks subtasks of the task, or those after the subtask named, as subtask_list. */
    JsonObject subtaskPage(JsonObject p, String userId) {
        JsonObject named = threads.task(str(p, "message_uid"));
        boolean after = str(p, "request_type").equals("next");
        JsonObject task = readable(after ? str(named, "parent") : str(p, "message_uid"), userId);
        List<JsonObject> all = subtasks(str(task, "uid"), userId);
        int from = after ? all.indexOf(named) + 1 : 0;
        int n = p.has("n_subtasks") ? p.get("n_subtasks").getAsInt() : 10;
        int to = Math.min(all.size(), from + n);
        List<JsonObject> shown = new ArrayList<>();
        for (JsonObject t : all.subList(from, to)) {
            JsonObject s = new JsonObject();
            s.addProperty("message_uid", str(t, "uid"));
            s.addProperty("parent_uid", str(task, "uid"));
            s.addProperty("message_type", "st");
            s.addProperty("subject", str(t, "subject"));
            s.addProperty("created_date", str(t, "created"));
            s.addProperty("is_deleted", 0);
            s.add("poster", threads.poster(str(t, "poster")));
            shown.add(s);
        }
        JsonObject r = new JsonObject();
        r.add("subtask_list", keyed(shown));
        r.addProperty("n_subtasks", all.size());
        r.addProperty("is_prev_subtask", from);
        r.addProperty("is_next_subtask", all.size() - to);
        return r;
    }

    // ---- doers and dates (C8) ----

    /** The doers of a task, n_records after the one named in user_id_from, with their dates. */
    private JsonObject doerList(JsonObject p, String userId) {
        JsonObject task = readable(str(p, "message_uid"), userId);
        List<String> doers = new ArrayList<>();
        array(task, "doers").forEach(d -> doers.add(d.getAsString()));
        int from = doers.indexOf(str(p, "user_id_from")) + 1;
        int n = p.has("n_records") ? p.get("n_records").getAsInt() : 10;
        int to = Math.min(doers.size(), from + n);
        List<JsonObject> shown = new ArrayList<>();
        for (String d : doers.subList(from, to)) {
            shown.add(doerJson(task, d, userId, null));
        }
        JsonObject r = new JsonObject();
        r.add("doer_list", keyed(shown));
        r.addProperty("is_more", doers.size() - to);
        return r;
    }

    /**
     * doer_date_list: detail_type "doer" lists the first n_doer_records doers, each under "doer"
     * with its "id"; any other detail type the first n_date_records dates of the doer
     * doer_user_id, as "uid" and "due_date".
     */
    private JsonObject doerDateList(JsonObject p, String userId) {
        JsonObject task = readable(str(p, "message_uid"), userId);
        JsonObject r = new JsonObject();
        if (str(p, "detail_type").equals("doer")) {
            List<JsonObject> doers = new ArrayList<>();
            for (JsonElement d : array(task, "doers")) {
                JsonObject doer = doerJson(task, d.getAsString(), userId, null);
                doer.addProperty("id", d.getAsString());
                JsonObject o = new JsonObject();
                o.add("doer", doer);
                doers.add(o);
            }
            r.add("list", keyed(doers.subList(0, Math.min(doers.size(), p.get("n_doer_records").getAsInt()))));
            return r;
        }
        String doer = str(p, "doer_user_id");
        if (!array(task, "doers").contains(new JsonPrimitive(doer))) {
            throw new StubServer.RpcError(-32003, "This user is not a doer of the task.", null);
        }
        List<JsonObject> dates = new ArrayList<>();
        for (JsonObject d : dates(task)) {
            if (str(d, "doer").equals(doer)) {
                JsonObject o = new JsonObject();
                o.addProperty("uid", str(d, "uid"));
                o.addProperty("due_date", str(d, "end"));
                dates.add(o);
            }
        }
        r.add("dates", keyed(dates.subList(0, Math.min(dates.size(), p.get("n_date_records").getAsInt()))));
        return r;
    }

    /** A status change the caller may make on one date (doer_date_uid) or on their own first date. */
    private JsonObject changeStatus(JsonObject p, String userId) {
        JsonObject task = readable(str(p, "message_uid"), userId);
        JsonObject date = null;
        if (p.has("doer_date_uid")) {
            date = date(task, str(p, "doer_date_uid"));
        } else {
            String doer = p.has("doer_user_id") ? str(p, "doer_user_id") : userId;
            for (JsonObject d : dates(task)) {
                if (date == null && str(d, "doer").equals(doer)) {
                    date = d;
                }
            }
        }
        if (date == null) {
            throw new StubServer.RpcError(-32003, "Please provide valid doer date uid.", null);
        }
        String type = probable(task, date, userId).get(str(p, "status"));
        if (type == null) {
            throw new StubServer.RpcError(-60001, "You can not mark this " + str(p, "status") + ".", null);
        }
        date.addProperty("status", type);
        writeBack(task);
        JsonObject r = dateJson(task, date, userId);
        r.addProperty("message", "Status changed.");
        return r;
    }

    /** Other open tasks of a doer due on a day, as create's conflicts count them. */
    private boolean busy(String doer, String day, JsonObject except) {
        for (JsonElement e : data.getAsJsonArray("tasks")) {
            JsonObject t = e.getAsJsonObject();
            String status = str(t, "status");
            if (t != except && !str(t, "type").equals("e") && array(t, "doers").contains(new JsonPrimitive(doer))
                    && str(t, "due_date").startsWith(day) && (status.equals("created") || status.equals("started"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * doer_date_save: "date_edit" moves the date doer_date_uid of doer_list "0" to its end_dates,
     * "date_add" gives the doer a new date. A doer with other open work that day is refused
     * (-32000 with due_date_conflicts: the asked date and the first free day) unless
     * is_save_anyway.
     */
    private JsonObject saveDate(JsonObject p, String userId) {
        JsonObject task = readable(str(p, "message_uid"), userId);
        JsonObject in = p.getAsJsonObject("doer_list").getAsJsonObject("0");
        String doer = str(in, "user_id");
        if (!isPoster(task, userId) && !doer.equals(userId)) {
            throw new StubServer.RpcError(-32003, "Only the poster or the doer may change this date.", null);
        }
        if (!array(task, "doers").contains(new JsonPrimitive(doer))) {
            throw new StubServer.RpcError(-32003, "This user is not a doer of the task.", null);
        }
        String end = str(in, "end_dates").split(",")[0].trim();
        if (!end.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")) {
            throw new StubServer.RpcError(-32602, "Please give the date as yyyy-MM-dd HH:mm.", null);
        }
        if (!str(p, "is_save_anyway").equals("1") && busy(doer, end.substring(0, 10), task)) {
            LocalDate day = LocalDate.parse(end.substring(0, 10));
            do {
                day = day.plusDays(1);
            } while (busy(doer, day.toString(), task));
            JsonObject conflict = new JsonObject();
            conflict.addProperty("conflicted_date", end);
            conflict.addProperty("resolved_date", day + end.substring(10));
            JsonObject dates = new JsonObject();
            dates.add("0", conflict);
            JsonObject c = new JsonObject();
            c.add("user", threads.poster(doer));
            c.add("date_conflicts", dates);
            JsonObject conflicts = new JsonObject();
            conflicts.add("0", c);
            JsonObject error = new JsonObject();
            error.add("due_date_conflicts", conflicts);
            throw new StubServer.RpcError(-32000, "The doer already has work due on that date.", error);
        }
        JsonObject date;
        if (str(p, "operation_type").equals("date_edit")) {
            date = date(task, str(in, "doer_date_uid"));
        } else {
            dates(task);
            date = new JsonObject();
            date.addProperty("uid", nextUid());
            date.addProperty("doer", doer);
            date.addProperty("start", StubServer.now());
            date.addProperty("status", "created");
            date.add("checked", new JsonArray());
            task.getAsJsonArray("doer_dates").add(date);
        }
        date.addProperty("end", end + ":00");
        writeBack(task);
        JsonObject list = new JsonObject();
        list.add("0", doerJson(task, doer, userId, date));
        JsonObject r = new JsonObject();
        r.addProperty("message", "Due date saved.");
        r.add("doer_list", list);
        return r;
    }

    /** The poster removes dates (doer_date_uids, comma separated) or whole doers (user_ids). */
    private JsonObject deleteDate(JsonObject p, String userId) {
        JsonObject task = readable(str(p, "message_uid"), userId);
        if (!isPoster(task, userId)) {
            throw new StubServer.RpcError(-32003, "Only the poster may remove a date.", null);
        }
        dates(task);
        JsonArray dates = task.getAsJsonArray("doer_dates");
        JsonObject removed = new JsonObject();
        if (p.has("doer_date_uids")) {
            for (String uid : str(p, "doer_date_uids").split(",")) {
                JsonObject d = date(task, uid.trim());
                dates.remove(d);
                JsonObject o = new JsonObject();
                o.addProperty("doer_date_uid", uid.trim());
                removed.add(Integer.toString(removed.size()), o);
            }
        }
        for (String id : str(p, "user_ids").split(",")) {
            if (!id.trim().isEmpty()) {
                array(task, "doers").remove(new JsonPrimitive(id.trim()));
                for (JsonObject d : dates(task)) {
                    if (str(d, "doer").equals(id.trim())) {
                        dates.remove(d);
                    }
                }
                removed.addProperty(Integer.toString(removed.size()), id.trim());
            }
        }
        writeBack(task);
        JsonObject r = new JsonObject();
        r.addProperty("message", "Removed.");
        r.add("doer_list", removed);
        return r;
    }

    // ---- qualities (C9) ----

    /** Ticks or clears quality_uid on the date doer_date_uid, for its doer or the poster. */
    private JsonObject checkQuality(JsonObject p, String userId) {
        JsonObject task = readable(str(p, "message_uid"), userId);
        JsonObject date = date(task, str(p, "doer_date_uid"));
        if (!isPoster(task, userId) && !str(date, "doer").equals(userId)) {
            throw new StubServer.RpcError(-32003, "Only the poster or the doer may check qualities.", null);
        }
        String quality = str(p, "quality_uid");
        boolean known = false;
        for (JsonElement q : array(task, "qualities")) {
            known |= str(q.getAsJsonObject(), "uid").equals(quality);
        }
        if (!known) {
            throw new StubServer.RpcError(-32003, "This quality is not on the task.", null);
        }
        JsonArray checked = array(date, "checked");
        checked.remove(new JsonPrimitive(quality));
        if (str(p, "is_checked").equals("1")) {
            checked.add(quality);
        }
        return StubServer.result("status", "1");
    }

    /**
     * The uids of the task's qualities (only those checked on the date doer_date_uid, when asked)
     * and whether the caller may tick them on that date: its doer or the poster.
     */
    private JsonObject qualityList(JsonObject p, String userId) {
        JsonObject task = readable(str(p, "message_uid"), userId);
        JsonObject date = date(task, str(p, "doer_date_uid"));
        JsonObject uids = new JsonObject();
        for (JsonElement e : array(task, "qualities")) {
            String uid = str(e.getAsJsonObject(), "uid");
            if (array(date, "checked").contains(new JsonPrimitive(uid)) || !str(p, "is_only_checked_qualities").equals("1")) {
                uids.addProperty(Integer.toString(uids.size()), uid);
            }
        }
        JsonObject r = new JsonObject();
        r.add("quality_uids", uids);
        r.addProperty("has_user_check_rights", str(date, "doer").equals(userId) || isPoster(task, userId) ? 1 : 0);
        return r;
    }

    /**
     * quality_search, at most 20 rows a list: with message_uid that task's qualities
     * ("task_qualities"); with n_task the caller's tasks that have qualities matching
     * refine_factor ("task_list"); with n_quality_records the qualities of the caller's tasks
     * matching it ("qualities"). The stand-in keeps no checklists or team qualities.
     */
    private JsonObject searchQualities(JsonObject p, String userId) {
        String text = str(p, "refine_factor").toLowerCase();
        JsonObject r = new JsonObject();
        if (p.has("message_uid")) {
            JsonObject task = readable(str(p, "message_uid"), userId);
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement q : array(task, "qualities")) {
                if (str(q.getAsJsonObject(), "text").toLowerCase().contains(text)) {
                    list.add(quality(q.getAsJsonObject()));
                }
            }
            page(r, list, "task_qualities", "is_more_task", p, "n_task_quality");
            return r;
        }
        List<JsonObject> tasks = new ArrayList<>();
        List<JsonObject> qualities = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("tasks")) {
            JsonObject t = e.getAsJsonObject();
            if (!t.getAsJsonArray("readers").contains(new JsonPrimitive(userId))) {
                continue;
            }
            boolean matches = false;
            for (JsonElement q : array(t, "qualities")) {
                String s = str(q.getAsJsonObject(), "text");
                if (s.toLowerCase().contains(text)) {
                    matches = true;
                    if (!seen.contains(s)) {
                        seen.add(s);
                        JsonObject o = quality(q.getAsJsonObject());
                        o.addProperty("quality_id", qualities.size() + 1);
                        qualities.add(o);
                    }
                }
            }
            if (matches) {
                JsonObject o = new JsonObject();
                o.addProperty("message_uid", str(t, "uid"));
                o.addProperty("subject", str(t, "subject"));
                tasks.add(o);
            }
        }
        if (p.has("n_task")) {
            page(r, tasks, "task_list", "is_more_task", p, "n_task");
        }
        if (p.has("n_quality_records")) {
            page(r, qualities, "qualities", "is_more_quality", p, "n_quality_records");
        }
        return r;
    }

    private static JsonObject quality(JsonObject q) {
        JsonObject o = new JsonObject();
        o.addProperty("quality_id", str(q, "uid"));
        o.addProperty("quality_text", str(q, "text"));
        return o;
    }

    /** The first n (at most 20) of a list under key, with more = 1 when some are left. */
    private static void page(JsonObject r, List<JsonObject> list, String key, String more, JsonObject p, String nKey) {
        int n = Math.min(20, p.has(nKey) && p.get(nKey).getAsInt() > 0 ? p.get(nKey).getAsInt() : 20);
        r.add(key, keyed(list.subList(0, Math.min(n, list.size()))));
        r.addProperty(more, list.size() > n ? 1 : 0);
    }
}
