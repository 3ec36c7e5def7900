/*
 * Signs one HTTPRequest and sends it to API_ADDR plus the request path, for
 * BusinessOpenAPISDK.callAPI to run on a pool thread. Signing uses SHA1 when an application key is
 * set and MD5 of id and timestamp otherwise, and the HTTP verb chooses the URLConnection call.
 */
package cn.ixritec.xcloud.openapi.sdk.business;

import cn.ixritec.xcloud.openapi.sdk.encode.MD5;
import cn.ixritec.xcloud.openapi.sdk.encode.SHA1Coder;
import cn.ixritec.xcloud.openapi.sdk.encode.URLConnection;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 签名并发送HTTP请求的任务
 */
public class RespCallable implements Callable<JSONObject> {
    private HTTPRequest httpRequest;

    public RespCallable(HTTPRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    @Override
    public JSONObject call() throws Exception {
        // Returned as-is when the method matches none of the four verbs below.
        JSONObject resp = new JSONObject();
        //请求头
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("applicationId", this.httpRequest.getApplicationId());
        String bodystr = "";
        String sign;
        // A non-empty key selects SHA1 signing over method, path, body, timestamp and key.
        if (this.httpRequest.getApplicationKey() != null && !"".equals(this.httpRequest.getApplicationKey())) {//调用方式1
            JSONObject body = this.httpRequest.getBody();
            if (body != null) {
                bodystr = JSONObject.toJSONString(body);
            } else {
                // POST or PUT without a body sends and signs "{}"; other methods use "".
                if (this.httpRequest.getMethod().equalsIgnoreCase("PUT") || this.httpRequest.getMethod().equalsIgnoreCase("POST")) {
                    bodystr = "{}";
                }
            }
            String ts = System.currentTimeMillis() + "";
            headers.put("ts", ts);
            String uri = this.httpRequest.getUrl();
            // Everything after the last "?" is cut off, so query parameters are not signed.
            if (uri.contains("?")) {
                uri = uri.substring(0, uri.lastIndexOf("?"));
            }
            // For example, a GET of "/v1/data/users/summary" signs "GET/v1/data/users/summary"
            // followed by the timestamp and key.
            String source = this.httpRequest.getMethod().toUpperCase() + uri + bodystr + ts + this.httpRequest.getApplicationKey();
            sign = SHA1Coder.SHA1(source);
            headers.put("sign", sign);
        } else {//调用方式2

            JSONObject body = this.httpRequest.getBody();
            if (body != null) {
                bodystr = JSONObject.toJSONString(body);
            } else {
                if (this.httpRequest.getMethod().equalsIgnoreCase("PUT") || this.httpRequest.getMethod().equalsIgnoreCase("POST")) {
                    bodystr = "{}";
                }
            }
            String ts = System.currentTimeMillis() + "";
            headers.put("ts", ts);
            // Only the id and timestamp are signed here; the body string is still built and sent.
            sign = MD5.GetMD5Code(this.httpRequest.getApplicationId() + ts);
            headers.put("sign", sign);
        }
        Map<String, String> oldHeaders = this.httpRequest.getHeaders();
        if (oldHeaders != null) {
            // Headers set on the request are applied after the generated ones, so they replace
            // applicationId, ts or sign on a name clash.
            headers.putAll(oldHeaders);
        }
        // Set after the merge, so request headers cannot replace these two.
        headers.put("Content-type", "application/json");
        headers.put("Accept", "application/json");
        if (this.httpRequest.getMethod().equalsIgnoreCase("POST")) {
            resp = URLConnection.doPost(BusinessOpenAPISDK.API_ADDR + this.httpRequest.getUrl(), headers, bodystr);
        }
        if (this.httpRequest.getMethod().equalsIgnoreCase("GET")) {
            resp = URLConnection.doGet(BusinessOpenAPISDK.API_ADDR + this.httpRequest.getUrl(), headers);
        }
        if (this.httpRequest.getMethod().equalsIgnoreCase("PUT")) {
            resp = URLConnection.doPut(BusinessOpenAPISDK.API_ADDR + this.httpRequest.getUrl(), headers, bodystr);
        }
        if (this.httpRequest.getMethod().equalsIgnoreCase("DELETE")) {
            resp = URLConnection.doDelete(BusinessOpenAPISDK.API_ADDR + this.httpRequest.getUrl(), headers);
        }
        return resp;
    }

}
