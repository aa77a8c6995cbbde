/*
 * Stand-in for the servers' dashboard methods (jobs B2, B3): the summary counts, the notification
 * list and its read flags, and the lists of rapport requests, team requests and rapport
 * suggestions. Everything is computed from the stand-in's data ("notifications", "rapports",
 * "team_requests", "users", "teams", "tasks").
 */
package stub.server;

import static stub.server.StubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

class DashboardMethods {

    private final StubServer server;

    DashboardMethods(StubServer server) {
        this.server = server;
    }

    void register() {
        server.secured("user_summary_counts", this::summaryCounts);
        server.secured("notification_list", this::notificationList);
        server.secured("notification_set_read", this::notificationSetRead);
        server.secured("rapport_request_list", this::rapportRequestList);
        server.secured("rapport_suggestion_list", this::rapportSuggestionList);
        server.secured("team_membership_request_list", this::teamRequestList);
    }

    /** n_notifications counts the user's unread notifications; is_reset_notification is not kept. */
    private JsonObject summaryCounts(JsonObject p, String userId) {
        JsonObject r = new JsonObject();
        r.addProperty("n_notifications",
                notificationsOf(userId).stream().filter(n -> n.get("is_read").getAsInt() == 0).count());
        r.addProperty("n_rapport_requests", rapportRequestsOf(userId).size());
        r.addProperty("n_team_requests", teamRequestsOf(userId).size());
        r.addProperty("n_rapport_suggestions", suggestionsFor(userId).size());
        int tasks = 0;
        for (JsonElement t : server.data.getAsJsonArray("tasks")) {
            if (t.getAsJsonObject().getAsJsonArray("readers").toString().contains("\"" + userId + "\"")) {
                tasks++;
            }
        }
        r.addProperty("n_msg_all", tasks);
        return r;
    }

