/*
 * The search screen's results (job F1) other than tasks, which TaskListMethods finds: its
 * search_object_data hands the types "professional", "team" and "file" here. Each is answered
 * from the stand-in's users, rapports, teams, team requests and files by the refine_factor the
 * app sends: free words ("keywords", an object or an array), #hashtags ("hash") and the filters
 * of each kind (e.g. {"direct_rapport": 1}, {"member": 1}, {"team_type": {"0": "Project"}});
 * a filter the stand-in knows no rule for must match a field of the same name. Paged by offset
 * and n_records.
 */
package stub.server;

import static stub.server.StubServer.str;
import static stub.server.StubServer.role;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

class SearchMethods {

    /** refine_factor keys that are no filters. */
    private static final Set<String> NOT_FILTERS = new HashSet<>(Arrays.asList("keywords", "hash"));
    private static final String[] ROLE_STATUS = {"", "owner", "moderator", "member"};

    private final StubServer server;
    private final PeopleMethods people;

    SearchMethods(StubServer server) {
        this.server = server;
        this.people = new PeopleMethods(server);
    }

    JsonObject search(String type, JsonObject p, String me) {
        JsonObject refine = p.has("refine_factor") && p.get("refine_factor").isJsonObject()
                ? p.getAsJsonObject("refine_factor") : new JsonObject();
        Set<String> keywords = words(refine, "keywords");
        Set<String> hashes = words(refine, "hash");
        List<JsonObject> rows = new ArrayList<>();
        String listKey;
        switch (type) {
            case "professional":
                listKey = "professional_list";
                for (JsonElement e : server.data.getAsJsonArray("users")) {
                    JsonObject u = e.getAsJsonObject();
                    JsonObject row = professional(u, me, str(p, "team_uid"));
                    JsonObject details = row.getAsJsonObject("user_details");
                    String text = str(details, "first_name") + " " + str(details, "last_name") + " "
                            + str(u, "user_alias") + " " + str(u, "email") + " " + str(u, "designation") + " "
                            + str(details, "company_name");
                    if (matches(text, keywords, hashes) && passes(refine, u, k -> professionalRule(k, u, details, me))) {
                        rows.add(row);
                    }
                }
                rows.sort((a, b) -> name(a).compareToIgnoreCase(name(b)));
                break;
            case "team":
                listKey = "team_list";
                for (JsonElement e : server.data.getAsJsonArray("teams")) {
                    JsonObject t = e.getAsJsonObject();
                    if (matches(str(t, "name") + " " + str(t, "type"), keywords, hashes)
                            && passes(refine, t, k -> teamRule(k, refine, t, me))) {
                        rows.add(team(t, me));
                    }
                }
                rows.sort((a, b) -> str(a, "name").compareToIgnoreCase(str(b, "name")));
                break;
            case "file":
                listKey = "file_entry_list";
                for (JsonElement e : array("files")) {
                    JsonObject f = e.getAsJsonObject();
                    if (fileVisible(f, me) && matches(str(f, "name"), keywords, hashes)
                            && passes(refine, f, k -> fileRule(k, f, me))) {
                        rows.add(file(f, me));
                    }
                }
                rows.sort((a, b) -> str(b, "modified").compareTo(str(a, "modified")));
                break;
            default:
                throw new StubServer.RpcError(-32602, "Unknown search_object_type: " + type, null);
        }
        int offset = p.has("offset") ? p.get("offset").getAsInt() : 0;
        int size = p.has("n_records") ? p.get("n_records").getAsInt() : TaskListMethods.DEFAULT_PAGE;
        int end = Math.min(rows.size(), offset + size);
        JsonObject list = new JsonObject();
        for (int i = offset; i < end; i++) {
            list.add(Integer.toString(i - offset), rows.get(i));
        }
        JsonObject r = new JsonObject();
        r.add(listKey, list);
        r.addProperty("n_total_records", rows.size());
        r.addProperty("is_more", end < rows.size() ? 1 : 0);
        return r;
    }

    /** A filter rule: TRUE or FALSE when the stand-in knows the key, null when it does not. */
    private interface Rule {
        Boolean holds(String key);
    }

    /** Every filter of the refine factor holds for the record, by its rule or else by the record's field. */
    private static boolean passes(JsonObject refine, JsonObject record, Rule rule) {
        for (Map.Entry<String, JsonElement> f : refine.entrySet()) {
            if (NOT_FILTERS.contains(f.getKey())) {
                continue;
            }
            Boolean known = rule.holds(f.getKey());
            if (known == null) {
                String field = str(record, f.getKey()).toLowerCase(Locale.ROOT);
                Set<String> wanted = f.getValue().isJsonPrimitive() ? new HashSet<>(Arrays.asList(f.getValue().getAsString()))
                        : words(refine, f.getKey());
                known = wanted.stream().anyMatch(w -> !field.isEmpty() && field.contains(w.toLowerCase(Locale.ROOT)));
            }
            if (!known) {
                return false;
            }
        }
        return true;
    }

