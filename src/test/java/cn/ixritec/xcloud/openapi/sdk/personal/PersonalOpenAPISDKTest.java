/*
 * Exercises the personal SDK against one CloudStandIn server kept for the whole class. It covers
 * registration without a signature, login by password, and calls signed with a user's openId and
 * openKey. Accounts stay registered until the server stops, and a name registers only once, so
 * each test uses its own account. The address and init(1) are set once, before any test.
 */
package cn.ixritec.xcloud.openapi.sdk.personal;

import com.alibaba.fastjson.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

public class PersonalOpenAPISDKTest {
    private static CloudStandIn cloud;
    private final PersonalOpenAPISDK sdk = PersonalOpenAPISDK.getInstance();

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = new CloudStandIn(0);
        PersonalOpenAPISDK.setApiAddr("http://localhost:" + cloud.getPort());
        PersonalOpenAPISDK.getInstance().init(1);
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    /**
     * Posts without a signature; the server answers with openId and openKey, or with a nonzero
     * code for an empty field or a taken account.
     */
    private JSONObject register(String account, String password) {
        JSONObject user = new JSONObject();
        user.put("account", account);
        user.put("password", password);
        return sdk.invokeAPINoAuth("/v1/user/regist", "POST", user);
    }

    @Test
    public void registerGivesOpenIdOnceAnAccount() {
        JSONObject resp = register("alice", "secret");
        assertEquals(0, resp.getIntValue("code"));
        assertNotNull(resp.getString("openId"));
        // The second registration of "alice" is refused even with another password, because the
        // account name is already taken.
        assertNotEquals(0, register("alice", "other").getIntValue("code"));
    }

    @Test
    public void loginChecksThePassword() {
        String openId = register("bob", "secret").getString("openId");
        // The server checks this login as MD5 of the stored password plus ts, and returns the
        // openId that registration issued.
        JSONObject resp = sdk.login("bob", "secret");
        assertEquals(0, resp.getIntValue("code"));
        assertEquals(openId, resp.getString("openId"));
        assertNotEquals(0, sdk.login("bob", "wrong").getIntValue("code"));
    }

    @Test
    public void signedDataQueryAsksForUserLogins() {
        register("carol", "secret");
        String openId = sdk.login("carol", "secret").getString("openId");
        JSONObject param = new JSONObject();
        param.put("pageNo", 1);
        // Signed with carol's key from the login just made; the server recomputes SHA-1 over
        // method, path, body, ts and that key.
        JSONObject resp = sdk.getUserLoginsByPage(param, openId);
        assertEquals(0, resp.getIntValue("code"));
        assertEquals("/v1/data/user/logins", resp.getJSONObject("data").getString("path"));
        assertEquals(param, resp.getJSONObject("data").getJSONObject("body"));
    }

    @Test
    public void replacedOpenKeyBringsAFreshLogin() {
        register("dave", "secret");
        JSONObject first = sdk.login("dave", "secret");
        String openId = first.getString("openId");
        // This login makes the server replace dave's openKey, so the first key no longer verifies
        // and a call signed with it alone is refused.
        sdk.login("dave", "secret");
        // this SDK still holds the first key, which the second login replaced
        sdk.authUser(openId, first.getString("openKey"));
        // The arguments fill the path in order: gw-1/dev-1/3/avg/day/2026-12-17. The server gives
        // code 0 only for a signature made with the current key, so the test passes only if the
        // SDK gets a new key after the refusal.
        JSONObject resp = sdk.getDatasByPeriod("gw-1", "dev-1", 3, "avg", "day", "2026-12-17", openId);
        assertEquals(0, resp.getIntValue("code"));
        assertEquals("/v1/data/stats/gw-1/dev-1/3/avg/day/2026-12-17", resp.getJSONObject("data").getString("path"));
    }
}
