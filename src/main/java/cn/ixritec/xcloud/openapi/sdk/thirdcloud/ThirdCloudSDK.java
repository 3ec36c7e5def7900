/*
 * Client for the third-party cloud device API, exposed as one eagerly created instance. login
 * exchanges a user id and access token for an openId, openKey and expiry, which are cached per
 * user. bind, unbind, opt, query and getDevices need that cached entry and go through
 * invokeAPIWithAuth. post, userValidate and reset are signed with the application key only,
 * through invokeAPINoAuth. Both paths build an HTTPRequest wrapped in a RespCallable, which
 * callAPI runs on a thread pool with a five-second wait and turns into null on failure.
 */
package cn.ixritec.xcloud.openapi.sdk.thirdcloud;

import com.alibaba.fastjson.JSONArray;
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

public class ThirdCloudSDK {
    /**
     * Threads are created on demand and idle ones are reused, and each API call occupies one of
     * them while its request runs.
     */
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    /**
     * Maps a userId to the openId, openKey and expiredAt strings stored by login. It is a
     * concurrent map, so logins and lookups on different threads can overlap without external
     * locking.
     */
    private Map<String, Map<String, String>> auths = new ConcurrentHashMap<String, Map<String,String>>();

    private static ThirdCloudSDK INSTANCE =  new ThirdCloudSDK();

    public static ThirdCloudSDK getInstance() {
        return INSTANCE;
    }
    private ThirdCloudSDK() {}

