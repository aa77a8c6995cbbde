/*
 * Checks the JSON-RPC 2.0 body built by ApiRequests.loginUser: its fixed fields, the parameters
 * taken from the arguments, and request ids that rise by one between consecutive calls.
 */
package com.torderel.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torderel.android.model.WBCaptcha;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {

    @Test
    public void loginRequestIsJsonRpcWithCaptchaOnlyWhenAsked() throws Exception {
        WBCaptcha captcha = new WBCaptcha();
        captcha.captchaId = "c-1";
        captcha.hint = "12345";
        // The first call passes true with a captcha and the second passes false with null, so only
        // the first should carry captcha_id and captcha_code.
        JSONObject first = ApiRequests.loginUser("a@example.com", "hash", "ident", true, captcha, "token");
        JSONObject second = ApiRequests.loginUser("a@example.com", "hash", "ident", false, null, "token");

        assertEquals("2.0", first.getString("jsonrpc"));
        assertEquals("user_login", first.getString("method"));
        // Ids are compared with each other rather than with a fixed number, since the starting id
        // depends on earlier calls.
        assertEquals(first.getInt("id") + 1, second.getInt("id"));
        JSONObject params = first.getJSONObject("params");
        assertEquals("a@example.com", params.getString("email"));
        assertEquals("ident", params.getString("identifier"));
        assertEquals("c-1", params.getString("captcha_id"));
        assertEquals("12345", params.getString("captcha_code"));
        assertFalse(second.getJSONObject("params").has("captcha_id"));
    }
}
