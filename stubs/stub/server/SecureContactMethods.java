/*
 * The server stand-in's secure contacts (job D8): secure_contact_list, circle_list and
 * circle_member_list, answered from the per-user secure contacts and circles in its data. Lists
 * are objects keyed "0", "1", ..., as the app's list reader takes them.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class SecureContactMethods {

    private final StubServer server;

    SecureContactMethods(StubServer server) {
        this.server = server;
    }

    void register() {
        server.secured("secure_contact_list", this::contacts);
        server.secured("circle_list", this::circles);
        server.secured("circle_member_list", this::members);
    }

    /** The user's secure contacts, each as a user with its contact status. */
    private JsonObject contacts(JsonObject p, String me) {
        JsonObject list = new JsonObject();
        for (JsonElement e : server.data.getAsJsonArray("secure_contacts")) {
            JsonObject c = e.getAsJsonObject();
            if (StubServer.str(c, "owner").equals(me)) {
                JsonObject user = user(StubServer.str(c, "user"));
                user.addProperty("status", StubServer.str(c, "status"));
                user.addProperty("can_collaborate", c.get("can_collaborate").getAsInt());
                list.add(Integer.toString(list.size()), user);
            }
        }
        JsonObject r = new JsonObject();
        r.add("secure_contact_list", list);
        return r;
    }

    /** The user's circles with their member counts. */
    private JsonObject circles(JsonObject p, String me) {
        JsonObject list = new JsonObject();
        for (JsonElement e : server.data.getAsJsonArray("circles")) {
            JsonObject c = e.getAsJsonObject();
            if (StubServer.str(c, "owner").equals(me)) {
                JsonObject circle = new JsonObject();
                circle.addProperty("circle_id", c.get("circle_id").getAsInt());
                circle.addProperty("name", StubServer.str(c, "name"));
                circle.addProperty("n_members", c.getAsJsonArray("members").size());
                list.add(Integer.toString(list.size()), circle);
            }
        }
        JsonObject r = new JsonObject();
        r.add("circle_list", list);
        return r;
    }

    /** The members of one of the user's circles; another user's circle is not found. */
    private JsonObject members(JsonObject p, String me) {
        String id = StubServer.str(p, "circle_id");
        for (JsonElement e : server.data.getAsJsonArray("circles")) {
            JsonObject c = e.getAsJsonObject();
            if (StubServer.str(c, "owner").equals(me) && c.get("circle_id").getAsString().equals(id)) {
                JsonObject list = new JsonObject();
                for (JsonElement m : c.getAsJsonArray("members")) {
                    JsonObject member = new JsonObject();
                    member.add("user", user(m.getAsString()));
                    list.add(Integer.toString(list.size()), member);
                }
                JsonObject r = new JsonObject();
                r.add("member_list", list);
                return r;
            }
        }
        throw new StubServer.RpcError(-32602, "No such circle: " + id, null);
    }

    private JsonObject user(String userId) {
        JsonObject u = new JsonObject();
        for (JsonElement e : server.data.getAsJsonArray("users")) {
            JsonObject s = e.getAsJsonObject();
            if (StubServer.str(s, "user_id").equals(userId)) {
                u.addProperty("id", userId);
                u.addProperty("alias", StubServer.str(s, "user_alias"));
                u.addProperty("first_name", StubServer.str(s, "first_name"));
                u.addProperty("last_name", StubServer.str(s, "last_name"));
                u.addProperty("thumbnail_url", StubServer.str(s, "thumbnail_url"));
            }
        }
        return u;
    }
}