    /** Newest first; a page starts below notification_from_index; list_type "unread" skips read ones. */
    private JsonObject notificationList(JsonObject p, String userId) {
        long from = p.has("notification_from_index") ? p.get("notification_from_index").getAsLong() : Long.MAX_VALUE;
        boolean unreadOnly = "unread".equals(str(p, "list_type"));
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject n : notificationsOf(userId)) {
            if (n.get("index").getAsLong() < from && !(unreadOnly && n.get("is_read").getAsInt() > 0)) {
                all.add(n);
            }
        }
        all.sort(Comparator.comparingLong((JsonObject n) -> n.get("index").getAsLong()).reversed());
        return page(all, nRecords(p), "notification_list", this::notificationJson);
    }

    private JsonObject notificationSetRead(JsonObject p, String userId) {
        Set<String> ids = new HashSet<>();
        for (String id : str(p, "notification_ids").split(",")) {
            ids.add(id.trim());
        }
        int marked = 0;
        for (JsonObject n : notificationsOf(userId)) {
            if (ids.contains(str(n, "index"))) {
                n.addProperty("is_read", 1);
                marked++;
            }
        }
        return StubServer.result("message", marked + " notification(s) marked as read.");
    }

    /** Requests to the user still waiting, by index; a page starts above "offset" (the last index held). */
    private JsonObject rapportRequestList(JsonObject p, String userId) {
        int after = p.has("offset") ? p.get("offset").getAsInt() : 0;
        List<JsonObject> requests = new ArrayList<>();
        for (JsonObject r : rapportRequestsOf(userId)) {
            if (r.get("index").getAsInt() > after) {
                requests.add(r);
            }
        }
        JsonObject reply = page(requests, nRecords(p), "list", r -> {
            JsonObject row = new JsonObject();
            row.addProperty("index", r.get("index").getAsInt());
            row.add("user", userJson(str(r, "initiator")));
            row.addProperty("rapport_status", "pending");
            row.addProperty("is_initiator", 0);
            row.addProperty("is_confidential", 0);
            row.addProperty("n_mutual_rapports", 0);
            return row;
        });
        reply.addProperty("n_rapport_requests", rapportRequestsOf(userId).size());
        return reply;
    }

    /** Users with no rapport either way with the user, by user id; a page starts above index_from. */
    private JsonObject rapportSuggestionList(JsonObject p, String userId) {
        long after = p.has("index_from") ? p.get("index_from").getAsLong() : 0;
        List<JsonObject> users = new ArrayList<>();
        for (JsonObject u : suggestionsFor(userId)) {
            if (u.get("user_id").getAsLong() > after) {
                users.add(u);
            }
        }
        JsonObject reply = page(users, nRecords(p), "list", u -> {
            JsonObject row = new JsonObject();
            row.addProperty("index", str(u, "user_id"));
            row.add("user", userJson(str(u, "user_id")));
            row.addProperty("n_mutual_rapports", 0);
            row.add("mutual_rapports", new JsonObject());
            return row;
        });
        reply.addProperty("n_rapport_suggestions", suggestionsFor(userId).size());
        return reply;
    }

    /**
     * The user's team requests and invitations and those of the teams the user owns, by rec_id; a
     * page starts above from_index (the last rec_id held).
     */
    private JsonObject teamRequestList(JsonObject p, String userId) {
        int after = p.has("from_index") ? p.get("from_index").getAsInt() : 0;
        List<JsonObject> requests = new ArrayList<>();
        for (JsonObject r : teamRequestsOf(userId)) {
            if (r.get("rec_id").getAsInt() > after) {
                requests.add(r);
            }
        }
        JsonObject reply = page(requests, nRecords(p), "details", r -> {
            JsonObject team = team(str(r, "team"));
            JsonObject row = new JsonObject();
            JsonObject t = new JsonObject();
            t.addProperty("uid", str(team, "uid"));
            t.addProperty("name", str(team, "name"));
            t.addProperty("type", str(team, "type"));
            t.addProperty("thumbnail_url", "");
            row.add("team", t);
            row.add("owner", userJson(str(team, "creator")));
            row.add("user", userJson(str(r, "user")));
            row.addProperty("rec_id", r.get("rec_id").getAsInt());
            row.addProperty("list_type", listType(r, userId));
            row.addProperty("membership_reason", str(r, "reason"));
            return row;
        });
        reply.addProperty("n_requests", teamRequestsOf(userId).size());
        return reply;
    }

    private List<JsonObject> notificationsOf(String userId) {
        return select("notifications", n -> str(n, "to").equals(userId));
    }

    private List<JsonObject> rapportRequestsOf(String userId) {
        return select("rapports", r -> other(r, str(r, "initiator")).equals(userId)
                && str(r, "status").equals("requested"));
    }

    /** The rapport's other user than the given one, or "" when the given one is not in it. */
    private static String other(JsonObject rapport, String userId) {
        JsonArray users = rapport.getAsJsonArray("users");
        if (users.get(0).getAsString().equals(userId)) {
            return users.get(1).getAsString();
        }
        return users.get(1).getAsString().equals(userId) ? users.get(0).getAsString() : "";
    }

    private List<JsonObject> teamRequestsOf(String userId) {
        return select("team_requests", r -> !listType(r, userId).isEmpty() && str(r, "state").equals("pending"));
    }

    /**
     * How the user sees a request or invitation ("kind"): the user's own are sent ("req_snt") or
     * received ("inv_rec"); a team owner (role 1) receives requests and sent the invitations.
     */
    private String listType(JsonObject r, String userId) {
        boolean invitation = str(r, "kind").equals("invitation");
        if (str(r, "user").equals(userId)) {
            return invitation ? "inv_rec" : "req_snt";
        }
        if (roleIn(team(str(r, "team")), userId) == 1) {
            return invitation ? "inv_snt" : "req_rec";
        }
        return "";
    }

    private List<JsonObject> suggestionsFor(String userId) {
        Set<String> related = new HashSet<>();
        related.add(userId);
        for (JsonObject r : select("rapports", r -> true)) {
            String other = other(r, userId);
            if (!other.isEmpty()) {
                related.add(other);
            }
        }
        // People the user works with (same company, or a team shared) and has no rapport with.
        String company = str(select("users", u -> str(u, "user_id").equals(userId)).get(0), "company_id");
        return select("users", u -> !related.contains(str(u, "user_id"))
                && ((!company.isEmpty() && company.equals(str(u, "company_id")))
                || !select("teams", t -> roleIn(t, userId) > 0 && roleIn(t, str(u, "user_id")) > 0).isEmpty()));
    }

    private List<JsonObject> select(String key, java.util.function.Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray array = server.data.has(key) ? server.data.getAsJsonArray(key) : new JsonArray();
        for (JsonElement e : array) {
            if (keep.test(e.getAsJsonObject())) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private static int nRecords(JsonObject p) {
        return p.has("n_records") ? p.get("n_records").getAsInt() : 10;
    }

    /** The first n entries keyed "0", "1", … under listKey, with is_more. */
    private static JsonObject page(List<JsonObject> entries, int n, String listKey, Function<JsonObject, JsonObject> row) {
        JsonObject list = new JsonObject();
        for (int i = 0; i < Math.min(n, entries.size()); i++) {
            list.add(Integer.toString(i), row.apply(entries.get(i)));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("is_more", entries.size() > n ? 1 : 0);
        reply.add(listKey, list);
        return reply;
    }

    private JsonObject notificationJson(JsonObject n) {
        JsonObject details = new JsonObject();
        details.addProperty("id", str(n, "object_id"));
        details.addProperty("type", str(n, "object_type"));
        if (str(n, "object_type").equals("team")) {
            JsonObject team = team(str(n, "object_id"));
            details.addProperty("alias", "");
            details.addProperty("name", str(team, "name"));
            details.addProperty("summary", str(team, "name"));
        } else {
            JsonObject task = task(str(n, "object_id"));
            details.addProperty("alias", task.has("alias") ? str(task, "alias") : "t");
            details.addProperty("name", str(task, "subject"));
        }
        JsonObject users = new JsonObject();
        JsonArray by = n.getAsJsonArray("by");
        for (int i = 0; i < by.size(); i++) {
            users.add(Integer.toString(i), userJson(by.get(i).getAsString()));
        }
        JsonObject r = new JsonObject();
        r.addProperty("index", n.get("index").getAsLong());
        r.add("object_details", details);
        r.addProperty("notification_type", str(n, "notification_type"));
        r.addProperty("is_read", n.get("is_read").getAsInt());
        r.addProperty("n_users", by.size());
        r.add("user_list", users);
        r.addProperty("last_received_date", str(n, "date"));
        return r;
    }

    /** A user as the lists show one. */
    private JsonObject userJson(String userId) {
        JsonObject u = new JsonObject();
        for (JsonObject user : select("users", x -> str(x, "user_id").equals(userId))) {
            u.addProperty("id", userId);
            u.addProperty("alias", str(user, "user_alias"));
            u.addProperty("first_name", str(user, "first_name"));
            u.addProperty("last_name", str(user, "last_name"));
            u.addProperty("thumbnail_url", str(user, "thumbnail_url"));
            u.addProperty("designation", str(user, "designation"));
            u.addProperty("department", "");
            u.addProperty("company_name", str(server.companyOf(user), "name"));
            u.addProperty("skills", "");
            u.addProperty("is_confidential", 0);
        }
        return u;
    }

    private JsonObject task(String uid) {
        List<JsonObject> found = select("tasks", t -> str(t, "uid").equals(uid));
        return found.isEmpty() ? new JsonObject() : found.get(0);
    }

    private JsonObject team(String uid) {
        List<JsonObject> found = select("teams", t -> str(t, "uid").equals(uid));
        return found.isEmpty() ? new JsonObject() : found.get(0);
    }

    private static int roleIn(JsonObject team, String userId) {
        JsonObject members = team.has("members") ? team.getAsJsonObject("members") : new JsonObject();
        return members.has(userId) ? members.get(userId).getAsInt() : 0;
    }
}
