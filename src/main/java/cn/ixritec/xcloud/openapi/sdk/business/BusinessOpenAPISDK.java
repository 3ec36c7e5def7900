/*
 * Exposes one shared client for a set of HTTP business endpoints, returning each server reply as a
 * JSONObject. Every public call builds an HTTPRequest with a fixed or caller-given path, method
 * and body, copies in the credentials set by init, and passes it to callAPI inside a RespCallable.
 * callAPI runs the task on a cached thread pool and waits at most five seconds, turning any
 * failure or timeout into null. For GET endpoints with optional filters, getUri appends only the
 * non-null values as a URL-encoded query string. RespCallable reads the static API_ADDR when it
 * runs, so setApiAddr affects every request started after the change.
 */
package cn.ixritec.xcloud.openapi.sdk.business;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 对外接口，为企业用户提供一种便捷的数据交换方式的接口集合
 */
public class BusinessOpenAPISDK {
    /**
     * Prefix for every request path; RespCallable reads it at the moment a task runs, not when the
     * request is built.
     */
    public static String API_ADDR = "https://bapi.vendor.example";

    /**
     * Each request runs on a pool thread so the caller can bound its wait; the cached pool starts
     * threads on demand and reuses idle ones.
     */
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    /**
     * Both credentials stay null until init is called, and each request copies them when it is
     * built.
     */
    private String applicationId;
    private String applicationKey;

    /**
     * Created eagerly, so every caller of getInstance shares one pool and one set of credentials.
     */
    private static BusinessOpenAPISDK INSTANCE = new BusinessOpenAPISDK();

    private BusinessOpenAPISDK() {
    }

    public static BusinessOpenAPISDK getInstance() {
        return INSTANCE;
    }

    /**
     * The field is static, so the new address applies process-wide, including to tasks already
     * queued but not yet run.
     */
    public static void setApiAddr(String apiAddress) {
        API_ADDR = apiAddress;
    }

    /**
     * Must run before any API method; with a null or empty appkey, RespCallable signs with MD5 of
     * appid and timestamp instead of SHA1.
     */
    public void init(String appid, String appkey) {
        this.applicationId = appid;
        this.applicationKey = appkey;
    }

    /**
     * 调用API，最多等待5秒
     *
     * @param respCallable 请求任务
     * @return 服务器返回信息，失败或超时返回null
     */
    private JSONObject callAPI(RespCallable respCallable) {
        // submit returns at once; the HTTP work happens on a pool thread while this thread blocks
        // in get.
        Future<JSONObject> result = this.cachedThreadPool.submit(respCallable);
        try {
            // Waits at most five seconds for the reply.
            return result.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag cleared by get, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // Wraps whatever RespCallable.call threw, such as a connection or signing exception;
            // it is only printed here.
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
            // cancel(true) asks for the worker thread to be interrupted so the abandoned task does
            // not keep running unchecked.
            result.cancel(true);
        }
        // Interruption, task failure and timeout all end here, so callers must check for null and
        // cannot tell the three apart.
        return null;
    }

