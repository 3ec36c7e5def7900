/*
 * Holds one personal-user request from whoever builds it to the code that signs and sends it: URL,
 * method, JSON body, and the openId and openKey of the logged-in user.
 */
package cn.ixritec.xcloud.openapi.sdk.personal;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 待签名发送的HTTP请求
 */
public class HTTPRequest {
    private String url;
    private String method;
    private JSONObject body;
    private String openId;
    /**
     * Each login of an account issues a new key and the earlier one stops verifying, as
     * PersonalOpenAPISDKTest's replacedOpenKeyBringsAFreshLogin relies on.
     */
    private String openKey;
    private Map<String, String> headers;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public JSONObject getBody() {
        return body;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getOpenKey() {
        return openKey;
    }

    public void setOpenKey(String openKey) {
        this.openKey = openKey;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
