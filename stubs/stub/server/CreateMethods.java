/*
 * The server stand-in's create methods (jobs D1, D2, D3): task_add stores a new task, subtask or
 * event in the "tasks" data, in the record form TaskListMethods reads, with its quality_list as
 * the "qualities" TaskPartsMethods reads (a new chat goes to ThreadMethods), after checking the
 * doers' due dates against their open work (-32000 with the conflicts, unless is_save_anyway);
 * event_type_list lists the seeded event types;
 * task_get_team_setting, team_member_list and doer_suggestion_list answer from the "teams" data:
 * any member may post to the team, its creator and admins may suggest doers, up to the team's size.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

class CreateMethods {

    private final StubServer server;
    private final ThreadMethods threads;

    CreateMethods(StubServer server, ThreadMethods threads) {
        this.server = server;
        this.threads = threads;
    }

    void register() {
        server.secured("task_add", this::addTask);
        server.secured("event_type_list", (p, me) -> {
            JsonObject r = new JsonObject();
            JsonArray types = server.data.getAsJsonArray("event_types");
            for (int i = 0; i < types.size(); i++) {
                r.add(Integer.toString(i), types.get(i));
            }
            return r;
        });
        server.secured("task_get_team_setting", this::teamSetting);
        server.secured("team_member_list", (p, me) -> {
            JsonObject members = new JsonObject();
            for (String id : memberTeam(p, me).getAsJsonObject("members").keySet()) {
                members.add(Integer.toString(members.size()), person(id));
            }
            JsonObject r = new JsonObject();
            r.add("members", members);
            return r;
        });
        server.secured("doer_suggestion_list", this::suggestDoers);
    }

    /** A team by team_uid, or by team_email when the team has an "email". */
    private JsonObject team(JsonObject p) {
        String uid = StubServer.str(p, "team_uid");
        String email = StubServer.str(p, "team_email");
        for (JsonElement e : server.data.getAsJsonArray("teams")) {
            JsonObject t = e.getAsJsonObject();
            if (!uid.isEmpty() ? StubServer.str(t, "uid").equals(uid)
                    : !email.isEmpty() && StubServer.str(t, "email").equalsIgnoreCase(email)) {
                return e.getAsJsonObject();
            }
        }
        throw new StubServer.RpcError(-32025, "No such team.", null);
    }

    private JsonObject memberTeam(JsonObject p, String me) {
        JsonObject team = team(p);
        if (!team.getAsJsonObject("members").has(me)) {
            throw new StubServer.RpcError(-32002, "Access denied: you are not a member of this team.", null);
        }
        return team;
    }

    private JsonObject teamSetting(JsonObject p, String me) {
        JsonObject team = team(p);
        JsonObject members = team.getAsJsonObject("members");
        int role = members.has(me) ? members.get(me).getAsInt() : 0;
        JsonObject r = new JsonObject();
        r.addProperty("team_uid", StubServer.str(team, "uid"));
        r.addProperty("is_allowed_to_post_task", role > 0 ? 1 : 0);
        r.addProperty("can_schedule_event_call", role > 0 ? 1 : 0);
        r.addProperty("has_doer_suggest_rights", role == 1 || role == 2 ? 1 : 0);
        r.addProperty("max_doers_allowed", members.size());
        return r;
    }

    /** The members not in users_to_exclude with the fewest open tasks as doer, first n_records. */
    private JsonObject suggestDoers(JsonObject p, String me) {
        JsonObject team = memberTeam(p, me);
        java.util.List<String> excluded = java.util.Arrays.asList(StubServer.str(p, "users_to_exclude").split(","));
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (String id : team.getAsJsonObject("members").keySet()) {
            if (!excluded.contains(id)) {
                ids.add(id);
            }
        }
        ids.sort(java.util.Comparator.comparingInt(this::openWork).thenComparing(id -> id));
        int n = p.has("n_records") ? p.get("n_records").getAsInt() : ids.size();
        JsonObject list = new JsonObject();
        for (int i = 0; i < n && i < ids.size(); i++) {
            list.add(Integer.toString(i), person(ids.get(i)));
        }
        JsonObject r = new JsonObject();
        r.add("doer_suggestion_list", list);
        return r;
    }

    private int openWork(String doer) {
        int n = 0;
        for (JsonElement e : server.data.getAsJsonArray("tasks")) {
            JsonObject t = e.getAsJsonObject();
            String status = StubServer.str(t, "status");
            if (t.getAsJsonArray("doers").contains(new com.google.gson.JsonPrimitive(doer))
                    && (status.equals("created") || status.equals("started"))) {
                n++;
            }
        }
        return n;
    }

    private JsonObject addTask(JsonObject p, String me) {
        for (Map.Entry<String, JsonElement> entry : p.getAsJsonObject("task_list").entrySet()) {
            if (StubServer.str(entry.getValue().getAsJsonObject(), "message_type").equals("ch")) {
                return threads.addChat(p, me);
            }
        }
        JsonObject failure = new JsonObject();
        JsonObject success = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : p.getAsJsonObject("task_list").entrySet()) {
            JsonObject in = entry.getValue().getAsJsonObject();
            String type = StubServer.str(in, "message_type");
            if (!type.equals("t") && !type.equals("st") && !type.equals("e")) {
                throw new StubServer.RpcError(-32602, "Unknown message_type: " + type, null);
            }
            if (StubServer.str(in, "subject").trim().isEmpty()) {
                throw new StubServer.RpcError(-32602, "A subject is required.", null);
            }
            JsonObject t = new JsonObject();
            t.addProperty("uid", "n" + (server.data.getAsJsonArray("tasks").size() + 1));
            t.addProperty("type", type);
            t.addProperty("subject", StubServer.str(in, "subject"));
            t.addProperty("body", StubServer.str(in, "message_body"));
            t.addProperty("poster", me);
            JsonArray readers = new JsonArray();
            readers.add(me);
            String team = "";
            JsonObject parent = type.equals("st") ? find(StubServer.str(in, "parent_message_uid")) : null;
            if (parent != null) {
                t.addProperty("parent", StubServer.str(parent, "uid"));
                team = StubServer.str(parent, "team");
                readers = parent.getAsJsonArray("readers").deepCopy();
            } else if (in.has("reader_list")) {
                for (Map.Entry<String, JsonElement> r : in.getAsJsonObject("reader_list").entrySet()) {
                    JsonObject reader = r.getValue().getAsJsonObject();
                    if (reader.has("is_team") && reader.get("is_team").getAsInt() == 1) {
                        team = StubServer.str(reader, "team_uid");
                    } else {
                        add(readers, userId(reader));
                    }
                }
            }
            t.addProperty("team", team);
            JsonArray doers = new JsonArray();
            String due = "";
            JsonObject people = in.has("doer_list") ? in.getAsJsonObject("doer_list")
                    : in.has("invitee_list") ? in.getAsJsonObject("invitee_list") : new JsonObject();
            for (Map.Entry<String, JsonElement> d : people.entrySet()) {
                JsonObject doer = d.getValue().getAsJsonObject();
                add(doers, userId(doer));
                if (due.isEmpty() && !StubServer.str(doer, "end_dates").isEmpty()) {
                    due = StubServer.str(doer, "end_dates").split(",")[0].trim() + ":00";
                }
            }
            if (type.equals("e") && !StubServer.str(in, "schedule_date_time").isEmpty()) {
                due = StubServer.str(in, "schedule_date_time").split(",")[0].split("\\|")[0].trim() + ":00";
                t.addProperty("event_type", StubServer.str(in, "task_alias"));
            }
            for (JsonElement d : doers) {
                add(readers, d.getAsString());
            }
            t.add("readers", readers);
            t.add("doers", doers);
            t.addProperty("due_date", due);
            t.addProperty("importance", in.has("importance") ? in.get("importance").getAsInt() : 0);
            JsonArray qualities = new JsonArray();
            if (in.has("quality_list")) {
                for (Map.Entry<String, JsonElement> q : in.getAsJsonObject("quality_list").entrySet()) {
                    JsonObject quality = new JsonObject();
                    quality.addProperty("uid", Integer.toString(qualities.size() + 1));
                    quality.addProperty("text", q.getValue().getAsString());
                    qualities.add(quality);
                }
            }
            t.add("qualities", qualities);
            t.addProperty("status", "created");
            t.addProperty("created", StubServer.now());
            t.add("favorite", new JsonObject());
            t.add("muted", new JsonArray());
            t.add("unread", new JsonObject());

            boolean anyway = in.has("is_save_anyway") && in.get("is_save_anyway").getAsInt() == 1;
            JsonObject conflicts = anyway || due.isEmpty() ? new JsonObject() : conflicts(doers, due);
            if (conflicts.size() > 0) {
                JsonObject data = new JsonObject();
                data.add("due_date_conflicts", conflicts);
                JsonObject error = new JsonObject();
                error.addProperty("code", -32000);
                error.addProperty("message", "A doer already has work due on that date.");
                error.add("data", data);
                JsonObject errors = new JsonObject();
                errors.add("0", error);
                failure.add(entry.getKey(), errors);
                continue;
            }
            server.data.getAsJsonArray("tasks").add(t);
            JsonObject done = new JsonObject();
            done.addProperty("message_uid", StubServer.str(t, "uid"));
            success.add(entry.getKey(), done);
        }
        JsonObject r = new JsonObject();
        r.add("success", success);
        r.add("failure", failure);
        return r;
    }

    /**
     * Each doer with open work (created or started) due on the same day: the asked date and, as
     * the resolution, the first later day with nothing due, at the same time.
     */
    private JsonObject conflicts(JsonArray doers, String due) {
        JsonObject out = new JsonObject();
        for (JsonElement d : doers) {
            String doer = d.getAsString();
            if (!busy(doer, due.substring(0, 10))) {
                continue;
            }
            java.time.LocalDate day = java.time.LocalDate.parse(due.substring(0, 10));
            do {
                day = day.plusDays(1);
            } while (busy(doer, day.toString()));
            JsonObject date = new JsonObject();
            date.addProperty("conflicted_date", due.substring(0, 16));
            date.addProperty("resolved_date", day + due.substring(10, 16));
            JsonObject dates = new JsonObject();
            dates.add("0", date);
            JsonObject c = new JsonObject();
            c.add("user", person(doer));
            c.add("date_conflicts", dates);
            out.add(Integer.toString(out.size()), c);
        }
        return out;
    }

    private boolean busy(String doer, String day) {
        for (JsonElement e : server.data.getAsJsonArray("tasks")) {
            JsonObject t = e.getAsJsonObject();
            String status = StubServer.str(t, "status");
            if (!StubServer.str(t, "type").equals("e") && t.getAsJsonArray("doers").contains(new com.google.gson.JsonPrimitive(doer))
                    && StubServer.str(t, "due_date").startsWith(day)
                    && (status.equals("created") || status.equals("started"))) {
                return true;
            }
        }
        return false;
    }

    private JsonObject find(String uid) {
        for (JsonElement e : server.data.getAsJsonArray("tasks")) {
            if (StubServer.str(e.getAsJsonObject(), "uid").equals(uid)) {
                return e.getAsJsonObject();
            }
        }
        throw new StubServer.RpcError(-32602, "No such task: " + uid, null);
    }

    /** A reader or doer entry names a user by user_id or by e-mail. */
    private String userId(JsonObject ref) {
        String id = StubServer.str(ref, "user_id");
        String email = StubServer.str(ref, "email");
        for (JsonElement e : server.data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (StubServer.str(u, "user_id").equals(id)
                    || !email.isEmpty() && StubServer.str(u, "email").equalsIgnoreCase(email)) {
                return StubServer.str(u, "user_id");
            }
        }
        throw new StubServer.RpcError(-32023, "Unknown user: " + (id.isEmpty() ? email : id), null);
    }

    private JsonObject person(String userId) {
        JsonObject p = new JsonObject();
        for (JsonElement e : server.data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (StubServer.str(u, "user_id").equals(userId)) {
                p.addProperty("id", userId);
                p.addProperty("alias", StubServer.str(u, "user_alias"));
                p.addProperty("email", StubServer.str(u, "email"));
                p.addProperty("first_name", StubServer.str(u, "first_name"));
                p.addProperty("last_name", StubServer.str(u, "last_name"));
                p.addProperty("thumbnail_url", StubServer.str(u, "thumbnail_url"));
            }
        }
        return p;
    }

    private static void add(JsonArray list, String value) {
        if (!list.contains(new com.google.gson.JsonPrimitive(value))) {
            list.add(value);
        }
    }
}
