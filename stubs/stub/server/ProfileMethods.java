/*
 * Stand-in methods for the More tab, push notifications, the install referral and the offline
 * contact store (jobs B7, B8): profiles, push settings, badge cache, invitations, members for the
 * autocomplete and rapports, all answered from the stand-in's data (the teams are in TeamMethods).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class ProfileMethods {

    private final StubServer server;

    ProfileMethods(StubServer server) {
        this.server = server;
    }

    void register() {
        server.secured("user_get_profile", this::getProfile);
        server.secured("user_get_settings", (p, u) -> settings(ownUser(p, u)));
        server.secured("user_set_settings", this::setSettings);
        server.secured("user_delete_badge_cache", (p, u) -> {
            user(u).addProperty("badge_count", 0);
            return StubServer.result("status", "1");
        });
        server.open("uri_process", this::processUri);
        server.secured("autocomplete_get_members", this::members);
        server.secured("rapport_list", this::rapports);
    }

    private JsonObject getProfile(JsonObject p, String me) {
        JsonObject user = byKey("user_alias", StubServer.str(p, "alias"));
        if (user == null) {
            throw new StubServer.RpcError(-32003, "Access denied: no such user.", null);
        }
        String id = StubServer.str(user, "user_id");
        JsonObject r = new JsonObject();
        for (String key : new String[] {"user_id", "first_name", "last_name", "email", "designation", "bio"}) {
            r.addProperty(key, StubServer.str(user, key));
        }
        r.addProperty("profile_image", StubServer.str(user, "thumbnail_url"));
        r.addProperty("company_name", StubServer.str(server.companyOf(user), "name"));
        r.addProperty("magic_word", id + "-magic");
        r.addProperty("n_rapports", rapportsOf(id).stream()
                .filter(x -> StubServer.str(x, "status").equals("confirmed")).count());
        r.addProperty("n_common_teams", id.equals(me) ? 0
                : teamsOf(me).stream().filter(t -> t.getAsJsonObject("members").has(id)).count());
        r.addProperty("witty_url", server.baseUrl);
        // As the app reads it: "no_relation", "pending" (with who asked) or "confirmed".
        JsonObject rapport = rapportBetween(me, id);
        String status = rapport == null ? "no_relation" : StubServer.str(rapport, "status");
        r.addProperty("rapport_status", status.equals("requested") ? "pending" : status);
        r.addProperty("is_initiator", rapport != null && StubServer.str(rapport, "initiator").equals(me) ? 1 : 0);
        r.addProperty("is_confidential", rapport != null && rapport.has("is_confidential")
                ? rapport.get("is_confidential").getAsInt() : 0);
        JsonArray appreciatedBy = user.has("bio_appreciated_by") ? user.getAsJsonArray("bio_appreciated_by") : new JsonArray();
        r.addProperty("n_bio_appreciations", appreciatedBy.size());
        r.addProperty("is_bio_appreciated", appreciatedBy.contains(new com.google.gson.JsonPrimitive(me)) ? 1 : 0);
        r.addProperty("n_common_teams", id.equals(me) ? 0
                : teamsOf(me).stream().filter(t -> t.getAsJsonObject("members").has(id)).count());
        JsonObject mail = new JsonObject();
        mail.addProperty("city", StubServer.str(user, "city"));
        r.add("snail_mail", mail);
        return r;
    }

    /** A user reads and writes only their own settings. */
    private JsonObject ownUser(JsonObject p, String me) {
        String forId = StubServer.str(p, "user_id_for");
        if (!forId.isEmpty() && !forId.equals(me)) {
            throw new StubServer.RpcError(-32003, "Access denied: these are another user's settings.", null);
        }
        return user(me);
    }

    private static JsonObject settings(JsonObject user) {
        JsonObject mobile = new JsonObject();
        mobile.addProperty("push_notifications",
                user.has("push_notifications") ? user.get("push_notifications").getAsInt() : 1);
        JsonObject notification = new JsonObject();
        notification.add("mobile", mobile);
        JsonObject r = new JsonObject();
        r.add("notification", notification);
        return r;
    }

    private JsonObject setSettings(JsonObject p, String me) {
        JsonObject user = ownUser(p, me);
        JsonObject notification = p.has("notification") && p.get("notification").isJsonObject()
                ? p.getAsJsonObject("notification") : new JsonObject();
        JsonObject mobile = notification.has("mobile") && notification.get("mobile").isJsonObject()
                ? notification.getAsJsonObject("mobile") : null;
        if (mobile == null || !mobile.has("push_notifications")) {
            throw new StubServer.RpcError(-32602, "Invalid params: notification.mobile.push_notifications is missing.", null);
        }
        int value = mobile.get("push_notifications").getAsInt();
        if (value != 0 && value != 1) {
            throw new StubServer.RpcError(-32602, "Invalid params: push_notifications must be 0 or 1.", null);
        }
        user.addProperty("push_notifications", value);
        return settings(user);
    }

    /** An invitation's registration data, looked up by its code. */
    private JsonObject processUri(JsonObject p, String ignored) {
        if (!"register".equals(StubServer.str(p, "process"))) {
            throw new StubServer.RpcError(-32602, "Invalid params: unknown process.", null);
        }
        for (JsonElement e : array("invites")) {
            JsonObject invite = e.getAsJsonObject();
            if (StubServer.str(invite, "code").equals(StubServer.str(p, "code"))) {
                JsonObject r = new JsonObject();
                r.addProperty("registration_type", StubServer.str(invite, "registration_type"));
                r.addProperty("invitee_email", StubServer.str(invite, "email"));
                r.addProperty("token", StubServer.str(invite, "token"));
                r.add("company", server.companyOf(invite));
                return r;
            }
        }
        throw new StubServer.RpcError(-32602, "The invitation code is not valid.", null);
    }

    /**
     * The people the user works with (company colleagues, team mates and rapports) and, with
     * is_send_team 1, the user's teams, whose names start with option_text.
     */
    private JsonObject members(JsonObject p, String me) {
        String prefix = StubServer.str(p, "option_text").trim().toLowerCase(Locale.ROOT);
        JsonObject r = new JsonObject();
        int n = 0;
        String myCompany = StubServer.str(user(me), "company_id");
        for (JsonElement e : array("users")) {
            JsonObject user = e.getAsJsonObject();
            String id = StubServer.str(user, "user_id");
            boolean known = (!myCompany.isEmpty() && myCompany.equals(StubServer.str(user, "company_id")))
                    || teamsOf(me).stream().anyMatch(t -> t.getAsJsonObject("members").has(id))
                    || rapportBetween(me, id) != null;
            if (id.equals(me) || !known || !(startsWith(user, "first_name", prefix)
                    || startsWith(user, "last_name", prefix) || startsWith(user, "user_alias", prefix)
                    || startsWith(user, "email", prefix))) {
                continue;
            }
            JsonObject m = new JsonObject();
            m.addProperty("user_id", id);
            m.addProperty("first_name", StubServer.str(user, "first_name"));
            m.addProperty("last_name", StubServer.str(user, "last_name"));
            m.addProperty("email", StubServer.str(user, "email"));
            m.addProperty("alias", StubServer.str(user, "user_alias"));
            m.addProperty("thumbnail_url", StubServer.str(user, "thumbnail_url"));
            m.addProperty("user_status", "active");
            r.add(Integer.toString(n++), m);
        }
        if (p.has("is_send_team") && p.get("is_send_team").getAsInt() == 1) {
            for (JsonObject team : teamsOf(me)) {
                if (startsWith(team, "name", prefix)) {
                    JsonObject t = new JsonObject();
                    t.addProperty("team_uid", StubServer.str(team, "uid"));
                    t.addProperty("name", StubServer.str(team, "name"));
                    t.addProperty("alias", StubServer.str(team, "uid"));
                    t.addProperty("thumbnail_url", StubServer.str(team, "thumbnail_url"));
                    r.add(Integer.toString(n++), t);
                }
            }
        }
        r.addProperty("last_sync_date", StubServer.now());
        return r;
    }

    /** The confirmed rapports of user_id (the caller when absent), by user id, after from_user_id. */
    private JsonObject rapports(JsonObject p, String me) {
        String of = StubServer.str(p, "user_id");
        if (of.isEmpty()) {
            of = me;
        }
        String after = StubServer.str(p, "from_user_id");
        int limit = p.has("n_records") ? p.get("n_records").getAsInt() : 20;
        List<String> others = new ArrayList<>();
        for (JsonObject rapport : rapportsOf(of)) {
            if (!StubServer.str(rapport, "status").equals("confirmed")) {
                continue;
            }
            for (JsonElement id : rapport.getAsJsonArray("users")) {
                if (!id.getAsString().equals(of) && (after.isEmpty() || id.getAsString().compareTo(after) > 0)) {
                    others.add(id.getAsString());
                }
            }
        }
        others.sort(null);
        JsonObject list = new JsonObject();
        for (int i = 0; i < others.size() && i < limit; i++) {
            JsonObject user = byKey("user_id", others.get(i));
            JsonObject rapport = rapportBetween(of, others.get(i));
            JsonObject u = new JsonObject();
            u.addProperty("id", others.get(i));
            for (String key : new String[] {"first_name", "last_name", "email", "thumbnail_url", "designation"}) {
                u.addProperty(key, StubServer.str(user, key));
            }
            u.addProperty("alias", StubServer.str(user, "user_alias"));
            u.addProperty("status", "active");
            u.addProperty("company_name", StubServer.str(server.companyOf(user), "name"));
            JsonObject entry = new JsonObject();
            entry.add("user", u);
            entry.addProperty("rapport_status", StubServer.str(rapport, "status"));
            entry.addProperty("is_initiator", StubServer.str(rapport, "initiator").equals(of) ? 1 : 0);
            list.add(Integer.toString(i), entry);
        }
        JsonObject r = new JsonObject();
        r.addProperty("n_rapport", others.size());
        r.addProperty("is_more", others.size() > limit ? 1 : 0);
        r.add("list", list);
        return r;
    }

    private List<JsonObject> teamsOf(String userId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : array("teams")) {
            if (e.getAsJsonObject().getAsJsonObject("members").has(userId)) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private List<JsonObject> rapportsOf(String userId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : array("rapports")) {
            for (JsonElement id : e.getAsJsonObject().getAsJsonArray("users")) {
                if (id.getAsString().equals(userId)) {
                    out.add(e.getAsJsonObject());
                }
            }
        }
        return out;
    }

    private JsonObject rapportBetween(String a, String b) {
        for (JsonObject rapport : rapportsOf(a)) {
            for (JsonElement id : rapport.getAsJsonArray("users")) {
                if (!a.equals(b) && id.getAsString().equals(b)) {
                    return rapport;
                }
            }
        }
        return null;
    }

    private static boolean startsWith(JsonObject o, String key, String prefix) {
        return StubServer.str(o, key).toLowerCase(Locale.ROOT).startsWith(prefix);
    }

    private JsonObject user(String userId) {
        return byKey("user_id", userId);
    }

    private JsonObject byKey(String key, String value) {
        for (JsonElement e : array("users")) {
            if (StubServer.str(e.getAsJsonObject(), key).equalsIgnoreCase(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray array(String name) {
        return server.data.has(name) ? server.data.getAsJsonArray(name) : new JsonArray();
    }
}
