/*
 * Drives the third-cloud SDK through a CloudStandIn server, logging each user in with an access
 * token before any user-level call, which the server refuses for an unknown or expired session.
 * Tokens, sessions, bindings and device status last for the whole class. So every test uses its
 * own user and device ids; another test binding under u-bind, for instance, would change the
 * single device that bindListAndUnbind counts.
 */
package cn.ixritec.xcloud.openapi.sdk.thirdcloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ThirdCloudSDKTest {
    private static CloudStandIn cloud;
    private final ThirdCloudSDK sdk = ThirdCloudSDK.getInstance();

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = new CloudStandIn(0);
        // This SDK's address goes through ConfigUtils.HOST, not through setApiAddr as in the other
        // SDK tests.
        ConfigUtils.HOST = "http://localhost:" + cloud.getPort();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    private static JSONObject json(String key, Object value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }

    @Test
    public void loginThenValidateTheToken() {
        assertTrue(sdk.login("u-login", "token-1"));
        assertTrue(sdk.userValidate("u-login", "token-1"));
        // The server compares against the token of that user's latest login, so "token-2" fails.
        assertFalse(sdk.userValidate("u-login", "token-2"));
    }

    @Test
    public void bindListAndUnbind() {
        assertTrue(sdk.login("u-bind", "token"));
        assertTrue(sdk.bind("u-bind", "dev-bind", "gw-1"));
        JSONArray devices = sdk.getDevices("u-bind");
        assertEquals(1, devices.size());
        assertEquals("dev-bind", devices.getJSONObject(0).getString("deviceId"));
        assertTrue(sdk.unbind("u-bind", "dev-bind", "gw-1"));
        // Nothing is bound under gw-1/dev-bind any more, so the server answers 10005 and unbind
        // gives false.
        assertFalse(sdk.unbind("u-bind", "dev-bind", "gw-1"));
        assertTrue(sdk.getDevices("u-bind").isEmpty());
    }

    @Test
    public void controlThenQueryTheStatus() {
        assertTrue(sdk.login("u-opt", "token"));
        // Control before bind is refused with 10005; once bound, the command is merged into the
        // stored status, which the query then shows as power 1.
        assertFalse(sdk.opt("u-opt", "dev-opt", "gw-1", json("power", 1)));
        assertTrue(sdk.bind("u-opt", "dev-opt", "gw-1"));
        assertTrue(sdk.opt("u-opt", "dev-opt", "gw-1", json("power", 1)));
        assertEquals(1, sdk.query("u-opt", "dev-opt", "gw-1").getJSONObject("status").getIntValue("power"));
    }

    @Test
    public void reportThenReset() {
        assertTrue(sdk.login("u-post", "token"));
        // post and reset name no user; the server checks them against the application key alone,
        // sets online from the report and merges its status in.
        assertTrue(sdk.post("dev-post", "gw-1", 1, json("temperature", 21)));
        // u-post never binds dev-post: the server's device query looks the device up by gid and
        // deviceId alone, without checking bindings.
        JSONObject device = sdk.query("u-post", "dev-post", "gw-1");
        assertEquals(1, device.getIntValue("online"));
        assertEquals(21, device.getJSONObject("status").getIntValue("temperature"));
        assertTrue(sdk.reset("dev-post", "gw-1"));
        // Reset replaces the status with an empty object but leaves online as it was.
        assertTrue(sdk.query("u-post", "dev-post", "gw-1").getJSONObject("status").isEmpty());
    }

    @Test
    public void callsForAUserWhoNeverLoggedInGiveNothing() {
        // With no login there is no session, so the server refuses the signature and the SDK gives
        // false for bind and null for query and getDevices.
        assertFalse(sdk.bind("u-stranger", "dev-1", "gw-1"));
        assertNull(sdk.query("u-stranger", "dev-1", "gw-1"));
        assertNull(sdk.getDevices("u-stranger"));
    }
}
