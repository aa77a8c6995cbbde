/*
 * Stand-in for the servers' sign-up methods (job A4): user_is_exist and user_register (its
 * captcha comes from CaptchaMethods). A company whose "domain" matches the e-mail's domain takes
 * the new user as its sub-user; any other e-mail signs up on its own.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

class SignupMethods {

    private final StubServer server;
    /** Keeps the company signatures it hands out unguessable to a client. */
    private final String secret = UUID.randomUUID().toString();

    SignupMethods(StubServer server) {
        this.server = server;
    }

    void register() {
        server.open("user_is_exist", this::userIsExist);
        server.open("user_register", this::register);
    }

    /** Where an e-mail would sign up: with its domain's company ("s"), else on its own ("i"). */
    private JsonObject userIsExist(JsonObject p, String ignored) {
        String email = StubServer.str(p, "email").trim().toLowerCase();
        JsonObject r = new JsonObject();
        JsonObject company = companyByDomain(email.substring(email.indexOf('@') + 1));
        if (company == null) {
            r.addProperty("registration_type", "i");
            r.addProperty("is_domain_user_available", 0);
            r.addProperty("allowed_individual_signup", 1);
            r.addProperty("witty_login_url", server.baseUrl);
            r.addProperty("witty_url", server.baseUrl);
            return r;
        }
        JsonObject work = new JsonObject();
        work.addProperty("first_name", "");
        work.addProperty("last_name", "");
        work.addProperty("alias", StubServer.str(company, "alias"));
        work.addProperty("password_type", StubServer.str(company, "password_type"));
        work.addProperty("witty_login_url", server.baseUrl);
        work.addProperty("witty_url", server.baseUrl);
        JsonObject c = new JsonObject();
        c.addProperty("name", StubServer.str(company, "name"));
        c.addProperty("alias", StubServer.str(company, "alias"));
        c.addProperty("signature", signature(email, company));
        work.add("company", c);
        JsonObject users = new JsonObject();
        users.add("0", work);
        r.addProperty("registration_type", "s");
        r.addProperty("is_domain_user_available", 1);
        r.addProperty("allowed_individual_signup", 0);
        r.add("user", users);
        return r;
    }

    private JsonObject register(JsonObject p, String ignored) {
        String email = StubServer.str(p, "email").trim().toLowerCase();
        String first = StubServer.str(p, "first_name").trim(), last = StubServer.str(p, "last_name").trim();
        String password = StubServer.str(p, "password");
        if (first.isEmpty() || last.isEmpty() || !password.matches("[0-9a-f]{64}") || !email.matches("[^@\\s]+@[^@\\s]+")) {
            throw new StubServer.RpcError(-32003, "Please provide valid required values.", null);
        }
        String code = server.captchas.remove(StubServer.str(p, "captcha_id"));
        if (code == null || !code.equalsIgnoreCase(StubServer.str(p, "captcha_code"))) {
            throw new StubServer.RpcError(-32007, "Please enter the characters shown in the image.", server.newCaptcha());
        }
        if (server.userByEmail(email) != null) {
            throw new StubServer.RpcError(-32021, "An account with this e-mail address already exists. Please log in.", null);
        }
        JsonObject company = companyByDomain(email.substring(email.indexOf('@') + 1));
        String alias = StubServer.str(p, "company_alias");
        if (company != null && !(alias.equals(StubServer.str(company, "alias"))
                && StubServer.str(p, "company_signature").equals(signature(email, company)))) {
            throw new StubServer.RpcError(-32026, "This e-mail address may only join its company.", null);
        }
        if (company == null && !alias.isEmpty()) {
            throw new StubServer.RpcError(-32026, "This e-mail address may not join that company.", null);
        }
        JsonObject user = new JsonObject();
        user.addProperty("user_id", Integer.toString(nextUserId()));
        user.addProperty("user_alias", email.substring(0, email.indexOf('@')));
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("first_name", first);
        user.addProperty("last_name", last);
        user.addProperty("designation", "");
        user.addProperty("company_id", company == null ? "" : StubServer.str(company, "id"));
        user.addProperty("thumbnail_url", "");
        user.addProperty("password_type", "1");
        user.addProperty("is_email_verification_pending", 0);
        server.data.getAsJsonArray("users").add(user);
        StubServer.log("registered " + email + " as user " + StubServer.str(user, "user_id"));
        JsonObject r = StubServer.result("user_id", StubServer.str(user, "user_id"));
        if (company != null) {
            r.add("company", company);
        }
        return r;
    }

    private JsonObject companyByDomain(String domain) {
        for (JsonElement e : server.data.getAsJsonArray("companies")) {
            if (StubServer.str(e.getAsJsonObject(), "domain").equalsIgnoreCase(domain)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private String signature(String email, JsonObject company) {
        return StubServer.sha256(email + "|" + StubServer.str(company, "id") + "|" + secret);
    }

    private int nextUserId() {
        int max = 0;
        for (JsonElement e : server.data.getAsJsonArray("users")) {
            max = Math.max(max, Integer.parseInt(StubServer.str(e.getAsJsonObject(), "user_id")));
        }
        return max + 1;
    }
}
