/*
 * Sends real requests built by ApiRequests through ApiRequest to the driver's server and records
 * what the callback receives. send clears both fields, starts the request and waits until
 * onSuccess or onError has filled one. Each assertion therefore reads the reply to the latest
 * request only.
 */
package com.torderel.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torderel.android.AppDriver;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.WBCaptcha;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How ErrorLogger reads the server's replies: a result, or an error with code, message and data. */
@RunWith(RobolectricTestRunner.class)
public class ErrorLoggerTest {

    private AppDriver driver;
    /**
     * Set by onSuccess and stays null until a successful reply arrives; error plays the same role
     * for onError.
     */
    private JSONObject result;
    private ApiError error;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.server.stop();
    }

    private void send(JSONObject request) throws Exception {
        // Reset before each request so a reply left from an earlier send cannot satisfy the wait.
        result = null;
        error = null;
        // As the app sends it: ApiRequest hands it to ErrorLogger, with the URL as the server type.
        new ApiRequest<JSONObject>(driver.app, request, driver.server.url(), new ResponseCallback<JSONObject, ApiError>() {
            @Override
            public void onSuccess(JSONObject response) {
                result = response;
            }

            @Override
            public void onError(ApiError e) {
                error = e;
            }
        });
        assertTrue(driver.waitFor(() -> result != null || error != null, 10000));
    }

    @Test
    public void resultIsHandedOnWithTheRequestId() throws Exception {
        JSONObject request = ApiRequests.getServerTime();
        send(request);
        assertNull(error);
        // The reply's id must match the request's id, which is how a reply is tied to its request.
        assertEquals(request.getInt("id"), result.getInt("id"));
        assertTrue(result.getString("current_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void errorCarriesCodeMessageAndCaptcha() throws Exception {
        JSONObject request = ApiRequests.loginUser("alice@example.com", "wrong", "id", false, null, "");
        send(request);
        assertEquals(Integer.valueOf(-32005), error.code);
        assertEquals("The e-mail or password is incorrect.", error.message);
        // source holds the request id in its string form.
        assertEquals(request.getString("id"), error.source);
        assertNull(error.captcha);

        // Two more wrong logins make three failures in a row, and only after these does the error
        // carry a captcha with an id and an image code.
        send(ApiRequests.loginUser("alice@example.com", "wrong", "id", false, null, ""));
        send(ApiRequests.loginUser("alice@example.com", "wrong", "id", false, null, ""));
        WBCaptcha captcha = error.captcha;
        assertNotNull(captcha);
        assertTrue(captcha.captchaId.length() > 0);
        assertTrue(captcha.imageCode.length() > 100);
    }
}
