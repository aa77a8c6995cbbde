/*
 * Part of the server stand-in (see StubServer): forgot password (password_send_secret,
 * password_reset), e-mail verification by PIN (user_verify_account, user_resend_code) and
 * password_change. The codes it "e-mails" are kept on the user in the data (password_reset_code,
 * verification_code) and printed in its log; nothing is sent anywhere.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

class PasswordMethods {

    private final StubServer server;
    private final Random random = new Random();
    /** Users whose last PIN was wrong: their next try needs a captcha. */
    private final Set<String> verifyNeedsCaptcha = new HashSet<>();

    PasswordMethods(StubServer server) {
        this.server = server;
    }

    void register() {
        server.open("password_send_secret", this::sendSecret);
        server.open("password_reset", this::reset);
        server.secured("user_verify_account", this::verifyAccount);
        server.secured("user_resend_code", this::resendCode);
        server.secured("password_change", this::change);
    }

    private JsonObject sendSecret(JsonObject p, String ignored) {
        checkCaptcha(p);
        JsonObject user = server.userByEmail(StubServer.str(p, "email").trim());
        if (user == null) {
            throw new StubServer.RpcError(-32005, "No account uses this e-mail address.", server.newCaptcha());
        }
        user.addProperty("password_reset_code", mail(user, "password reset code"));
        return StubServer.result("password_type", StubServer.str(user, "password_type"));
    }

    private JsonObject reset(JsonObject p, String ignored) {
        checkCaptcha(p);
        JsonObject user = server.userByEmail(StubServer.str(p, "email").trim());
        String code = user == null ? "" : StubServer.str(user, "password_reset_code");
        if (code.isEmpty() || !code.equals(StubServer.str(p, "email_code").trim())) {
            throw new StubServer.RpcError(-32005, "The security code is incorrect.", server.newCaptcha());
        }
        user.remove("password_reset_code");
        user.addProperty("password", StubServer.str(p, "password").toLowerCase());
        return StubServer.result("status", "1");
    }

    private JsonObject verifyAccount(JsonObject p, String userId) {
        if (verifyNeedsCaptcha.contains(userId) || p.has("captcha_id")) {
            checkCaptcha(p);
        }
        JsonObject user = userById(userId);
        String code = StubServer.str(user, "verification_code");
        if (code.isEmpty() || !code.equals(StubServer.str(p, "email_code").trim())) {
            verifyNeedsCaptcha.add(userId);
            throw new StubServer.RpcError(-32005, "The verification code is incorrect.", server.newCaptcha());
        }
        verifyNeedsCaptcha.remove(userId);
        user.remove("verification_code");
        user.addProperty("is_email_verification_pending", 0);
        return StubServer.result("message", "Your e-mail address is verified.");
    }

    private JsonObject resendCode(JsonObject p, String userId) {
        checkCaptcha(p);
        JsonObject user = userById(userId);
        if (user.get("is_email_verification_pending").getAsInt() == 0) {
            throw new StubServer.RpcError(-32005, "Your e-mail address is already verified.", server.newCaptcha());
        }
        user.addProperty("verification_code", mail(user, "verification code"));
        return StubServer.result("status", "1");
    }

    private JsonObject change(JsonObject p, String userId) {
        checkCaptcha(p);
        JsonObject user = userById(userId);
        if (!StubServer.str(user, "password").equalsIgnoreCase(StubServer.str(p, "old_password"))) {
            throw new StubServer.RpcError(-32005, "The old password is incorrect.", server.newCaptcha());
        }
        user.addProperty("password", StubServer.str(p, "new_password").toLowerCase());
        return StubServer.result("message", "Your password has been changed.");
    }

    /** A used-up or wrong captcha is refused with a new one, as the app expects (-32007). */
    private void checkCaptcha(JsonObject p) {
        String code = server.captchas.remove(StubServer.str(p, "captcha_id"));
        if (code == null || !code.equalsIgnoreCase(StubServer.str(p, "captcha_code").trim())) {
            throw new StubServer.RpcError(-32007, "Please enter the characters shown in the image.",
                    server.newCaptcha());
        }
    }

    /** Makes a six-digit code for the user's mailbox: logged, and returned to be kept in the data. */
    private String mail(JsonObject user, String what) {
        String code = Integer.toString(100000 + random.nextInt(900000));
        StubServer.log("mail to " + StubServer.str(user, "email") + ": " + what + " " + code);
        return code;
    }

    private JsonObject userById(String userId) {
        for (JsonElement e : server.data.getAsJsonArray("users")) {
            if (StubServer.str(e.getAsJsonObject(), "user_id").equals(userId)) {
                return e.getAsJsonObject();
            }
        }
        throw new StubServer.RpcError(-32001, "Your session has expired, please log in again.", null);
    }
}
