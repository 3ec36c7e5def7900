/*
 * Runs each of the three SDKs once and prints every raw answer. The business SDK uses the
 * configured application id and key. The personal SDK registers a new account, logs in and pages
 * that user's logins. The third-cloud SDK logs a user in, then binds, controls, queries and lists
 * a device. The business and personal SDKs each get setApiAddr and init before their first
 * request, and the personal page query needs the openId that login returned.
 */
import cn.ixritec.xcloud.openapi.sdk.business.BusinessOpenAPISDK;
import cn.ixritec.xcloud.openapi.sdk.personal.PersonalOpenAPISDK;
import cn.ixritec.xcloud.openapi.sdk.thirdcloud.ConfigUtils;
import cn.ixritec.xcloud.openapi.sdk.thirdcloud.ThirdCloudSDK;

import com.alibaba.fastjson.JSONObject;

/**
 * The SDK used as a caller would, against the cloud at server.host of config.properties (the stand-in in stubs/).
 */
public class Example {

    public static void main(String[] args) {
        BusinessOpenAPISDK.setApiAddr(ConfigUtils.HOST);
        BusinessOpenAPISDK business = BusinessOpenAPISDK.getInstance();
        business.init(ConfigUtils.APPLICATION_ID, ConfigUtils.APPLICATION_KEY);
        System.out.println("business summary: " + business.getDevicesSummaryDay("2026-12-01", "2026-12-17", null, "gw-1"));

        PersonalOpenAPISDK.setApiAddr(ConfigUtils.HOST);
        PersonalOpenAPISDK personal = PersonalOpenAPISDK.getInstance();
        personal.init(1);
        // The time suffix gives each run a new account, since registering an account that already
        // exists is refused.
        String account = "user" + System.currentTimeMillis();
        JSONObject user = new JSONObject();
        user.put("account", account);
        user.put("password", "secret");
        System.out.println("personal register: " + personal.invokeAPINoAuth("/v1/user/regist", "POST", user));
        JSONObject login = personal.login(account, "secret");
        System.out.println("personal login: " + login);
        JSONObject page = new JSONObject();
        page.put("pageNo", 1);
        page.put("pageSize", 10);
        System.out.println("personal logins: " + personal.getUserLoginsByPage(page, login.getString("openId")));

        // Every third-cloud user call below needs this login first; for a user who never logged
        // in, bind gives false and query and getDevices give null.
        ThirdCloudSDK third = ThirdCloudSDK.getInstance();
        System.out.println("third cloud login: " + third.login("third-user", "access-token"));
        System.out.println("third cloud bind: " + third.bind("third-user", "dev-1", "gw-1"));
        JSONObject command = new JSONObject();
        command.put("power", 1);
        // opt comes after bind because control of a device the user hasn't bound is refused.
        System.out.println("third cloud control: " + third.opt("third-user", "dev-1", "gw-1", command));
        System.out.println("third cloud query: " + third.query("third-user", "dev-1", "gw-1"));
        System.out.println("third cloud devices: " + third.getDevices("third-user"));
        // the SDK's cached thread pools would keep the JVM alive for a minute
        System.exit(0);
    }
}
