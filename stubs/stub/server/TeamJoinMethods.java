/*
 * Stand-in methods for joining teams (E4 invite, E5 create a team, E6 requests and invitations):
 * the professional search of the invite screen (search_object_data "professional", each with
 * the searched team's membership status), the team types, a new team, and invitations and join requests in
 * "team_requests", each with its state: pending, then accepted, cancelled or deleted.
 */
package stub.server;

import static stub.server.StubServer.role;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class TeamJoinMethods {

    private static final String[] ROLE_NAMES = {"", "team_creator", "team_admin", "team_member"};

    private final StubServer server;

    TeamJoinMethods(StubServer server) {
        this.server = server;
    }

    void register() {
        // The invite screen's search for a team; other searches go on to the method served before.
        StubServer.Method others = server.method("search_object_data");
        server.secured("search_object_data", (p, me) -> "professional".equals(str(p, "search_object_type"))
                && p.has("team_uid") ? professionals(p, me) : others.call(p, me));
        server.secured("team_type_list", (p, me) -> typeGroups());
        server.secured("team_add", this::addTeam);
        server.secured("team_membership_invite", this::invite);
        server.secured("team_membership_request_confirm", this::confirm);
        server.secured("team_membership_invitation_cancel", (p, me) ->
                close(managedTeam(p, me), "invitation", str(p, "user_id"), "cancelled", "Invitation cancelled."));
        server.secured("team_membership_request_cancel", (p, me) ->
                close(server.team(str(p, "team_uid")), "request", me, "cancelled", "Request cancelled."));
        server.secured("team_membership_invitation_delete", (p, me) ->
                close(server.team(str(p, "team_uid")), "invitation", me, "deleted", "Invitation deleted."));
        server.secured("team_membership_request_delete", (p, me) ->
                close(managedTeam(p, me), "request", str(p, "user_id"), "deleted", "Request deleted."));
    }

    /**
     * Users other than the caller whose name, alias or e-mail holds every keyword, by first name,
     * a page of n_records from offset; each with the team_uid team's membership status ("" for none).
     */
    private JsonObject professionals(JsonObject p, String me) {
        JsonObject team = server.team(str(p, "team_uid"));
        List<String> words = new ArrayList<>();
        JsonObject refine = p.has("refine_factor") && p.get("refine_factor").isJsonObject()
                ? p.getAsJsonObject("refine_factor") : new JsonObject();
        if (refine.has("keywords")) {
            for (JsonElement w : refine.getAsJsonArray("keywords")) {
                words.add(w.getAsString());
            }
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject u : users()) {
            if (!str(u, "user_id").equals(me) && matches(u, words)) {
                found.add(u);
            }
        }
        int from = p.has("offset") ? p.get("offset").getAsInt() : 0;
        int n = p.has("n_records") ? p.get("n_records").getAsInt() : 20;
        JsonObject list = new JsonObject();
        int k = 0;
        for (int i = from; i < found.size() && k < n; i++, k++) {
            String id = str(found.get(i), "user_id");
            JsonObject row = new JsonObject();
            row.add("user_details", userJson(found.get(i)));
            String status = ROLE_NAMES[role(team, id)];
            if (status.isEmpty() && pending(team, "invitation", id) != null) {
                status = "invited";
            } else if (status.isEmpty() && pending(team, "request", id) != null) {
                status = "requested";
            }
            row.addProperty("membership_status", status);
            list.add(Integer.toString(k), row);
        }
        JsonObject r = new JsonObject();
        r.add("professional_list", list);
        r.addProperty("n_total_records", found.size());
        r.addProperty("is_more", from + k < found.size() ? 1 : 0);
        return r;
    }

    /** The team types, a group an object of key to name, keyed "0", "1", … */
    private JsonObject typeGroups() {
        JsonObject r = new JsonObject();
        JsonArray groups = server.data.getAsJsonArray("team_types");
        for (int i = 0; i < groups.size(); i++) {
            r.add(Integer.toString(i), groups.get(i));
        }
        return r;
    }

    /**
     * A new team of the type key and name: 6 to 35 characters, not starting with . - or ~ nor
     * ending with .; the caller is its creator, members sent with is_moderator 1 its admins; 500
     * members at most.
     */
    private JsonObject addTeam(JsonObject p, String me) {
        String name = str(p, "name").trim();
        if (name.length() < 6 || name.length() > 35 || name.matches("^[.~-].*|.*\\.$")) {
            throw new StubServer.RpcError(-32602, "The team name must have 6 to 35 characters and may not start with"
                    + " '.', '-' or '~' or end with '.'.", null);
        }
        String type = null;
        for (JsonElement g : server.data.getAsJsonArray("team_types")) {
            if (g.getAsJsonObject().has(str(p, "type"))) {
                type = str(g.getAsJsonObject(), str(p, "type"));
            }
        }
        if (type == null) {
            throw new StubServer.RpcError(-32602, "Unknown team type: " + str(p, "type"), null);
        }
        JsonObject sent = p.has("member_list") && p.get("member_list").isJsonObject()
                ? p.getAsJsonObject("member_list") : new JsonObject();
        if (sent.size() > 500) {
            throw new StubServer.RpcError(-32602, "A team can have at most 500 members.", null);
        }
        JsonObject members = new JsonObject();
        for (String key : sent.keySet()) {
            JsonObject m = sent.getAsJsonObject(key);
            String id = str(m, "user_id");
            if (user(id) == null) {
                throw new StubServer.RpcError(-32602, "Unknown member: " + id, null);
            }
            members.addProperty(id, m.has("is_moderator") && m.get("is_moderator").getAsInt() == 1 ? 2 : 3);
        }
        members.addProperty(me, 1);
        int n = 0;
        for (JsonElement e : server.data.getAsJsonArray("teams")) {
            n = Math.max(n, Integer.parseInt(str(e.getAsJsonObject(), "uid").substring(1)));
        }
        JsonObject team = new JsonObject();
        team.addProperty("uid", "t" + (n + 1));
        team.addProperty("name", name);
        team.addProperty("type", type);
        team.addProperty("creator", me);
        team.add("members", members);
        server.data.getAsJsonArray("teams").add(team);
        JsonObject r = StubServer.result("message", "Team " + name + " created.");
        r.addProperty("team_uid", str(team, "uid"));
        return r;
    }

    /** The team's creator or an admin invites the users of user_list who are neither members nor invited. */
    private JsonObject invite(JsonObject p, String me) {
        JsonObject team = managedTeam(p, me);
        JsonObject sent = p.has("user_list") && p.get("user_list").isJsonObject() ? p.getAsJsonObject("user_list") : new JsonObject();
        if (sent.size() == 0) {
            throw new StubServer.RpcError(-32602, "Choose the people to invite.", null);
        }
        List<String> ids = new ArrayList<>();
        for (String key : sent.keySet()) {
            String id = str(sent.getAsJsonObject(key), "user_id");
            if (user(id) == null) {
                throw new StubServer.RpcError(-32602, "Unknown user: " + id, null);
            }
            if (role(team, id) > 0 || pending(team, "invitation", id) != null) {
                throw new StubServer.RpcError(-32602, name(id) + " is already a member of or invited to "
                        + str(team, "name") + ".", null);
            }
            ids.add(id);
        }
        for (String id : ids) {
            JsonObject r = new JsonObject();
            r.addProperty("rec_id", nextRecId());
            r.addProperty("team", str(team, "uid"));
            r.addProperty("user", id);
            r.addProperty("kind", "invitation");
            r.addProperty("by", me);
            r.addProperty("state", "pending");
            server.data.getAsJsonArray("team_requests").add(r);
        }
        return StubServer.result("message", ids.size() == 1 ? name(ids.get(0)) + " was invited to " + str(team, "name") + "."
                : ids.size() + " people were invited to " + str(team, "name") + ".");
    }

    /**
     * operation "accept": an invitation by the invited user, a request (of user_ids) by the
     * team's creator or an admin; the user becomes a member.
     */
    private JsonObject confirm(JsonObject p, String me) {
        JsonObject team = server.team(str(p, "team_uid"));
        if (!"accept".equals(str(p, "operation"))) {
            throw new StubServer.RpcError(-32602, "Invalid params: operation must be accept.", null);
        }
        boolean invitation = "invitation".equals(str(p, "type"));
        String user = invitation ? me : str(p, "user_ids");
        if (invitation && !str(p, "user_ids").isEmpty() && !str(p, "user_ids").equals(me)) {
            throw new StubServer.RpcError(-32002, "Access denied: only the invited user can accept an invitation.", null);
        }
        if (!invitation) {
            managedTeam(p, me);
        }
        JsonObject open = pending(team, invitation ? "invitation" : "request", user);
        if (open == null) {
            throw new StubServer.RpcError(-32602, "This " + (invitation ? "invitation" : "request") + " is no longer open.", null);
        }
        open.addProperty("state", "accepted");
        team.getAsJsonObject("members").addProperty(user, 3);
        return StubServer.result("message", invitation ? "You joined " + str(team, "name") + "."
                : name(user) + " is now a member of " + str(team, "name") + ".");
    }

    private JsonObject close(JsonObject team, String kind, String user, String state, String message) {
        JsonObject open = pending(team, kind, user);
        if (open == null) {
            throw new StubServer.RpcError(-32602, "This " + kind + " is no longer open.", null);
        }
        open.addProperty("state", state);
        return StubServer.result("message", message);
    }

    /** The pending invitation or request of the user for the team, or null. */
    private JsonObject pending(JsonObject team, String kind, String user) {
        for (JsonElement e : server.data.getAsJsonArray("team_requests")) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "team").equals(str(team, "uid")) && str(r, "kind").equals(kind)
                    && str(r, "user").equals(user) && str(r, "state").equals("pending")) {
                return r;
            }
        }
        return null;
    }

    private int nextRecId() {
        int max = 0;
        for (JsonElement e : server.data.getAsJsonArray("team_requests")) {
            max = Math.max(max, e.getAsJsonObject().get("rec_id").getAsInt());
        }
        return max + 1;
    }

    /** The team named by team_uid, which the caller must create or administer. */
    private JsonObject managedTeam(JsonObject p, String me) {
        JsonObject team = server.team(str(p, "team_uid"));
        if (role(team, me) != 1 && role(team, me) != 2) {
            throw new StubServer.RpcError(-32002, "Access denied: only the team's creator and admins can do this.", null);
        }
        return team;
    }

    private static boolean matches(JsonObject u, List<String> words) {
        return contains(str(u, "first_name") + " " + str(u, "last_name") + " " + str(u, "user_alias") + " "
                + str(u, "email"), words);
    }

    private static boolean contains(String text, List<String> words) {
        for (String w : words) {
            if (!text.toLowerCase(Locale.ROOT).contains(w.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    private static JsonObject userJson(JsonObject u) {
        JsonObject j = new JsonObject();
        j.addProperty("id", str(u, "user_id"));
        j.addProperty("first_name", str(u, "first_name"));
        j.addProperty("last_name", str(u, "last_name"));
        j.addProperty("alias", str(u, "user_alias"));
        j.addProperty("email", str(u, "email"));
        j.addProperty("thumbnail_url", str(u, "thumbnail_url"));
        j.addProperty("designation", str(u, "designation"));
        j.addProperty("status", "active");
        return j;
    }

    private String name(String userId) {
        JsonObject u = user(userId);
        return str(u, "first_name") + " " + str(u, "last_name");
    }

    private List<JsonObject> users() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : server.data.getAsJsonArray("users")) {
            out.add(e.getAsJsonObject());
        }
        out.sort((a, b) -> str(a, "first_name").compareToIgnoreCase(str(b, "first_name")));
        return out;
    }

    private JsonObject user(String userId) {
        for (JsonElement e : server.data.getAsJsonArray("users")) {
            if (str(e.getAsJsonObject(), "user_id").equals(userId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        return o == null ? "" : StubServer.str(o, key);
    }
}