    /**
     * Generic call: url is a path appended to API_ADDR and may carry a query string; method is
     * matched case-insensitively against GET, POST, PUT and DELETE, and any other value returns an
     * empty JSONObject rather than null.
     */
    public JSONObject invokeAPI(String url, String method, JSONObject body) {
        HTTPRequest request = new HTTPRequest();
        request.setBody(body);
        request.setMethod(method);
        request.setUrl(url);
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 获取错误码信息
     */
    public JSONObject getErrorcodes(Integer errorCode) {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("get");
        // A null errorCode is concatenated as the text null, giving "/v1/errorcodes/null".
        request.setUrl("/v1/errorcodes/" + errorCode);
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 获取省份信息
     */
    public JSONObject getProvinces(Integer provinceId) {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("get");
        // Same concatenation as getErrorcodes, so a null provinceId also becomes the text null in
        // the path.
        request.setUrl("/v1/provinces/" + provinceId);
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 获取某个产品或者某个设备组下的设备信息
     */
    public JSONObject getDevices(JSONObject param) {
        HTTPRequest request = new HTTPRequest();
        // A null param is sent as the body "{}", because RespCallable substitutes it for POST and
        // PUT.
        request.setBody(param);
        request.setMethod("post");
        request.setUrl("/v1/device/devices");
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 查询设备上报数据
     */
    public JSONObject getDataPoints(JSONObject param) {
        // Writes the query to standard output on every call.
        System.out.println("查询设备上报数据，param：" + param);
        HTTPRequest request = new HTTPRequest();
        request.setBody(param);
        request.setMethod("post");
        request.setUrl("/v1/data/datapoints");
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 获取某段时间内的设备属性信息
     */
    public JSONObject getDatasByPeriod(String gid, String did, Integer aid, String type, String period, String date) {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("get");
        // Segments are joined without URL encoding, unlike values passed through getUri; for
        // example gid g1, did d1, aid 3 give "/v1/data/stats/g1/d1/3/" followed by type, period
        // and date.
        String url = "/v1/data/stats/" + gid + "/" + did + "/" + aid + "/" + type + "/" + period + "/" + date;
        request.setUrl(url);
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 设备登录日志
     */
    public JSONObject getDeviceLoginsByPage(JSONObject param) {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("post");
        request.setUrl("/v1/data/device/logins");
        request.setBody(param);
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 获取设备当日汇总信息
     */
    public JSONObject getDevicesSummaryToday() {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("get");
        request.setUrl("/v1/data/devices/summary");
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 获取设备数量汇总，参数为空则不作为查询条件
     */
    public JSONObject getDevicesSummaryDay(String startTime, String endTime, String productId, String gid) {
        // Only non-null filters go into the map, so a null argument leaves that condition out; all
        // four null produce a URL with no query string.
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (startTime != null) {
            params.put("startTime", startTime);
        }
        if (endTime != null) {
            params.put("endTime", endTime);
        }
        if (productId != null) {
            params.put("productId", productId);
        }
        if (gid != null) {
            params.put("gid", gid);
        }
        HTTPRequest request = new HTTPRequest();
        request.setMethod("get");
        // The query string is added here, but RespCallable strips it before signing, so only the
        // bare path is signed.
        request.setUrl(getUri("/v1/data/devices/summary/day", params));
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 设备累计趋势
     */
    public JSONObject getIncreaseDevices(JSONObject qo) {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("post");
        request.setUrl("/v1/data/devices/increase");
        request.setBody(qo);
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 活跃设备统计
     */
    public JSONObject getActiveDevices(JSONObject qo) {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("post");
        request.setUrl("/v1/data/devices/active");
        request.setBody(qo);
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 设备地域分布
     */
    public JSONObject getDeviceArea(Integer provinceId, String productId, String gid) {
        // provinceId goes in as an Integer; getUri turns it into decimal text with String.valueOf.
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (provinceId != null) {
            params.put("provinceId", provinceId);
        }
        if (productId != null) {
            params.put("productId", productId);
        }
        if (gid != null) {
            params.put("gid", gid);
        }
        HTTPRequest request = new HTTPRequest();
        request.setMethod("get");
        request.setUrl(getUri("/v1/data/device/area", params));
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 获取属性上报次数的汇总信息
     */
    public JSONObject getAttrOpts(String startTime, String endTime, String productId, String gid) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (startTime != null) {
            params.put("startTime", startTime);
        }
        if (endTime != null) {
            params.put("endTime", endTime);
        }
        if (productId != null) {
            params.put("productId", productId);
        }
        if (gid != null) {
            params.put("gid", gid);
        }
        HTTPRequest request = new HTTPRequest();
        request.setMethod("get");
        request.setUrl(getUri("/v1/data/attr/opts", params));
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 用户操作日志
     */
    public JSONObject getUserOptsByPage(JSONObject qo) {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("post");
        request.setUrl("/v1/data/user/opts");
        request.setBody(qo);
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 用户登录日志
     */
    public JSONObject getUserLoginsByPage(JSONObject qo) {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("post");
        request.setUrl("/v1/data/user/logins");
        request.setBody(qo);
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 用户当日注册汇总和总量
     */
    public JSONObject getUsersSummaryToday() {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("get");
        request.setUrl("/v1/data/users/summary");
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 用户历史注册人数统计，startTime/endTime为空则不作为查询条件
     */
    public JSONObject getUsersSummaryDay(String startTime, String endTime) {
        HTTPRequest request = new HTTPRequest();
        // The request object is created before the parameters are collected; the order makes no
        // difference because the URL is set only afterwards.
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (startTime != null) {
            params.put("startTime", startTime);
        }
        if (endTime != null) {
            params.put("endTime", endTime);
        }
        request.setMethod("get");
        request.setUrl(this.getUri("/v1/data/users/summary/day", params));
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 用户累计趋势
     */
    public JSONObject getUsersIncrease(JSONObject qo) {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("post");
        request.setUrl("/v1/data/users/increase");
        request.setBody(qo);
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 用户地域分布
     */
    public JSONObject getUserArea(Integer online, Integer provinceId) {
        HTTPRequest request = new HTTPRequest();
        HashMap<String, Object> params = new HashMap<String, Object>();
        // For example online 1 and provinceId null produce "/v1/data/user/area?online=1".
        if (online != null) {
            params.put("online", online);
        }
        if (provinceId != null) {
            params.put("provinceId", provinceId);
        }
        request.setMethod("get");
        request.setUrl(getUri("/v1/data/user/area", params));
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 故障数据统计接口
     */
    public JSONObject getDeviceFaultStats(JSONObject param) {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("post");
        request.setUrl("/v1/device/faults/stats");
        request.setBody(param);
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 告警数据统计接口
     */
    public JSONObject getDeviceAlarmStats(JSONObject param) {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("post");
        request.setUrl("/v1/device/alarms/stats");
        request.setBody(param);
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 故障日志分页查询接口
     */
    public JSONObject getDeviceFaultsByPage(JSONObject param) {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("post");
        request.setUrl("/v1/device/faults");
        request.setBody(param);
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 告警日志分页查询接口
     */
    public JSONObject getDeviceAlarmsByPage(JSONObject param) {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("post");
        request.setUrl("/v1/device/alarms");
        request.setBody(param);
        request.setApplicationId(this.applicationId);
        request.setApplicationKey(this.applicationKey);
        RespCallable respCallable = new RespCallable(request);
        return callAPI(respCallable);
    }

    /**
     * 拼接URL ?p1=1&p2=2
     */
    private String getUri(String url, HashMap<String, Object> params) {
        // A null or empty map returns url unchanged, with no "?" appended.
        if (params != null && params.size() > 0) {
            Iterator<String> it = params.keySet().iterator();
            StringBuilder sb = null;
            // Pairs come out in HashMap iteration order, not in the order they were put into the
            // map.
            while (it.hasNext()) {
                String key = it.next();
                Object value = params.get(key);
                // The first pair opens the query with "?" and each later pair is joined with "&".
                if (sb == null) {
                    sb = new StringBuilder();
                    sb.append("?");
                } else {
                    sb.append("&");
                }
                // Keys are appended as they are; only values are encoded.
                sb.append(key);
                sb.append("=");
                try {
                    // URLEncoder uses form encoding, so a value "a b" becomes "a+b".
                    sb.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // The Java platform must support UTF-8, so this branch is not expected to run.
                    throw new IllegalStateException(e);
                }
            }
            url += sb.toString();
        }
        return url;
    }

}
