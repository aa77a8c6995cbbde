/*
 * Stand-in methods for the teams jobs (E1 my teams, E2 team profile, E3 manage members): the
 * caller's teams and the teams shared with another user, a team's profile and its members,
 * appreciations, mutes with their freeze hours, member roles (1 creator, 2 admin, 3 member),
 * removing a member and leaving a team, all answered from the "teams" of the stand-in's data.
 */
package stub.server;

import static stub.server.StubServer.contains;
import static stub.server.StubServer.role;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class TeamMethods {

    private static final String[] ROLE_NAMES = {"", "team_creator", "team_admin", "team_member"};

    private final StubServer server;

    TeamMethods(StubServer server) {
        this.server = server;
    }

    void register() {
        server.secured("team_list", this::teamList);
        // These three name the caller by user_id and a magic word instead of a session.
        server.open("user_team_list", this::mutualTeams);
        server.open("team_membership_detail_list", this::memberDetails);
        server.open("team_appreciate", this::appreciate);
        server.secured("team_profile", (p, me) -> profile(memberTeam(p, me), me));
        server.secured("team_mute", this::mute);
        server.secured("teammember_change_role", this::changeRole);
        server.secured("team_membership_remove", this::remove);
    }

    /** The caller's teams by name, after the team uid index_from, at most n_records. */
    private JsonObject teamList(JsonObject p, String me) {
        List<JsonObject> mine = teamsOf(me);
        mine.sort((a, b) -> str(a, "name").compareToIgnoreCase(str(b, "name")));
        if ("z-a".equals(str(p, "sort_by"))) {
            java.util.Collections.reverse(mine);
        }
        String after = str(p, "index_from");
        int start = 0;
        for (int i = 0; i < mine.size(); i++) {
            if (str(mine.get(i), "uid").equals(after)) {
                start = i + 1;
            }
        }
        int limit = p.has("n_records") ? p.get("n_records").getAsInt() : 20;
        JsonObject list = new JsonObject();
        int n = 0;
        for (int i = start; i < mine.size() && n < limit; i++, n++) {
            JsonObject team = mine.get(i);
            JsonObject t = new JsonObject();
            t.addProperty("team_uid", str(team, "uid"));
            t.addProperty("team_name", str(team, "name"));
            t.addProperty("team_type", str(team, "type"));
            t.addProperty("thumbnail_url", str(team, "thumbnail_url"));
            t.addProperty("magic_word", magicWord(team));
            t.addProperty("member_role", role(team, me));
            t.addProperty("is_muted", isMuted(team, me) ? 1 : 0);
            list.add(Integer.toString(n), t);
        }
        JsonObject r = new JsonObject();
        r.add("team_list", list);
        r.addProperty("n_teams", mine.size());
        r.addProperty("n_total_records", mine.size());
        r.addProperty("is_more", start + n < mine.size() ? 1 : 0);
        return r;
    }

    /** The teams that user_id and user_id_for (whose magic word is given) both belong to, by offset. */
    private JsonObject mutualTeams(JsonObject p, String ignored) {
        String me = str(p, "user_id");
        String other = str(p, "user_id_for");
        if (user(me) == null || user(other) == null || !str(p, "magic_word").equals(other + "-magic")) {
            throw new StubServer.RpcError(-32002, "Access denied.", null);
        }
        List<JsonObject> shared = new ArrayList<>();
        for (JsonObject team : teamsOf(me)) {
            if (role(team, other) > 0) {
                shared.add(team);
            }
        }
        shared.sort((a, b) -> str(a, "name").compareToIgnoreCase(str(b, "name")));
        int from = p.has("index_from") ? p.get("index_from").getAsInt() : 0;
        int limit = p.has("n_records") ? p.get("n_records").getAsInt() : 10;
        JsonObject list = new JsonObject();
        int n = 0;
        for (int i = from; i < shared.size() && n < limit; i++, n++) {
            JsonObject team = shared.get(i);
            JsonObject t = new JsonObject();
            t.addProperty("team_uid", str(team, "uid"));
            t.addProperty("team_name", str(team, "name"));
            t.addProperty("team_type", str(team, "type"));
            t.addProperty("team_icon", str(team, "thumbnail_url"));
            t.addProperty("is_muted", isMuted(team, me) ? 1 : 0);
            list.add(Integer.toString(n), t);
        }
        JsonObject r = new JsonObject();
        r.add("team_list", list);
        r.addProperty("n_teams", shared.size());
        r.addProperty("is_more", from + n < shared.size() ? 1 : 0);
        return r;
    }

    private JsonObject profile(JsonObject team, String me) {
        JsonObject r = new JsonObject();
        r.addProperty("name", str(team, "name"));
        r.addProperty("email", str(team, "email"));
        r.addProperty("type", str(team, "type"));
        r.addProperty("description", str(team, "description"));
        r.addProperty("thumbnail_url", str(team, "thumbnail_url"));
        r.addProperty("header_image_url", str(team, "thumbnail_url"));
        JsonArray appreciations = array(team, "appreciations");
        r.addProperty("n_appreciations", appreciations.size());
        r.addProperty("is_appreciated", contains(appreciations, me) ? 1 : 0);
        r.addProperty("n_members", members(team).size());
        r.addProperty("n_requests", requestsOf(team, me));
        r.addProperty("membership_status", ROLE_NAMES[role(team, me)]);
        r.addProperty("magic_word", magicWord(team));
        r.addProperty("owner_user_id", str(team, "creator"));
        r.addProperty("owner_witty_url", server.baseUrl);
        JsonObject list = new JsonObject();
        List<String> ids = members(team);
        for (int i = 0; i < ids.size(); i++) {
            list.add(Integer.toString(i), member(team, ids.get(i), "member_status"));
        }
        r.add("member_list", list);
        r.add("team_creator", member(team, str(team, "creator"), "member_status"));
        r.addProperty("is_muted", isMuted(team, me) ? 1 : 0);
        r.addProperty("team_mute_freezed_hour", freezeLeft(team, me));
        return r;
    }

    /** A page of the team's members, by offset from_index, for a member named by user_id and the team's magic word. */
    private JsonObject memberDetails(JsonObject p, String ignored) {
        JsonObject team = server.team(str(p, "team_uid"));
        String me = str(p, "user_id");
        if (!str(p, "magic_word").equals(magicWord(team)) || role(team, me) == 0) {
            throw new StubServer.RpcError(-32002, "Access denied: you are not a member of this team.", null);
        }
        List<String> ids = members(team);
        int from = p.has("from_index") ? p.get("from_index").getAsInt() : 0;
        int limit = p.has("n_records") ? p.get("n_records").getAsInt() : 10;
        JsonObject list = new JsonObject();
        int n = 0;
        for (int i = from; i < ids.size() && n < limit; i++, n++) {
            JsonObject entry = new JsonObject();
            entry.add("member", member(team, ids.get(i), "membership_status"));
            list.add(Integer.toString(n), entry);
        }
        JsonObject r = new JsonObject();
        r.add("member_list", list);
        r.addProperty("n_requests", ids.size());
        r.addProperty("is_more", from + n < ids.size() ? 1 : 0);
        return r;
    }

    private JsonObject appreciate(JsonObject p, String ignored) {
        JsonObject team = server.team(str(p, "team_uid"));
        String me = str(p, "user_id");
        if (!str(p, "magic_word").equals(magicWord(team)) || user(me) == null) {
            throw new StubServer.RpcError(-32002, "Access denied.", null);
        }
        JsonArray appreciations = array(team, "appreciations");
        if (contains(appreciations, me)) {
            throw new StubServer.RpcError(-32602, "You have already appreciated this team.", null);
        }
        appreciations.add(me);
        team.add("appreciations", appreciations);
        return StubServer.result("message", "You appreciated " + str(team, "name") + ".");
    }

    /**
     * Mutes or unmutes the team for the caller. After a change the setting is frozen for the
     * team's mute_freeze_hours (24 when unset); a change asked for meanwhile is refused.
     */
    private JsonObject mute(JsonObject p, String me) {
        JsonObject team = memberTeam(p, me);
        boolean wanted = p.has("is_mute") && p.get("is_mute").getAsInt() == 1;
        if (!freezeLeft(team, me).equals("00:00:00")) {
            throw new StubServer.RpcError(-32602, "The mute setting of this team can be changed again in "
                    + freezeLeft(team, me) + ".", null);
        }
        if (wanted == isMuted(team, me)) {
            JsonObject data = new JsonObject();
            data.addProperty("team_mute_freezed_hour", freezeLeft(team, me));
            throw new StubServer.RpcError(-32002, wanted ? "The team is already muted." : "The team is not muted.", data);
        }
        JsonObject mutes = team.has("mutes") ? team.getAsJsonObject("mutes") : new JsonObject();
        JsonObject m = new JsonObject();
        m.addProperty("muted", wanted ? 1 : 0);
        m.addProperty("changed_at", System.currentTimeMillis());
        mutes.add(me, m);
        team.add("mutes", mutes);
        JsonObject r = StubServer.result("message", wanted ? "Team muted." : "Team unmuted.");
        r.addProperty("is_muted", wanted ? 1 : 0);
        r.addProperty("team_mute_freezed_hour", freezeLeft(team, me));
        return r;
    }

    /**
     * user_role "admin" or "member". Only the creator makes admins or undoes another admin; an admin
     * may step down; the creator's own role never changes.
     */
    private JsonObject changeRole(JsonObject p, String me) {
        JsonObject team = memberTeam(p, me);
        String target = str(p, "user_id");
        String wanted = str(p, "user_role");
        int targetRole = role(team, target);
        if (targetRole == 0) {
            throw new StubServer.RpcError(-32602, "This user is not a member of the team.", null);
        }
        if (!wanted.equals("admin") && !wanted.equals("member")) {
            throw new StubServer.RpcError(-32602, "Invalid params: user_role must be admin or member.", null);
        }
        boolean stepDown = target.equals(me) && targetRole == 2 && wanted.equals("member");
        if (targetRole == 1 || !(role(team, me) == 1 || stepDown)) {
            throw new StubServer.RpcError(-32002, "Access denied: you cannot change this member's role.", null);
        }
        team.getAsJsonObject("members").addProperty(target, wanted.equals("admin") ? 2 : 3);
        return StubServer.result("message", str(user(target), "first_name")
                + (wanted.equals("admin") ? " is now a team admin." : " is no longer a team admin."));
    }

    /**
     * Removes user_ids (comma-separated) from the team. The caller may remove themselves (leave)
     * unless they are the creator; the creator removes anyone else, an admin only members.
     */
    private JsonObject remove(JsonObject p, String me) {
        JsonObject team = memberTeam(p, me);
        JsonObject members = team.getAsJsonObject("members");
        JsonObject r = new JsonObject();
        int n = 0;
        for (String id : str(p, "user_ids").split(",")) {
            id = id.trim();
            int target = role(team, id);
            int mine = role(team, me);
            if (target == 0) {
                throw new StubServer.RpcError(-32602, "This user is not a member of the team.", null);
            }
            boolean allowed = id.equals(me) ? mine != 1 : target != 1 && (mine == 1 || (mine == 2 && target == 3));
            if (!allowed) {
                throw new StubServer.RpcError(-32002, id.equals(me)
                        ? "The team's creator cannot leave the team." : "Access denied: you cannot remove this member.", null);
            }
            members.remove(id);
            r.addProperty(Integer.toString(n++), str(user(id), "first_name") + " was removed from " + str(team, "name") + ".");
        }
        return r;
    }

    private JsonObject member(JsonObject team, String id, String statusKey) {
        JsonObject user = user(id);
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("first_name", str(user, "first_name"));
        m.addProperty("last_name", str(user, "last_name"));
        m.addProperty("alias", str(user, "user_alias"));
        m.addProperty("email", str(user, "email"));
        m.addProperty("thumbnail_url", str(user, "thumbnail_url"));
        m.addProperty("designation", str(user, "designation"));
        m.addProperty(statusKey, ROLE_NAMES[role(team, id)]);
        m.addProperty("status", "active");
        return m;
    }

    /** Member ids, the creator first, then admins, then members, each by first name. */
    private List<String> members(JsonObject team) {
        List<String> ids = new ArrayList<>(team.getAsJsonObject("members").keySet());
        ids.sort((a, b) -> role(team, a) != role(team, b) ? role(team, a) - role(team, b)
                : str(user(a), "first_name").compareToIgnoreCase(str(user(b), "first_name")));
        return ids;
    }

    /** The team named by team_uid, which the caller must belong to. */
    private JsonObject memberTeam(JsonObject p, String me) {
        JsonObject team = server.team(str(p, "team_uid"));
        if (role(team, me) == 0) {
            throw new StubServer.RpcError(-32002, "Access denied: you are not a member of this team.", null);
        }
        return team;
    }

    private List<JsonObject> teamsOf(String userId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : server.data.getAsJsonArray("teams")) {
            if (role(e.getAsJsonObject(), userId) > 0) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** Requests to join, seen by the team's creator and admins only. */
    private int requestsOf(JsonObject team, String me) {
        int n = 0;
        if (role(team, me) == 1 || role(team, me) == 2) {
            for (JsonElement e : server.data.getAsJsonArray("team_requests")) {
                if (str(e.getAsJsonObject(), "team").equals(str(team, "uid"))
                        && str(e.getAsJsonObject(), "kind").equals("request")
                        && str(e.getAsJsonObject(), "state").equals("pending")) {
                    n++;
                }
            }
        }
        return n;
    }

    private static boolean isMuted(JsonObject team, String userId) {
        JsonObject mutes = team.has("mutes") ? team.getAsJsonObject("mutes") : new JsonObject();
        return mutes.has(userId) && mutes.getAsJsonObject(userId).get("muted").getAsInt() == 1;
    }

    /** The time left, "HH:MM:SS", before the caller may change the team's mute setting again. */
    private static String freezeLeft(JsonObject team, String userId) {
        JsonObject mutes = team.has("mutes") ? team.getAsJsonObject("mutes") : new JsonObject();
        long left = 0;
        if (mutes.has(userId)) {
            long hours = team.has("mute_freeze_hours") ? team.get("mute_freeze_hours").getAsLong() : 24;
            long until = mutes.getAsJsonObject(userId).get("changed_at").getAsLong() + hours * 3600_000L;
            left = Math.max(0, (until - System.currentTimeMillis() + 999) / 1000);
        }
        return String.format("%02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60);
    }

    private static String magicWord(JsonObject team) {
        return str(team, "uid") + "-magic";
    }

    private JsonObject user(String userId) {
        for (JsonElement e : server.data.getAsJsonArray("users")) {
            if (str(e.getAsJsonObject(), "user_id").equals(userId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        return o == null ? "" : StubServer.str(o, key);
    }
}