    /**
     * Returns true only when both arguments are non-empty and the auth reply has code 0. A new
     * login for the same userId replaces the cached entry, and a failed login leaves any earlier
     * entry in place.
     */
    public boolean login(String userId, String accessToken) {
        System.out.println("登录：userId=" + userId);
        if (!StringUtils.isEmpty(userId)
                && !StringUtils.isEmpty(accessToken)) {
            JSONObject body = new JSONObject();
            body.put("userId", userId);
            body.put("accessToken", accessToken);

            JSONObject authResp = invokeAPINoAuth(ConfigUtils.AUTH_URI, "POST", body);
            if (authResp != null) {
                System.out.println("鉴权返回：code=" + authResp.getString("code"));
                if (authResp.containsKey("code") && authResp.getInteger("code") == 0) {
                    Map<String, String> authMap = new HashMap<String, String>();
                    authMap.put("openId", authResp.getString("openId"));
                    authMap.put("openKey", authResp.getString("openKey"));
                    authMap.put("expiredAt", authResp.getString("expiredAt"));
                    auths.put(userId, authMap);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Needs a prior successful login for userId. Without a cached, unexpired entry the request is
     * never sent and false is returned.
     */
    public boolean bind(String userId, String deviceId, String gid) {
        System.out.println("绑定设备，userId：" + userId + ",deviceId：" + deviceId + "，gid：" + gid);
        if (!StringUtils.isEmpty(userId)
                && !StringUtils.isEmpty(deviceId)
                && !StringUtils.isEmpty(gid)) {
            JSONObject bind = new JSONObject();
            bind.put("deviceId", deviceId);
            bind.put("gid", gid);
            JSONObject bindResp = invokeAPIWithAuth(ConfigUtils.BIND_URI, "POST", bind, userId);
            if (bindResp != null) {
                System.out.println("绑定返回" + bindResp.toJSONString());
                if (bindResp.containsKey("code") && bindResp.getIntValue("code") == 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Same contract as bind, posted to the unbind path.
     */
    public boolean unbind(String userId, String deviceId, String gid) {
        System.out.println("绑定设备，userId：" + userId + ",deviceId：" + deviceId + "，gid：" + gid);
        if (!StringUtils.isEmpty(userId)
                && !StringUtils.isEmpty(deviceId)
                && !StringUtils.isEmpty(gid)) {
            JSONObject unbind = new JSONObject();
            unbind.put("deviceId", deviceId);
            unbind.put("gid", gid);
            JSONObject unbindResp = invokeAPIWithAuth(ConfigUtils.UNBIND_URI, "POST", unbind, userId);
            if (unbindResp != null) {
                System.out.println("解绑返回" + unbindResp.toJSONString());
                if (unbindResp.containsKey("code") && unbindResp.getIntValue("code") == 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * command is nested whole under the command key of the request body. A null command returns
     * false without any call.
     */
    public boolean opt(String userId, String deviceId, String gid, JSONObject command) {
        System.out.println("操控设备，userId：" + userId + ",deviceId：" + deviceId + "，gid：" + gid + "，command：" + command);
        if (!StringUtils.isEmpty(userId)
                && !StringUtils.isEmpty(deviceId)
                && !StringUtils.isEmpty(gid)
                && command != null) {

            JSONObject opt = new JSONObject();
            opt.put("deviceId", deviceId);
            opt.put("gid", gid);
            opt.put("command", command);
            JSONObject optResp = invokeAPIWithAuth(ConfigUtils.OPT_URI, "POST", opt, userId);
            if (optResp != null) {
                System.out.println("操控返回：" + optResp.toJSONString());
                if (optResp.containsKey("code") && optResp.getInteger("code") == 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns only the data object of a code-0 reply. Empty arguments, a missing login, a
     * transport failure and a non-zero code all give null, so callers cannot tell them apart.
     */
    public JSONObject query(String userId, String deviceId, String gid) {
        System.out.println("查询设备，userId：" + userId + ",deviceId：" + deviceId + "，gid：" + gid);
        if (!StringUtils.isEmpty(userId)
                && !StringUtils.isEmpty(deviceId)
                && !StringUtils.isEmpty(gid)) {

            JSONObject query = new JSONObject();
            query.put("deviceId", deviceId);
            query.put("gid", gid);
            JSONObject queryResp = invokeAPIWithAuth(ConfigUtils.QUERY_URI, "POST", query, userId);
            if (queryResp != null) {
                System.out.println("查询返回：" + queryResp.toJSONString());
                if (queryResp.containsKey("code") && queryResp.getInteger("code") == 0) {
                    return queryResp.getJSONObject("data");
                }
            }
            return null;
        }
        return null;
    }

    public JSONArray getDevices(String userId) {
        System.out.println("查询设备列表，userId：" + userId);
        if (StringUtils.isEmpty(userId)) {
            return null;
        }

        // A GET with no body, so the signature covers an empty body string.
        JSONObject devices = invokeAPIWithAuth(ConfigUtils.DEVICES_URI, "GET", null, userId);
        if (devices != null) {
            System.out.println("查询设备列表返回：" + devices.toJSONString());

            if (devices.containsKey("code") && devices.getInteger("code") == 0) {
                return devices.getJSONArray("data");
            }
        }
        return null;
    }

    /**
     * Reports device status with the application key only, so no login is needed. At least one of
     * online and command must be non-null, and the time field is stamped on the client side from
     * StringUtils.getDateStr.
     */
    public boolean post(String deviceId, String gid, Integer online, JSONObject command) {

        if (StringUtils.isEmpty(deviceId)
                || StringUtils.isEmpty(gid)) {
            return false;
        }
        if (online == null && command == null) {
            return false;
        }

        JSONObject post = new JSONObject();
        post.put("deviceId", deviceId);
        post.put("gid", gid);
        post.put("online", online);
        post.put("time", StringUtils.getDateStr());
        // Here command is sent under status, not under command as in opt.
        post.put("status", command);

        JSONObject postResp = invokeAPINoAuth(ConfigUtils.POST_URI, "POST", post);
        if (postResp != null) {
            System.out.println("数据上报返回" + postResp.toJSONString());
            if (postResp.containsKey("code") && postResp.getInteger("code") == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts the user id and access token to the validate path without a login and returns true on
     * code 0. Unlike login, it caches nothing.
     */
    public boolean userValidate(String userId, String accessToken) {
        if (StringUtils.isEmpty(userId)
                || StringUtils.isEmpty(accessToken)) {
            return false;
        }
        JSONObject validate = new JSONObject();
        validate.put("userId", userId);
        validate.put("accessToken", accessToken);

        JSONObject validateResp = invokeAPINoAuth(ConfigUtils.VALIDATE_URI, "POST", validate);
        if (validateResp != null) {
            System.out.println("用户回调返回：" + validateResp.toJSONString());
            if (validateResp.containsKey("code") && validateResp.getInteger("code") == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Signed with the application key only, and returns true only when the reply has code 0.
     */
    public boolean reset(String deviceId, String gid) {
        if (StringUtils.isEmpty(deviceId)
                || StringUtils.isEmpty(gid)) {
            return false;
        }
        JSONObject reset = new JSONObject();
        reset.put("deviceId", deviceId);
        reset.put("gid", gid);

        JSONObject resetResp = invokeAPINoAuth(ConfigUtils.RESET_URI, "POST", reset);
        if (resetResp != null) {
            System.out.println("清空历史数据返回：" + resetResp.toJSONString());
            if (resetResp.containsKey("code") && resetResp.getInteger("code") == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a request that carries only the application id and key. RespCallable chooses the
     * signing scheme from the path, not from which of these two methods built the request.
     */
    private JSONObject invokeAPINoAuth(String url, final String method, final JSONObject body) {
        HTTPRequest request = new HTTPRequest();
        request.setBody(body);
        request.setMethod(method);
        request.setUrl(url);
        request.setApplicationId(ConfigUtils.APPLICATION_ID);
        request.setApplicationKey(ConfigUtils.APPLICATION_KEY);

        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    private JSONObject invokeAPIWithAuth(String url, final String method, final JSONObject body, String userId) {
        Map<String, String> authInfo = auths.get(userId);

        // expiredAt is parsed as epoch milliseconds and compared with the current time. For
        // example, an entry with expiredAt 1000 is rejected once currentTimeMillis reaches 1001.
        if (authInfo == null || Long.parseLong(authInfo.get("expiredAt")) < System.currentTimeMillis()) {
            System.out.println("鉴权信息不存在或已过期");
            return null;
        }

        String openId = authInfo.get("openId");
        String openKey = authInfo.get("openKey");

        HTTPRequest request = new HTTPRequest();
        if (body != null) {
            request.setBody(body);
        }
        request.setMethod(method);
        request.setUrl(url);
        request.setApplicationId(ConfigUtils.APPLICATION_ID);
        request.setApplicationKey(ConfigUtils.APPLICATION_KEY);
        request.setOpenId(openId);
        request.setOpenKey(openKey);

        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * Waits at most five seconds for the reply. A timeout cancels the task with interruption, and
     * an interrupt restores the thread's interrupted flag. An exception thrown inside RespCallable
     * surfaces as ExecutionException. All three cases print a stack trace and return null.
     */
    private JSONObject callAPI(RespCallable respCallable) {
        Future<JSONObject> result = cachedThreadPool.submit(respCallable);
        try {
            return result.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
            result.cancel(true);
        }
        return null;
    }
}
