/*
 * Singleton client for a personal open API. Each public call builds an HTTPRequest holding the
 * method, path and an optional JSON body; authenticated calls also carry the openId and the key
 * stored for it. The request is wrapped in a RespCallable, run on a shared cached thread pool, and
 * the caller waits up to five seconds for the JSON reply. Login results flow back into this
 * instance, because RespCallable stores the returned openId/openKey through authUser and the
 * credentials through addAuthInfo, which reLogin later reads. Call init before login, or
 * platformId is sent as null.
 */
package cn.ixritec.xcloud.openapi.sdk.personal;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PersonalOpenAPISDK {
    /**
     * Base URL that RespCallable prefixes to every request path; it is static, so changing it
     * through setApiAddr affects all later calls.
     */
    public static String API_ADDR = "https://papi.example";
    /**
     * A cached pool creates a new thread whenever none is idle, so concurrent calls are not queued
     * behind each other.
     */
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    /**
     * Maps an openId to the openKey used to sign its requests; written by authUser and read
     * whenever an authenticated request is built.
     */
    private Map<String, String> uids = new ConcurrentHashMap<>();  //<Uid,openKey>
    /**
     * Per-openId login credentials under the keys username, password and platformId, read by
     * RespCallable.reLogin after an authentication failure code.
     */
    private Map<String, Map<String, String>> auths = new ConcurrentHashMap<>();
    private Integer platformId;

    private PersonalOpenAPISDK() {
    }

    /**
     * Created eagerly at class load, so getInstance returns the same object every time without
     * locking.
     */
    private static PersonalOpenAPISDK INSTANCE = new PersonalOpenAPISDK();

    public static PersonalOpenAPISDK getInstance() {
        return INSTANCE;
    }

    public static void setApiAddr(String apiAddress) {
        API_ADDR = apiAddress;
    }

    /**
     * Returns the live map rather than a copy; RespCallable reads it directly during reLogin.
     */
    public Map<String, Map<String, String>> getAuths() {
        return auths;
    }

    /**
     * 初始化平台ID
     * @param platformId 平台id
     */
    public void init(Integer platformId) {
        this.platformId = platformId;
    }

    /**
     * 为接口调用授权
     * @param uid 用户ID
     * @param token SDK API调用授权秘钥
     */
    public void authUser(String uid, String token) {
        // Replaces any earlier key for the same uid, so a fresh login overrides the old openKey.
        uids.put(uid, token);
    }

    /**
     * 添加记录授权信息的映射
     * @param uid           映射的key
     * @param username      用户名
     * @param password      密码
     * @param platformId    登录的平台ID
     */
    public void addAuthInfo(String uid, String username, String password, Integer platformId) {
        HashMap<String, String> val = new HashMap<>();
        val.put("username", username);
        val.put("password", password);
        // Stored as a string, so a null platformId becomes "null".
        val.put("platformId", platformId + "");
        auths.put(uid, val);
    }

    /**
     * Runs the request on the pool and blocks the caller for up to 5 seconds. Returns null on
     * timeout, on interruption or when call throws, so callers must check for null.
     */
    private JSONObject callAPI(RespCallable respCallable) {
        Future<JSONObject> result = cachedThreadPool.submit(respCallable);
        JSONObject res = null;
        try {
            res = result.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // further up the stack can still see it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
            // Interrupts the worker thread; the result is discarded either way.
            result.cancel(true);
        }
        return res;
    }

    /**
     * 账号+密码登录
     * @param account 登录账号
     * @param passwd 登录密码
     */
    public JSONObject login(String account, String passwd) {
        System.out.println("登录：username=" + account);
        HTTPRequest request = new HTTPRequest();
        JSONObject body = new JSONObject();
        body.put("account", account);
        body.put("password", passwd);
        // Null until init has been called.
        body.put("platformId", platformId);
        request.setBody(body);
        request.setMethod("post");
        // RespCallable matches this exact path, sends an MD5 signature in place of the plain
        // password and stores the openId and openKey it gets back.
        request.setUrl("/v1/auth");

        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 无需鉴权调用接口
     * @param url    请求的路径
     * @param method 请求类型
     * @param body   请求参数
     */
    public JSONObject invokeAPINoAuth(String url, String method, JSONObject body) {
        HTTPRequest request = new HTTPRequest();
        request.setBody(body);
        request.setMethod(method);
        request.setUrl(url);

        // No openId is set, so composeHeaders adds no ts, openId or sign headers.
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 需鉴权调用接口
     * @param url    请求的路径
     * @param method 请求类型
     * @param body   格式化后的请求参数
     * @param openid 对应用户的id
     */
    public JSONObject invokeAPIWithAuth(String url, String method, JSONObject body, String openid) {
        HTTPRequest request = new HTTPRequest();
        // A null body is left unset, so composeHeaders signs "" for GET and DELETE and "{}" for
        // other methods.
        if (body != null) {
            request.setBody(body);
        }

        request.setMethod(method);
        request.setUrl(url);
        request.setOpenId(openid);
        // Uses the key stored by authUser; an openId that was never authorised yields null.
        request.setOpenKey(uids.get(openid));

        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 查询设备上报数据
     * @param param 请求参数
     * @param openId 对应用户的id
     */
    public JSONObject getDataPoints(JSONObject param, String openId) {
        System.out.println("查询设备上报数据，param：" + param);
        HTTPRequest request = new HTTPRequest();
        request.setBody(param);
        request.setMethod("post");
        request.setUrl("/v1/data/datapoints");
        request.setOpenId(openId);
        request.setOpenKey(uids.get(openId));

        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 通过时间型获取设备上报的历史数据
     * @param gid    网关id
     * @param did    设备id
     * @param aid    数据点id
     * @param type   数据统计类型
     * @param period 查询类型
     * @param date   日期字段
     */
    public JSONObject getDatasByPeriod(String gid, String did, Integer aid, String type, String period, String date, String openId) {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("get");
        // Each part is joined as it is, e.g. gid "g", did "d", aid 7, type "t", period "p", date
        // "x" gives /v1/data/stats/g/d/7/t/p/x.
        String url = "/v1/data/stats/" + gid + "/" + did + "/" + aid + "/" + type + "/" + period + "/" + date;
        request.setUrl(url);
        request.setOpenId(openId);
        request.setOpenKey(uids.get(openId));

        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 分页查询设备登录记录
     * @param did    设备ID
     * @param param  请求参数
     * @param openId 用户ID
     */
    public JSONObject getDeviceLoginsByPage(String did, JSONObject param, String openId) {
        HTTPRequest request = new HTTPRequest();
        request.setBody(param);
        request.setMethod("post");
        // The device id goes in the path, while the paging parameters go in the signed body.
        request.setUrl("/v1/data/device/logins/" + did);
        request.setOpenId(openId);
        request.setOpenKey(uids.get(openId));

        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 分页查询用户操作记录
     *
     * @param param  请求的参数
     * @param openId 用户ID
     */
    public JSONObject getUserOptsByPage(JSONObject param, String openId) {
        HTTPRequest request = new HTTPRequest();
        request.setBody(param);
        request.setMethod("post");
        request.setUrl("/v1/data/user/opts");
        request.setOpenId(openId);
        request.setOpenKey(uids.get(openId));

        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 分页查询用户登录记录
     * @param param  请求参数
     * @param openId 用户Id
     */
    public JSONObject getUserLoginsByPage(JSONObject param, String openId) {
        HTTPRequest request = new HTTPRequest();
        request.setBody(param);
        request.setMethod("post");
        request.setUrl("/v1/data/user/logins");
        request.setOpenId(openId);
        request.setOpenKey(uids.get(openId));

        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }
}
