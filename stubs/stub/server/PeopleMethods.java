/*
 * Stand-in methods for people and companies (jobs E7, E9): rapport requests and their answers,
 * a rapport's confidentiality, bio appreciations, bio edits, the company profile and its
 * appreciations. Rapports are kept in the one record form of the stand-in's data
 * ({"index", "users", "status": "requested"|"confirmed", "initiator"}, plus "is_confidential"
 * once set); an answered-away request or a removed rapport is dropped from "rapports".
 */
package stub.server;

import static stub.server.StubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class PeopleMethods {

    /** The longest bio the server keeps, as the app's bio field allows. */
    static final int MAX_BIO = 250;
    /** A rapport request or answer that no longer fits the rapport's state (ApiError.CODE_STALE_REQUEST). */
    static final int STALE = -32016;
    /** A rapport request the server refuses to send (ApiError.CODE_REQUEST_FAILED). */
    static final int REFUSED = -32019;

    private final StubServer server;

    PeopleMethods(StubServer server) {
        this.server = server;
    }

    void register() {
        server.secured("rapport_request_send", this::sendRequest);
        server.secured("rapport_status_change", this::changeStatus);
        server.secured("rapport_set_type", this::setType);
        server.secured("user_set_review", this::setReview);
        server.secured("user_update_bio", this::updateBio);
        server.secured("company_get_profile", this::companyProfile);
        // Sent with user_id and the magic word the stand-in hands out, not with a session.
        server.open("company_set_review", this::companyReview);
    }

    private JsonObject sendRequest(JsonObject p, String me) {
        String to = str(p, "user_id");
        JsonObject user = user(to);
        if (user == null || to.equals(me)) {
            throw new StubServer.RpcError(REFUSED, "A rapport request cannot be sent to this user.", null);
        }
        JsonObject rapport = rapportBetween(me, to);
        if (rapport != null && str(rapport, "status").equals("requested") && !str(rapport, "initiator").equals(me)) {
            // The other user asked first: the request accepts theirs.
            rapport.addProperty("status", "confirmed");
            rapport.addProperty("is_confidential", flag(p, "is_confidential"));
            return reply("You and " + str(user, "first_name") + " now share a rapport.", "confirmed");
        }
        if (rapport != null) {
            throw new StubServer.RpcError(REFUSED, "You already have a rapport or a request with "
                    + str(user, "first_name") + ".", null);
        }
        int index = 0;
        for (JsonElement e : rapports()) {
            index = Math.max(index, e.getAsJsonObject().get("index").getAsInt());
        }
        JsonObject added = new JsonObject();
        added.addProperty("index", index + 1);
        JsonArray users = new JsonArray();
        users.add(me);
        users.add(to);
        added.add("users", users);
        added.addProperty("status", "requested");
        added.addProperty("initiator", me);
        added.addProperty("is_confidential", flag(p, "is_confidential"));
        rapports().add(added);
        return reply("Your rapport request has been sent to " + str(user, "first_name") + ".", "pending");
    }

    /**
     * accept and delete_request answer the other user's request, cancel_request takes back the
     * caller's own, remove ends a confirmed rapport.
     */
    private JsonObject changeStatus(JsonObject p, String me) {
        String other = str(p, "user_id");
        String operation = str(p, "operation");
        JsonObject rapport = rapportBetween(me, other);
        String status = rapport == null ? "" : str(rapport, "status");
        boolean mine = rapport != null && str(rapport, "initiator").equals(me);
        String name = user(other) == null ? "" : str(user(other), "first_name");
        switch (operation) {
            case "accept":
                requireState(status.equals("requested") && !mine, "There is no rapport request from " + name + " to accept.");
                rapport.addProperty("status", "confirmed");
                rapport.addProperty("is_confidential", flag(p, "is_confidential"));
                return reply("You and " + name + " now share a rapport.", "confirmed");
            case "delete_request":
                requireState(status.equals("requested") && !mine, "There is no rapport request from " + name + " to delete.");
                rapports().remove(rapport);
                return reply("The rapport request from " + name + " was deleted.", "deleted");
            case "cancel_request":
                requireState(status.equals("requested") && mine, "You have no rapport request to " + name + " to cancel.");
                rapports().remove(rapport);
                return reply("Your rapport request to " + name + " was cancelled.", "cancelled");
            case "remove":
                requireState(status.equals("confirmed"), "You have no rapport with " + name + " to remove.");
                rapports().remove(rapport);
                return reply("Your rapport with " + name + " was removed.", "removed");
            default:
                throw new StubServer.RpcError(-32602, "Invalid params: unknown operation " + operation + ".", null);
        }
    }

    private JsonObject setType(JsonObject p, String me) {
        JsonObject rapport = rapportBetween(me, str(p, "user_id"));
        requireState(rapport != null && str(rapport, "status").equals("confirmed"), "You have no rapport with this user.");
        rapport.addProperty("is_confidential", flag(p, "is_confidential"));
        return StubServer.result("message", flag(p, "is_confidential") == 1
                ? "The rapport is now confidential." : "The rapport is no longer confidential.");
    }

    /** An appreciation of another user's bio, once per user. */
    private JsonObject setReview(JsonObject p, String me) {
        JsonObject user = user(str(p, "user_id"));
        if (user == null || !"bio".equals(str(p, "review_on")) || !"appreciate".equals(str(p, "review_type"))) {
            throw new StubServer.RpcError(-32602, "Invalid params: only another user's bio can be appreciated.", null);
        }
        if (str(user, "user_id").equals(me)) {
            throw new StubServer.RpcError(-32602, "You cannot appreciate your own bio.", null);
        }
        JsonArray by = list(user, "bio_appreciated_by");
        if (by.contains(new com.google.gson.JsonPrimitive(me))) {
            throw new StubServer.RpcError(-32602, "You have already appreciated this bio.", null);
        }
        by.add(me);
        return StubServer.result("message", "You appreciated " + str(user, "first_name") + "'s bio.");
    }

    /** Keeps the bio with its runs of whitespace made one space, as the app sends it; refuses a longer one. */
    private JsonObject updateBio(JsonObject p, String me) {
        if (!p.has("bio")) {
            throw new StubServer.RpcError(-32602, "Invalid params: bio is missing.", null);
        }
        String bio = str(p, "bio").replaceAll("\\s+", " ");
        if (bio.length() > MAX_BIO) {
            throw new StubServer.RpcError(-32602, "The bio can have at most " + MAX_BIO + " characters.", null);
        }
        user(me).addProperty("bio", bio);
        return StubServer.result("message", "Your bio has been updated.");
    }

    private JsonObject companyProfile(JsonObject p, String me) {
        JsonObject company = null;
        for (JsonElement e : server.data.getAsJsonArray("companies")) {
            if (str(e.getAsJsonObject(), "alias").equalsIgnoreCase(str(p, "company_alias"))) {
                company = e.getAsJsonObject();
            }
        }
        if (company == null) {
            throw new StubServer.RpcError(-32011, "Access denied: no such company.", null);
        }
        String id = str(company, "id");
        JsonArray by = list(company, "appreciated_by");
        JsonObject r = new JsonObject();
        r.addProperty("company_id", id);
        for (String key : new String[] {"name", "thumbnail_url", "description", "location", "brand"}) {
            r.addProperty(key, str(company, key));
        }
        r.addProperty("is_appreciated", by.contains(new com.google.gson.JsonPrimitive(me)));
        r.addProperty("n_appreciations", by.size());
        r.addProperty("company_owner_id", str(company, "owner"));
        r.addProperty("company_owner_witty_url", "");
        r.addProperty("user_role", id.equals(str(user(me), "company_id")) ? "member" : "");
        r.addProperty("magic_word", me + "-magic");
        JsonObject staff = new JsonObject();
        int n = 0;
        for (JsonElement key : list(company, "key_members")) {
            JsonObject user = user(key.getAsString());
            JsonObject u = new JsonObject();
            u.addProperty("id", str(user, "user_id"));
            u.addProperty("alias", str(user, "user_alias"));
            for (String k : new String[] {"first_name", "last_name", "thumbnail_url", "designation", "email"}) {
                u.addProperty(k, str(user, k));
            }
            u.addProperty("company_name", str(company, "name"));
            staff.add(Integer.toString(n++), u);
        }
        JsonObject members = new JsonObject();
        members.add("user", staff);
        r.add("staff_members", members);
        JsonObject facts = new JsonObject();
        JsonArray all = list(company, "facts");
        int max = p.has("n_facts") ? p.get("n_facts").getAsInt() : all.size();
        for (int i = 0; i < all.size() && i < max; i++) {
            JsonObject fact = all.get(i).getAsJsonObject().deepCopy();
            fact.addProperty("fact_id", i + 1);
            facts.add(Integer.toString(i), fact);
        }
        r.add("fact_list", facts);
        return r;
    }

    private JsonObject companyReview(JsonObject p, String ignored) {
        String userId = str(p, "user_id");
        if (user(userId) == null || !str(p, "magic_word").equals(userId + "-magic")) {
            throw new StubServer.RpcError(-32001, "Your session has expired, please log in again.", null);
        }
        JsonObject company = null;
        for (JsonElement e : server.data.getAsJsonArray("companies")) {
            if (str(e.getAsJsonObject(), "id").equals(str(p, "company_id"))) {
                company = e.getAsJsonObject();
            }
        }
        if (company == null) {
            throw new StubServer.RpcError(-32011, "Access denied: no such company.", null);
        }
        JsonArray by = list(company, "appreciated_by");
        if (by.contains(new com.google.gson.JsonPrimitive(userId))) {
            throw new StubServer.RpcError(-32602, "You have already appreciated " + str(company, "name") + ".", null);
        }
        by.add(userId);
        return StubServer.result("message", "You appreciated " + str(company, "name") + ".");
    }

    private static void requireState(boolean holds, String message) {
        if (!holds) {
            throw new StubServer.RpcError(STALE, message, null);
        }
    }

    private static JsonObject reply(String message, String status) {
        JsonObject r = StubServer.result("message", message);
        r.addProperty("rapport_status", status);
        return r;
    }

    private static int flag(JsonObject p, String key) {
        return p.has(key) && p.get(key).getAsInt() > 0 ? 1 : 0;
    }

    /** The array under key, made and kept on the object when absent. */
    private static JsonArray list(JsonObject o, String key) {
        if (!o.has(key)) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    private JsonArray rapports() {
        return server.data.getAsJsonArray("rapports");
    }

    JsonObject rapportBetween(String a, String b) {
        for (JsonElement e : rapports()) {
            JsonArray users = e.getAsJsonObject().getAsJsonArray("users");
            String x = users.get(0).getAsString(), y = users.get(1).getAsString();
            if (!a.equals(b) && ((x.equals(a) && y.equals(b)) || (x.equals(b) && y.equals(a)))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject user(String userId) {
        for (JsonElement e : server.data.getAsJsonArray("users")) {
            if (str(e.getAsJsonObject(), "user_id").equals(userId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