    private Boolean professionalRule(String key, JsonObject user, JsonObject details, String me) {
        String status = str(details, "rapport_status");
        switch (key) {
            case "direct_rapport":
                return status.equals("confirmed");
            case "confidential_rapport":
                return status.equals("confirmed") && details.get("is_confidential").getAsInt() == 1;
            case "no_rapport":
                return status.equals("no_relation");
            case "common_team":
                for (JsonElement e : server.data.getAsJsonArray("teams")) {
                    JsonObject members = e.getAsJsonObject().getAsJsonObject("members");
                    if (members.has(me) && members.has(str(user, "user_id")) && !str(user, "user_id").equals(me)) {
                        return true;
                    }
                }
                return false;
            case "appreciated":
                return user.has("bio_appreciated_by") && user.getAsJsonArray("bio_appreciated_by").contains(new com.google.gson.JsonPrimitive(me));
            default:
                return null;
        }
    }

    private Boolean teamRule(String key, JsonObject refine, JsonObject team, String me) {
        int role = role(team, me);
        switch (key) {
            case "creator":
                return role == 1;
            case "admin":
                return role == 2;
            case "member":
                return role > 0;
            case "guest":
                return role == 0;
            case "muted":
                return team.has("mutes") && team.getAsJsonObject("mutes").has(me)
                        && team.getAsJsonObject("mutes").getAsJsonObject(me).get("muted").getAsInt() == 1;
            case "profile_appreciator":
                return team.has("appreciations") && team.getAsJsonArray("appreciations").contains(new com.google.gson.JsonPrimitive(me));
            case "team_type":
                String type = str(team, "type").replace(' ', '_');
                return words(refine, key).stream().anyMatch(w -> w.equalsIgnoreCase(type));
            default:
                return null;
        }
    }

    private Boolean fileRule(String key, JsonObject file, String me) {
        switch (key) {
            case "uploaded":
                return str(file, "owner").equals(me);
            case "attached":
                return !str(file, "task").isEmpty();
            default:
                return null;
        }
    }

    /** A user as the professional tab reads them, with the caller's rapport state and, for a team, membership. */
    private JsonObject professional(JsonObject user, String me, String teamUid) {
        String id = str(user, "user_id");
        JsonObject d = new JsonObject();
        d.addProperty("id", id);
        d.addProperty("alias", str(user, "user_alias"));
        for (String key : new String[] {"first_name", "last_name", "designation", "thumbnail_url"}) {
            d.addProperty(key, str(user, key));
        }
        d.addProperty("company_name", str(server.companyOf(user), "name"));
        JsonObject rapport = people.rapportBetween(me, id);
        String status = rapport == null ? "no_relation" : str(rapport, "status");
        d.addProperty("rapport_status", status.equals("requested") ? "pending" : status);
        d.addProperty("is_initiator", rapport != null && str(rapport, "initiator").equals(me) ? 1 : 0);
        d.addProperty("is_confidential", rapport != null && rapport.has("is_confidential")
                ? rapport.get("is_confidential").getAsInt() : 0);
        JsonObject row = new JsonObject();
        row.add("user_details", d);
        JsonObject team = teamByUid(teamUid);
        row.addProperty("membership_status", team == null ? "" : ROLE_STATUS[role(team, id)]);
        return row;
    }

    /** A team as the team tab reads it: the caller's membership, pending request or invitation, and its joining rule. */
    private JsonObject team(JsonObject team, String me) {
        JsonObject t = new JsonObject();
        t.addProperty("team_uid", str(team, "uid"));
        t.addProperty("name", str(team, "name"));
        t.addProperty("team_type", str(team, "type"));
        t.addProperty("team_thumbnail_url", str(team, "thumbnail_url"));
        t.addProperty("description", str(team, "description"));
        String status = ROLE_STATUS[role(team, me)];
        for (JsonElement e : array("team_requests")) {
            JsonObject r = e.getAsJsonObject();
            if (status.isEmpty() && str(r, "team").equals(str(team, "uid")) && str(r, "user").equals(me)) {
                status = str(r, "kind").equals("invitation") ? "pending_from_user" : "pending_from_owner";
            }
        }
        t.addProperty("membership_status_code", status);
        JsonObject owner = userById(str(team, "creator"));
        t.addProperty("owner_name", owner == null ? "" : str(owner, "first_name") + " " + str(owner, "last_name"));
        t.addProperty("membership_rule", team.has("membership_rule") ? str(team, "membership_rule") : "membership_request");
        return t;
    }

