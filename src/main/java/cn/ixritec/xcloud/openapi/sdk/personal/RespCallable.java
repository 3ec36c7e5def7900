/*
 * Performs one HTTPRequest against PersonalOpenAPISDK.API_ADDR and returns the JSON reply. call
 * first builds the headers, signing the method, path, body, timestamp and openKey when an openId
 * is set. It then dispatches on path and method: the login path is rebuilt with an MD5 sign in
 * place of the password. For POST, GET, PUT and DELETE, a reply code of 20003 triggers reLogin
 * from stored credentials, fresh headers and one retry. Successful logins write the openId/openKey
 * and credentials back into the SDK singleton, so the two classes share that state.
 */
package cn.ixritec.xcloud.openapi.sdk.personal;

import cn.ixritec.xcloud.openapi.sdk.encode.MD5;
import cn.ixritec.xcloud.openapi.sdk.encode.SHA1Coder;
import cn.ixritec.xcloud.openapi.sdk.encode.URLConnection;

import com.alibaba.fastjson.JSONObject;

import java.security.DigestException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class RespCallable implements Callable<JSONObject> {

    /**
     * reLogin changes its openId and openKey, so the retry is signed with the new credentials.
     */
    private HTTPRequest httpRequest;

    public RespCallable(HTTPRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    @Override
    public JSONObject call() throws Exception {
        JSONObject resp = new JSONObject();
        Map<String, String> headers = composeHeaders();

        //序列化请求体
        String bodystr = "";
        if (httpRequest.getBody() != null) {
            // Uses the same serialisation as composeHeaders, so the body that is sent matches the
            // body that was signed.
            bodystr = JSONObject.toJSONString(httpRequest.getBody());
        }

        //用户登录
        if ("/v1/auth".equals(httpRequest.getUrl())) {
            String username = httpRequest.getBody().getString("account");
            String password = httpRequest.getBody().getString("password");
            Integer platformId = httpRequest.getBody().getInteger("platformId");
            String ts = System.currentTimeMillis() + "";
            JSONObject body = new JSONObject();
            // The server gets MD5(password + ts) together with ts, never the password; e.g.
            // password "p" and ts "1700" sign the MD5 of "p1700".
            body.put("sign", MD5.GetMD5Code(password + ts));
            body.put("ts", ts);
            body.put("account", username);
            body.put("platformId", platformId);
            resp = URLConnection
                    .doPost(PersonalOpenAPISDK.API_ADDR + httpRequest.getUrl(), headers, body.toJSONString());
            // Code 0 means success; the new key is then registered and the credentials are saved
            // for a later reLogin.
            if (resp.containsKey("code") && resp.getInteger("code") == 0) {
                String openId = resp.getString("openId");
                String openKey = resp.getString("openKey");
                PersonalOpenAPISDK.getInstance().authUser(openId, openKey);
                PersonalOpenAPISDK.getInstance().addAuthInfo(openId, username, password, platformId);
            }
        } else if (httpRequest.getMethod().equalsIgnoreCase("POST")) {
            resp = URLConnection.doPost(PersonalOpenAPISDK.API_ADDR + httpRequest.getUrl(), headers, bodystr);
            //注册成功和用户登录后处理
            if ((httpRequest.getUrl().contains("/user/regist") || httpRequest.getUrl().contains("/v1/auth")) && resp
                    .containsKey("code") && resp.getInteger("code") == 0) {
                String openId = resp.getString("openId");
                String openKey = resp.getString("openKey");
                PersonalOpenAPISDK.getInstance().authUser(openId, openKey);
            }
            // 20003 is treated as an authentication failure. After a successful reLogin the
            // headers are rebuilt with the new openId/openKey and the request is retried once; if
            // reLogin fails, the 20003 reply is returned.
            if (resp.containsKey("code") && resp.getInteger("code") == 20003) {
                System.out.println("鉴权失败，重新鉴权");
                if (reLogin()) {
                    headers = composeHeaders();
                    resp = URLConnection.doPost(PersonalOpenAPISDK.API_ADDR + httpRequest.getUrl(), headers, bodystr);
                }
            }
        } else if (httpRequest.getMethod().equalsIgnoreCase("GET")) {
            // GET sends no body, though composeHeaders signs a serialised body if the request has
            // one.
            resp = URLConnection.doGet(PersonalOpenAPISDK.API_ADDR + httpRequest.getUrl(), headers);
            if (resp.containsKey("code") && resp.getInteger("code") == 20003) {
                System.out.println("鉴权失败，重新鉴权");
                if (reLogin()) {
                    headers = composeHeaders();
                    resp = URLConnection.doGet(PersonalOpenAPISDK.API_ADDR + httpRequest.getUrl(), headers);
                }
            }
        } else if (httpRequest.getMethod().equalsIgnoreCase("PUT")) {
            resp = URLConnection.doPut(PersonalOpenAPISDK.API_ADDR + httpRequest.getUrl(), headers, bodystr);
            if (resp.containsKey("code") && resp.getInteger("code") == 20003) {
                System.out.println("鉴权失败，重新鉴权");
                if (reLogin()) {
                    headers = composeHeaders();
                    resp = URLConnection.doPut(PersonalOpenAPISDK.API_ADDR + httpRequest.getUrl(), headers, bodystr);
                }
            }
        } else if (httpRequest.getMethod().equalsIgnoreCase("DELETE")) {
            resp = URLConnection.doDelete(PersonalOpenAPISDK.API_ADDR + httpRequest.getUrl(), headers);
            if (resp.containsKey("code") && resp.getInteger("code") == 20003) {
                System.out.println("鉴权失败，重新鉴权");
                if (reLogin()) {
                    headers = composeHeaders();
                    resp = URLConnection.doDelete(PersonalOpenAPISDK.API_ADDR + httpRequest.getUrl(), headers);
                }
            }
        }
        // An unrecognised method returns the empty JSONObject created at the start.
        return resp;
    }

    /**
     * Looks up the credentials saved for the current openId and logs in again through the SDK, a
     * nested call bounded by its five-second wait. On code 0 it moves this request to the new
     * openId/openKey. Returns false when no credentials are stored or when the login fails or
     * times out.
     */
    private boolean reLogin() {
        if (PersonalOpenAPISDK.getInstance().getAuths().containsKey(httpRequest.getOpenId())) {
            Map<String, String> val = PersonalOpenAPISDK.getInstance().getAuths().get(httpRequest.getOpenId());
            JSONObject res = PersonalOpenAPISDK.getInstance()
                    .login(val.get("username"), val.get("password"));
            if (res != null && res.containsKey("code") && res.getInteger("code") == 0) {
                String openId = res.getString("openId");
                String openKey = res.getString("openKey");
                httpRequest.setOpenId(openId);
                httpRequest.setOpenKey(openKey);
                PersonalOpenAPISDK.getInstance().authUser(openId, openKey);
                return true;
            } else {
                System.out.println("重新鉴权失败");
            }
        }
        return false;
    }

    /**
     * Always sets Content-type and Accept; adds ts, openId and sign only when the request has a
     * non-empty openId.
     */
    private Map<String, String> composeHeaders() {
        Map<String, String> headers = new HashMap<>();
        String ts = System.currentTimeMillis() + "";
        String bodystr = "";
        if (httpRequest.getOpenId() != null && !"".equals(httpRequest.getOpenId())) {
            headers.put("ts", ts);
            JSONObject body = httpRequest.getBody();
            if (body != null) {
                bodystr = JSONObject.toJSONString(body);
            } else {
                // With no body, GET and DELETE sign an empty string and every other method signs
                // "{}".
                if (httpRequest.getMethod().equalsIgnoreCase("GET") || httpRequest.getMethod()
                        .equalsIgnoreCase("DELETE")) {
                    bodystr = "";
                } else {
                    bodystr = "{}";
                }
            }

            headers.put("openId", httpRequest.getOpenId());
            String sign = null;
            try {
                String uri = httpRequest.getUrl();
                if (uri.contains("?")) {
                    // The query string is left out of the signed path, e.g. "/v1/x?page=2" is
                    // signed as "/v1/x".
                    uri = uri.substring(0, uri.lastIndexOf("?"));
                }
                System.out.println("加密原始串：" + httpRequest.getMethod().toUpperCase() + uri + bodystr + ts);
                sign = SHA1Coder
                        .SHA1(httpRequest.getMethod().toUpperCase() + uri + bodystr + ts + httpRequest.getOpenKey());
            } catch (DigestException e) {
                // On failure sign stays null and is put into the headers as null.
                e.printStackTrace();
            }
            headers.put("sign", sign);
        }

        Map<String, String> oldHeaders = httpRequest.getHeaders();
        if (oldHeaders != null) {
            // Preset headers are applied after the signed ones, so they override ts, openId or
            // sign of the same name; Content-type and Accept below override them in turn.
            headers.putAll(oldHeaders);
        }
        headers.put("Content-type", "application/json");
        headers.put("Accept", "application/json");
        return headers;
    }

}
