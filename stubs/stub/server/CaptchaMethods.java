/*
 * Part of the server stand-in (see StubServer): the captchas that forms ask for before they are
 * sent. A captcha made for a form stays "stored" for that form and client (its identifier, or its
 * session) until it is used up, so asking again shows the same one.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

class CaptchaMethods {

    private final StubServer server;
    /** Form name and client ("form|identifier-or-session") to the id of the captcha made for them. */
    private final Map<String, String> stored = new HashMap<>();

    CaptchaMethods(StubServer server) {
        this.server = server;
    }

    void register() {
        server.open("captcha_get_stored_data", (p, u) -> {
            String id = stored.get(key(p));
            String code = id == null ? null : server.captchas.get(id);
            if (code == null) {
                // Nothing stored (or already used up): the app then asks captcha_generate.
                return new JsonObject();
            }
            JsonObject r = new JsonObject();
            r.addProperty("captcha_id", id);
            r.addProperty("captcha_img_code", StubServer.drawCode(code));
            return r;
        });
        server.open("captcha_generate", (p, u) -> {
            JsonObject captcha = server.newCaptcha();
            stored.put(key(p), StubServer.str(captcha, "captcha_id"));
            return captcha;
        });
    }

    private static String key(JsonObject p) {
        String client = StubServer.str(p, "identifier");
        if (client.isEmpty()) {
            client = StubServer.str(p, "session_id");
        }
        return StubServer.str(p, "form_name") + "|" + client;
    }
}
