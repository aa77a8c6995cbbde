/*
 * Stand-in for the servers' request limits, forced logout and presence (jobs A8, A9), beside
 * StubServer. Each session has a request budget ("request_budget" in the data; what a session has
 * spent is kept under "requests_used"). A spent budget answers -32027 with a captcha, whose code is
 * kept under "limit_captchas" by session; a correct captcha_validate resets what the session has
 * spent, a wrong one answers -32007 with a new captcha. A user listed under "forced_logout" is
 * answered -32028. user_check_online says who has a session.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Random;
import java.util.UUID;

class LimitMethods {

    private final StubServer server;
    private final Random random = new Random();

    LimitMethods(StubServer server) {
        this.server = server;
    }

    void register() {
        server.secured("captcha_validate", this::validateCaptcha);
        server.secured("user_check_online", this::checkOnline);
    }

    /**
     * Called by StubServer.dispatch for each call made with a session. The captcha and the team
     * types stay open while the budget is spent, as the app lets them out while locked.
     */
    void check(String method, JsonObject params, String userId) {
        if (!"user_logout".equals(method) && listed(server.data.getAsJsonArray("forced_logout"), userId)) {
            throw new StubServer.RpcError(-32028, "You have been logged out by your administrator.", null);
        }
        if ("captcha_validate".equals(method) || "team_type_list".equals(method)) {
            return;
        }
        String session = StubServer.str(params, "session_id");
        JsonObject used = server.data.getAsJsonObject("requests_used");
        int spent = used.has(session) ? used.get(session).getAsInt() : 0;
        if (spent >= server.data.get("request_budget").getAsInt()) {
            throw new StubServer.RpcError(-32027, "Too many requests, please enter the characters shown.",
                    newCaptcha(session));
        }
        used.addProperty(session, spent + 1);
    }

    private JsonObject validateCaptcha(JsonObject p, String userId) {
        String session = StubServer.str(p, "session_id");
        JsonObject captchas = server.data.getAsJsonObject("limit_captchas");
        JsonObject captcha = captchas.has(session) ? captchas.getAsJsonObject(session) : null;
        if (captcha == null || !StubServer.str(captcha, "captcha_id").equals(StubServer.str(p, "captcha_id"))
                || !StubServer.str(captcha, "code").equalsIgnoreCase(StubServer.str(p, "captcha_code"))) {
            throw new StubServer.RpcError(-32007, "Please enter the characters shown in the image.",
                    newCaptcha(session));
        }
        captchas.remove(session);
        server.data.getAsJsonObject("requests_used").addProperty(session, 0);
        return StubServer.result("status", "1");
    }

    private JsonObject checkOnline(JsonObject p, String userId) {
        StringBuilder online = new StringBuilder(), offline = new StringBuilder();
        for (String id : StubServer.str(p, "user_ids").split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            StringBuilder list = server.sessions.containsValue(id) ? online : offline;
            list.append(list.length() > 0 ? "," : "").append(id);
        }
        JsonObject r = new JsonObject();
        r.addProperty("o", online.toString());
        r.addProperty("f", offline.toString());
        return r;
    }

    /** A new captcha for the session, replacing its last one; its code is logged and kept. */
    private JsonObject newCaptcha(String session) {
        String code = Integer.toString(10000 + random.nextInt(90000));
        String id = UUID.randomUUID().toString();
        JsonObject kept = new JsonObject();
        kept.addProperty("captcha_id", id);
        kept.addProperty("code", code);
        server.data.getAsJsonObject("limit_captchas").add(session, kept);
        StubServer.log("limit captcha " + id + " shows " + code);
        JsonObject c = new JsonObject();
        c.addProperty("captcha_id", id);
        c.addProperty("captcha_img_code", StubServer.drawCode(code));
        return c;
    }

    private static boolean listed(JsonArray ids, String userId) {
        for (JsonElement e : ids) {
            if (e.getAsString().equals(userId)) {
                return true;
            }
        }
        return false;
    }
}
