/*
 * Sends one HTTPRequest to ConfigUtils.HOST plus the request path and returns the parsed JSON
 * reply, and ThirdCloudSDK runs it on a worker thread. call builds signed headers through
 * composeHeaders, serializes the body and dispatches on the method name. The sign header is an
 * SHA-1 over the method, path, body and keys. User-scoped endpoints also add a timestamp and the
 * user's openKey to that input.
 */
package cn.ixritec.xcloud.openapi.sdk.thirdcloud;

import cn.ixritec.xcloud.openapi.sdk.encode.SHA1Coder;
import cn.ixritec.xcloud.openapi.sdk.encode.URLConnection;

import com.alibaba.fastjson.JSONObject;

import java.security.DigestException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class RespCallable implements Callable<JSONObject> {

    private HTTPRequest httpRequest;

    public RespCallable(HTTPRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    @Override
    public JSONObject call() throws Exception {
        JSONObject resp = new JSONObject();
        Map<String, String> headers = composeHeaders();
        String bodystr = "";
        if (httpRequest.getBody() != null) {
            bodystr = JSONObject.toJSONString(httpRequest.getBody());
        }
        // Method matching ignores case, but the signature uses the method string as given, so
        // "post" and "POST" sign differently. Any other method leaves resp as the empty object
        // created above, which callers read as a failure because it has no code.
        if (httpRequest.getMethod().equalsIgnoreCase("POST")) {
            resp = URLConnection.doPost(ConfigUtils.HOST + httpRequest.getUrl(), headers, bodystr);
        } else if (httpRequest.getMethod().equalsIgnoreCase("GET")) {
            resp = URLConnection.doGet(ConfigUtils.HOST + httpRequest.getUrl(), headers);
        } else if (httpRequest.getMethod().equalsIgnoreCase("PUT")) {
            resp = URLConnection.doPut(ConfigUtils.HOST + httpRequest.getUrl(), headers, bodystr);
        } else if (httpRequest.getMethod().equalsIgnoreCase("DELETE")) {
            resp = URLConnection.doDelete(ConfigUtils.HOST + httpRequest.getUrl(), headers);
        }
        return resp;
    }

    private Map<String, String> composeHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("applicationId", httpRequest.getApplicationId());
        long ts = System.currentTimeMillis();
        String bodyStr = "";
        if (httpRequest.getBody() != null) {
            bodyStr = httpRequest.getBody().toJSONString();
        }
        String sign = "";
        // These endpoints are signed with the application key only; all others also need the user's openId/openKey
        if (ConfigUtils.AUTH_URI.equals(httpRequest.getUrl())
                || ConfigUtils.POST_URI.equals(httpRequest.getUrl())
                || ConfigUtils.VALIDATE_URI.equals(httpRequest.getUrl())
                || ConfigUtils.RESET_URI.equals(httpRequest.getUrl())) {
            sign = getSign(httpRequest.getMethod(), httpRequest.getUrl(), bodyStr
                    , httpRequest.getApplicationKey());
        } else {
            headers.put("openId", httpRequest.getOpenId());
            // ts is sent as a header so the server can rebuild the same signature. For example, a
            // GET on the device list with no body signs "GET/v1/thirdcloud/device/list" + ts +
            // openKey + appKey.
            headers.put("ts", ts + "");
            sign = getAuthSign(httpRequest.getMethod(), httpRequest.getUrl(), bodyStr
                    , httpRequest.getApplicationKey(), httpRequest.getOpenKey(), ts);
        }
        headers.put("sign", sign);

        // Caller headers are merged after the signature, so they can replace applicationId,
        // openId, ts or sign. The two content headers below are set last and therefore always win.
        Map<String, String> oldHeaders = httpRequest.getHeaders();
        if(null != oldHeaders){
            headers.putAll(oldHeaders);
        }
        headers.put("Content-type", "application/json");
        headers.put("Accept", "application/json");

        return headers;
    }

    private static String getSign(String method, String uri, String body, String appkey) {
        try {
            return SHA1Coder.SHA1(method + uri + body + appkey);
        } catch (DigestException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String getAuthSign(String method, String url, String body, String appkey, String openkey, long ts) {
        try {
            return SHA1Coder.SHA1(method + url + body + ts + openkey + appkey);
        } catch (DigestException e) {
            e.printStackTrace();
            return "";
        }
    }
}