    /** A file as the file tab reads it. */
    private JsonObject file(JsonObject file, String me) {
        JsonObject f = new JsonObject();
        f.addProperty("file_entry_uid", str(file, "uid"));
        f.addProperty("name", str(file, "name"));
        f.addProperty("file_type", str(file, "file_type"));
        f.addProperty("thumbnail_url", "");
        f.addProperty("magic_word", me + "-magic");
        f.addProperty("size", file.get("size").getAsLong());
        f.addProperty("is_media", 0);
        f.addProperty("is_deleted", 0);
        f.addProperty("is_synced", 1);
        f.addProperty("is_fully_uploaded", file.get("is_fully_uploaded").getAsInt());
        f.addProperty("witty_url", server.baseUrl.replaceAll("/$", ""));
        f.addProperty("file_owner_id", str(file, "owner"));
        JsonObject team = teamByUid(str(file, "team"));
        if (team != null) {
            JsonObject t = new JsonObject();
            t.addProperty("uid", str(team, "uid"));
            t.addProperty("name", str(team, "name"));
            t.addProperty("type", str(team, "type"));
            f.add("team", t);
        }
        return f;
    }

    /** A file is seen by its owner and by those who see the task it is attached to. */
    private boolean fileVisible(JsonObject file, String me) {
        if (str(file, "owner").equals(me)) {
            return true;
        }
        for (JsonElement e : server.data.getAsJsonArray("tasks")) {
            if (str(e.getAsJsonObject(), "uid").equals(str(file, "task"))) {
                return TaskListMethods.visibleTo(e.getAsJsonObject(), me);
            }
        }
        return false;
    }

    /**
     * The text holds every free word (anywhere, any case) and every hashtag (as "#tag", a whole
     * tag).
     */
    static boolean matches(String text, Set<String> keywords, Set<String> hashes) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String k : keywords) {
            if (!lower.contains(k.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        for (String h : hashes) {
            String tag = Pattern.quote("#" + h.replaceFirst("^#", "").toLowerCase(Locale.ROOT));
            if (!Pattern.compile(tag + "(?![\\w-])").matcher(lower).find()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The day of a "yyyy-MM-dd HH:mm:ss" time passes a date filter of the search screen:
     * {"operator": "is" | "before" | "after" | "between", "date1", "date2"} (yyyy-MM-dd). No day
     * passes none.
     */
    static boolean onDates(String time, JsonObject filter) {
        String day = time.length() >= 10 ? time.substring(0, 10) : "";
        String from = str(filter, "date1");
        String to = str(filter, "date2");
        switch (str(filter, "operator")) {
            case "is":
                return day.equals(from);
            case "before":
                return !day.isEmpty() && day.compareTo(from) < 0;
            case "after":
                return !day.isEmpty() && day.compareTo(from) > 0;
            case "between":
                return !day.isEmpty() && day.compareTo(from) >= 0 && day.compareTo(to) <= 0;
            default:
                throw new StubServer.RpcError(-32602, "Invalid params: date operator " + str(filter, "operator") + ".", null);
        }
    }

    /** The values under key: an object {"0": …}, an array or a single value. */
    static Set<String> words(JsonObject o, String key) {
        Set<String> out = new HashSet<>();
        JsonElement v = o.get(key);
        if (v == null || v.isJsonNull()) {
            return out;
        }
        Iterable<JsonElement> values = v.isJsonObject() ? () -> v.getAsJsonObject().entrySet().stream().map(Map.Entry::getValue).iterator()
                : v.isJsonArray() ? v.getAsJsonArray() : Arrays.asList(v);
        for (JsonElement e : values) {
            if (e.isJsonPrimitive() && !e.getAsString().trim().isEmpty()) {
                out.add(e.getAsString().trim());
            }
        }
        return out;
    }

    private static String name(JsonObject row) {
        JsonObject d = row.getAsJsonObject("user_details");
        return str(d, "first_name") + " " + str(d, "last_name");
    }

    private JsonObject teamByUid(String uid) {
        for (JsonElement e : server.data.getAsJsonArray("teams")) {
            if (!uid.isEmpty() && str(e.getAsJsonObject(), "uid").equals(uid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject userById(String id) {
        for (JsonElement e : server.data.getAsJsonArray("users")) {
            if (str(e.getAsJsonObject(), "user_id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private com.google.gson.JsonArray array(String name) {
        return server.data.has(name) ? server.data.getAsJsonArray(name) : new com.google.gson.JsonArray();
    }
}
