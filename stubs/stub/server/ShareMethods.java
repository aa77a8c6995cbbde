/*
 * The server stand-in's methods for sharing and the people pickers (jobs D5, D7): task_add_readers
 * adds users (by id or e-mail) and teams' members to a task's readers, for a caller who reads it,
 * those from outside the task's team also to its guests (TaskPartsMethods);
 * search_object_mobile_data lists, a page per section asked for, the caller's teams, confirmed
 * rapports and other known people (same company or a shared team), matched by refine_factor.
 * All from the data in seed.json ("users", "teams", "rapports", "tasks").
 */
package stub.server;

import static stub.server.StubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class ShareMethods {

    private final StubServer server;
    private final JsonObject data;

    ShareMethods(StubServer server) {
        this.server = server;
        this.data = server.data;
    }

    void register() {
        server.secured("task_add_readers", this::addReaders);
        server.secured("search_object_mobile_data", this::searchMobile);
    }

    private JsonObject user(String id) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (str(e.getAsJsonObject(), "user_id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private List<JsonObject> teamsOf(String me) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("teams")) {
            if (e.getAsJsonObject().getAsJsonObject("members").has(me)) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private boolean rapport(String a, String b) {
        for (JsonElement e : data.getAsJsonArray("rapports")) {
            JsonArray users = e.getAsJsonObject().getAsJsonArray("users");
            if (str(e.getAsJsonObject(), "status").equals("confirmed")
                    && users.contains(new JsonPrimitive(a)) && users.contains(new JsonPrimitive(b))) {
                return true;
            }
        }
        return false;
    }

    // ---- task_add_readers ----

    /** readers: {"0": {"is_team", "user_id" | "email" | "team_uid"}, …}; unknown e-mails are refused (-32024). */
    private JsonObject addReaders(JsonObject p, String me) {
        String uid = str(p, "task_uid");
        JsonObject task = null;
        for (JsonElement e : data.getAsJsonArray("tasks")) {
            if (str(e.getAsJsonObject(), "uid").equals(uid)) {
                task = e.getAsJsonObject();
            }
        }
        if (task == null) {
            throw new StubServer.RpcError(-32010, "The task does not exist.", null);
        }
        JsonArray readers = task.getAsJsonArray("readers");
        if (!readers.contains(new JsonPrimitive(me))) {
            throw new StubServer.RpcError(-32011, "You are not a reader of this task.", null);
        }
        Set<String> added = new LinkedHashSet<>();
        JsonObject unknown = new JsonObject();
        JsonObject list = p.has("readers") ? p.getAsJsonObject("readers") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : list.entrySet()) {
            JsonObject r = e.getValue().getAsJsonObject();
            if (str(r, "is_team").equals("1")) {
                for (JsonObject team : teamsOf(me)) {
                    if (str(team, "uid").equals(str(r, "team_uid"))) {
                        added.addAll(team.getAsJsonObject("members").keySet());
                    }
                }
            } else if (!str(r, "user_id").isEmpty() && user(str(r, "user_id")) != null) {
                added.add(str(r, "user_id"));
            } else if (server.userByEmail(str(r, "email")) != null) {
                added.add(str(server.userByEmail(str(r, "email")), "user_id"));
            } else {
                unknown.addProperty(Integer.toString(unknown.size()), str(r, "email"));
            }
        }
        if (unknown.size() > 0) {
            JsonObject value = new JsonObject();
            value.add("-32024", unknown);
            JsonObject errorData = new JsonObject();
            errorData.add("value", value);
            throw new StubServer.RpcError(-32024, "These e-mails have no account.", errorData);
        }
        if (added.isEmpty()) {
            throw new StubServer.RpcError(-32602, "No readers to add.", null);
        }
        for (String id : added) {
            if (!readers.contains(new JsonPrimitive(id))) {
                readers.add(id);
                if (!str(task, "team").isEmpty() && StubServer.role(server.team(str(task, "team")), id) == 0) {
                    TaskPartsMethods.array(task, "guests").add(id);
                }
            }
        }
        JsonObject out = new JsonObject();
        List<String> names = new ArrayList<>();
        for (JsonElement id : readers) {
            JsonObject u = user(id.getAsString());
            JsonObject reader = new JsonObject();
            reader.addProperty("id", id.getAsString());
            reader.addProperty("alias", str(u, "user_alias"));
            reader.addProperty("first_name", str(u, "first_name"));
            reader.addProperty("last_name", str(u, "last_name"));
            reader.addProperty("thumbnail_url", str(u, "thumbnail_url"));
            out.add(Integer.toString(out.size()), reader);
            if (!id.getAsString().equals(me)) {
                names.add(str(u, "first_name") + " " + str(u, "last_name"));
            }
        }
        JsonObject r = new JsonObject();
        r.add("readers", out);
        r.addProperty("reader_string", String.join(", ", names));
        return r;
    }

    // ---- search_object_mobile_data ----

    private static boolean matches(String query, String... fields) {
        for (String f : fields) {
            if (f.toLowerCase(Locale.ROOT).startsWith(query)) {
                return true;
            }
        }
        return query.isEmpty();
    }

    /** One section's page: {"n_total_records", "is_more", "index_from", "list": {"0": …}}. */
    private static JsonObject page(List<JsonObject> all, JsonObject range) {
        int from = Integer.parseInt(str(range, "index_from").isEmpty() ? "0" : str(range, "index_from"));
        int n = range.has("n_records") ? range.get("n_records").getAsInt() : 10;
        JsonObject list = new JsonObject();
        for (int i = from; i < all.size() && i < from + n; i++) {
            list.add(Integer.toString(list.size()), all.get(i));
        }
        JsonObject r = new JsonObject();
        r.addProperty("n_total_records", all.size());
        r.addProperty("is_more", from + n < all.size() ? 1 : 0);
        r.addProperty("index_from", from + list.size());
        r.add("list", list);
        return r;
    }

    private JsonObject person(JsonObject u, String status) {
        JsonObject m = new JsonObject();
        m.addProperty("id", str(u, "user_id"));
        for (String key : new String[] {"first_name", "last_name", "email", "thumbnail_url", "designation"}) {
            m.addProperty(key, str(u, key));
        }
        m.addProperty("alias", str(u, "user_alias"));
        m.addProperty("status", status);
        return m;
    }

    private JsonObject searchMobile(JsonObject p, String me) {
        String query = str(p, "refine_factor").trim().toLowerCase(Locale.ROOT);
        String myCompany = str(user(me), "company_id");
        List<JsonObject> teams = new ArrayList<>();
        for (JsonObject team : teamsOf(me)) {
            if (matches(query, str(team, "name"))) {
                JsonObject t = new JsonObject();
                t.addProperty("team_uid", str(team, "uid"));
                t.addProperty("name", str(team, "name"));
                t.addProperty("team_icon", str(team, "thumbnail_url"));
                t.addProperty("team_type", str(team, "type"));
                teams.add(t);
            }
        }
        teams.sort(Comparator.comparing(t -> str(t, "name")));
        List<JsonObject> rapports = new ArrayList<>();
        List<JsonObject> contacts = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            String id = str(u, "user_id");
            if (id.equals(me) || !matches(query, str(u, "first_name"), str(u, "last_name"), str(u, "email"))) {
                continue;
            }
            if (rapport(me, id)) {
                rapports.add(person(u, "confirmed"));
            } else if ((!myCompany.isEmpty() && myCompany.equals(str(u, "company_id")))
                    || teamsOf(me).stream().anyMatch(t -> t.getAsJsonObject("members").has(id))) {
                contacts.add(person(u, ""));
            }
        }
        rapports.sort(Comparator.comparing(x -> str(x, "first_name")));
        contacts.sort(Comparator.comparing(x -> str(x, "first_name")));
        JsonObject r = new JsonObject();
        if (p.has("teams")) {
            r.add("teams", page(teams, p.getAsJsonObject("teams")));
        }
        if (p.has("rapports")) {
            r.add("rapports", page(rapports, p.getAsJsonObject("rapports")));
        }
        if (p.has("contacts_except_rapports")) {
            r.add("contacts_except_rapports", page(contacts, p.getAsJsonObject("contacts_except_rapports")));
        }
        if (p.has("emails")) {
            r.add("emails", page(new ArrayList<>(), p.getAsJsonObject("emails")));
        }
        return r;
    }
}
