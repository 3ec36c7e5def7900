/*
 * Checks the business SDK's requests as they reach a CloudStandIn server started once for the
 * class. The server echoes method, path, decoded query and body back under data, so each test
 * reads back what was sent. The address is set once before any test. @Before re-initialises the
 * SDK with the configured id and key, because two tests call init with other keys.
 */
package cn.ixritec.xcloud.openapi.sdk.business;

import cn.ixritec.xcloud.openapi.sdk.thirdcloud.ConfigUtils;

import com.alibaba.fastjson.JSONObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class BusinessOpenAPISDKTest {
    private static CloudStandIn cloud;
    private final BusinessOpenAPISDK sdk = BusinessOpenAPISDK.getInstance();

    @BeforeClass
    public static void startCloud() throws Exception {
        // Port 0 lets the operating system choose a free port, which getPort then reads back for
        // the address.
        cloud = new CloudStandIn(0);
        BusinessOpenAPISDK.setApiAddr("http://localhost:" + cloud.getPort());
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    @Before
    public void init() {
        sdk.init(ConfigUtils.APPLICATION_ID, ConfigUtils.APPLICATION_KEY);
    }

    @Test
    public void signedPostSendsItsBody() {
        JSONObject param = new JSONObject();
        param.put("productId", "p-1");
        JSONObject data = sdk.getDevices(param).getJSONObject("data");
        assertEquals("POST", data.getString("method"));
        assertEquals("/v1/device/devices", data.getString("path"));
        assertEquals(param, data.getJSONObject("body"));
    }

    @Test
    public void getQueryLeavesOutNullParameters() {
        JSONObject resp = sdk.getDevicesSummaryDay("2026-12-01", null, "p-1", null);
        assertEquals(0, resp.getIntValue("code"));
        JSONObject query = resp.getJSONObject("data").getJSONObject("query");
        // Of the four arguments only the two non-null ones, startTime and productId, may reach the
        // query; a null sent as a parameter would make the size 3 or 4.
        assertEquals(2, query.size());
        assertEquals("2026-12-01", query.getString("startTime"));
        assertEquals("p-1", query.getString("productId"));
    }

    @Test
    public void getQueryKeepsSpacesColonsAndPlusSignsInItsValues() {
        JSONObject query = sdk.getDevicesSummaryDay("2026-12-01 08:00:00", "2026-12-17 08:00:00+08:00", null, null)
                .getJSONObject("data").getJSONObject("query");
        assertEquals("2026-12-01 08:00:00", query.getString("startTime"));
        assertEquals("2026-12-17 08:00:00+08:00", query.getString("endTime"));
    }

    @Test
    public void invokeApiSendsAnEmptyObjectForAPutWithoutBody() {
        // The server upper-cases the method before echoing it, and echoes an empty body as null,
        // so an empty object back means the SDK sent "{}" for the missing body.
        JSONObject resp = sdk.invokeAPI("/v1/devices/dev-1", "put", null);
        assertEquals(0, resp.getIntValue("code"));
        assertEquals("PUT", resp.getJSONObject("data").getString("method"));
        assertEquals(new JSONObject(), resp.getJSONObject("data").getJSONObject("body"));
    }

    @Test
    public void wrongApplicationKeyIsRefused() {
        sdk.init(ConfigUtils.APPLICATION_ID, "wrong-key");
        // The server accepts only SHA-1 over method, path, body, ts and the real key, or MD5 of
        // applicationId and ts, so a wrong key should give a nonzero code.
        assertNotEquals(0, sdk.getDevicesSummaryToday().getIntValue("code"));
    }

    @Test
    public void withoutAKeyTheCallIsSignedWithTheApplicationId() {
        sdk.init(ConfigUtils.APPLICATION_ID, null);
        // MD5 of applicationId and ts is the server's one accepted form that needs no key, so a
        // code of 0 here means a null key led to that form.
        assertEquals(0, sdk.getDevicesSummaryToday().getIntValue("code"));
    }
}
