/*
 * Client for the device cloud's HTTP endpoints, held as one lazily created object that getInstance
 * hands out. Most methods build a JSON body with the tenant id, the fixed version "3.0.0" and
 * usually the session token from sdk. They post it through httpClient and parse the reply with
 * responseParser into a ParseResult of retCode, payload and errorMessage. The retcode then goes to
 * the caller's listener and, in most methods, to sdk.handleLoginCode. Some replies also change
 * state kept in sdk: device authorities and the saved device list, the token and login info, the
 * DNS cache, and cached device attributes. getInstance must run before any request, because it
 * binds sdk, httpClient and responseParser.
 */
package com.alnolor.sdk;

import android.content.Context;
import android.util.Log;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.AuthorityEntity;
import com.alnolor.sdk.entity.ChargeOrderInfo;
import com.alnolor.sdk.entity.DeviceAttr;
import com.alnolor.sdk.entity.DeviceInfoEntity;
import com.alnolor.sdk.entity.ZYUserToken;
import com.alnolor.sdk.utils.HttpRequestManager;
import com.alnolor.sdk.utils.NetUtil;
import com.alnolor.sdk.utils.JsonResultParser;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import com.alnolor.sdk.entity.ZYAuthUser;
import com.alnolor.sdk.entity.UserBaseInfoEntity;
import com.alnolor.sdk.entity.CategoryLevelTreeNode;
import com.alnolor.sdk.entity.HttpDNSInfo;
import org.json.JSONArray;

/**
 * Extends CloudApi. The sdk, httpClient and responseParser fields it uses are assigned here but
 * declared in that base type, and every request method reads all three.
 */
public class ZyCloudApi extends CloudApi {

    /**
     * The one shared object. getInstance replaces its sdk and httpClient on every call, so
     * requests go through whichever SDK was passed last, not the first one.
     */
    private static ZyCloudApi instance;

    /**
     * Private, so the only way to get an object is getInstance. The parser is the shared
     * JsonResultParser instance, and the HTTP client is the one HttpRequestManager returns for
     * this SDK.
     */
    private ZyCloudApi(ZYBaseSDK sdkinstance) {
        this.sdk = sdkinstance;
        this.responseParser = JsonResultParser.getInstance();
        this.httpClient = HttpRequestManager.getInstance(sdkinstance);
    }

    /**
     * Creates the object on the first call, then on each call rebinds sdk and httpClient to the
     * argument. The parser's application context and language flag are set only once: while
     * JsonResultParser.appContext is still null and the SDK has a context. For example, a device
     * language of "zh" sets chineseLocale to true and "en" sets it to false. Any exception while
     * reading the configuration is printed and swallowed, and the object is still returned.
     */
    protected static ZyCloudApi getInstance(ZYBaseSDK sdkinstance) {
        if (instance == null) {
            instance = new ZyCloudApi(sdkinstance);
        }
        // Rebinding outside the null check lets a later SDK replace the earlier one. Without it,
        // the first SDK ever passed would serve every call.
        instance.sdk = sdkinstance;
        instance.httpClient = HttpRequestManager.getInstance(sdkinstance);
        // The null check on the static appContext makes locale detection a one-time step. A later
        // call with a different context or locale does not change chineseLocale.
        if (sdkinstance.context != null && JsonResultParser.appContext == null) {
            JsonResultParser parser = instance.responseParser;
            Context context = sdkinstance.context;
            if (context != null) {
                try {
                    // Stored before the language is read. If reading the locale throws, appContext
                    // is already set, so this block does not run again and chineseLocale keeps its
                    // earlier value.
                    JsonResultParser.appContext = context.getApplicationContext();
                    String language = context.getResources().getConfiguration().locale.getLanguage();
                    if (language != null) {
                        // Chinese locales get Chinese response messages
                        parser.chineseLocale = language.indexOf("zh") >= 0 || language.indexOf("cn") >= 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return instance;
    }

    /***********************************private methods ************************************************/

    private void sendFeedback2(String content, String contact, ZYListener callback) {
        // Configures the shared NetUtil instance with the SDK's app id and signing secret before
        // the request. These are fields on a singleton, so they stay set for any later NetUtil
        // caller.
        NetUtil netutil = NetUtil.getInstance();
        String appId = sdk.getAppId();
        String appKey = sdk.getSignSecret();
        netutil.appId = appId;
        netutil.appSecret = appKey;
        // The base URL comes from the SDK's DNS-aware lookup. It replaces NetUtil's baseUrl only
        // when it is non-null and contains a colon; otherwise NetUtil keeps the baseUrl it already
        // had.
        String ltbURL = sdk.getNewFMSNewtonBaseUrlWithDNSDomain();
        if (ltbURL != null && ltbURL.contains(":")) {
            netutil.baseUrl = ltbURL;
        }
        String userId = sdk.getZotUserId();
        // The reply handler gets this object, the caller's callback and the original content and
        // contact. The outcome reaches the caller through that handler, not through this method.
        CodeFeedbackListener blockDataSuccessCallback = new CodeFeedbackListener(this, callback, content, contact);
        // The body is a plain map. userId comes from sdk.getZotUserId, and type is the integer 1.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("content", content);
        params.put("contact", contact);
        params.put("type", 1);
        params.put("image", null);
        params.put("keyhash", null);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("get", "0");
        // Posts asynchronously to NetUtil's baseUrl plus "feedback" with the POST method. The
        // third argument is null, so the headers map built above is not passed.
        netutil.requestAsync(netutil.baseUrl + "feedback", "POST", null, params, blockDataSuccessCallback);
    }

    /**
     * Wrapper around setDeviceAttr that passes the online string with a time argument of 0L.
     * getBindState calls it when a device is reported online.
     */
    private static void setDeviceOnline(String keyhash, String online) {
        setDeviceAttr(keyhash, online, 0L);
    }


    /**
     * 脸书登录
     *
     * @param oauthUserId
     * @param facebookToken
     * @param callback
     */
    private void facebookLogin(final String oauthUserId, final String facebookToken, final ZYListener.getUserToken callback) {
        // Signed login body. The Facebook token, the Facebook user id and the phone keyhash are
        // added, and signJson runs only after every field is in place.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("facebookToken", facebookToken);
            params.put("facebookOauthUserId", oauthUserId);
            params.put("keyhash", sdk.getPhoneKeyhash());
            sdk.signJson(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "facebookOauthAutoLogin";
        // parseToken turns the reply into a ZYUserToken payload when it can. Any other payload
        // becomes a null token, which is passed on together with the retcode and message.
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String s) {
                JsonResultParser.ParseResult result = responseParser.parseToken(s);
                int code = result.retCode;
                ZYUserToken token = null;
                if (result.payload != null && result.payload instanceof ZYUserToken) {
                    token = (ZYUserToken) result.payload;
                }
                // handleLoginCode runs before the callback, so the SDK has already reacted to
                // login-related codes when the caller receives the token.
                sdk.handleLoginCode(code);
                if (callback != null) callback.callBackUserToken(token, code, result.errorMessage);
            }
        });
    }


    /**
     * 删除定时任务
     *
     * @param timedTaskId 定时任务id
     * @param callback    回调
     */
    protected final void deleteTimedTask(String timedTaskId, final ZYListener callback) {
        // Not signed. The current session token from sdk goes in the body, and the task to delete
        // is identified only by timedTaskId.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("timedTaskId", timedTaskId);
            params.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "deleteTimedTask";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String s) {
                // Only the retcode and error message from parseJsonObject are used; the payload is
                // ignored.
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(s);
                int code = result.retCode;
                sdk.handleLoginCode(code);
                if (callback != null) {
                    callback.callBackRetcode(code, result.errorMessage);
                }
            }
        });
    }

    /**
     * 解除设备与用户之间的授权关系
     *
     * @param keyhash    设备唯一标示
     * @param authUserId 被授权用户id
     * @param callback   回调
     */
    protected final void unAuthorizeUser(String keyhash, String authUserId, final ZYListener callback) {
        // Removes authUserId's rights on the device keyhash on the server. No local authority
        // cache is changed, even on success, unlike deleteDevice and resetDevice.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
            params.put("authUserId", authUserId);
            params.put("keyhash", keyhash);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "unAuthorizeUser";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String s) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(s);
                int code = result.retCode;
                sdk.handleLoginCode(code);
                if (callback != null) {
                    callback.callBackRetcode(code, result.errorMessage);
                }
            }
        });
    }

    /**
     * 忘记密码
     *
     * @param account    账号
     * @param password   新密码
     * @param verifyCode 验证码
     * @param callback   回调
     */
    public final void forgetPassword(String account, String password, String verifyCode, final ZYListener callback) {
        // Sends the token held by sdk as well as the account, new password and verification code.
        // On Android, JSONObject.put with a null value removes the key instead of storing null, so
        // null arguments are left out of the body.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
            params.put("account", account);
            params.put("password", password);
            params.put("verifyCode", verifyCode);
            // Signed after all fields are set, like the login requests. The endpoint name is
            // forgetPwdAndSet, not the method name.
            sdk.signJson(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "forgetPwdAndSet";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String s) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(s);
                int code = result.retCode;
                sdk.handleLoginCode(code);
                if (callback != null) {
                    callback.callBackRetcode(code, result.errorMessage);
                }
            }
        });
    }

    /**
     * 设置推送，邮件消息推送，微信推送
     *
     * @param keyhash     设备唯一标示
     * @param pushswitch  推送开关
     * @param emailswitch 邮件推送开关
     * @param wxswitch    微信推送开关
     * @param callback    回调
     */
    protected final void setDevPushSwitch(String keyhash, String pushswitch, String emailswitch, String wxswitch, final ZYListener callback) {
        // The three switch values are sent exactly as the caller passes them, with no local check,
        // under pushSwitch, emailSwitch and wechatSwitch.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("keyhash", keyhash);
            params.put("token", sdk.getZotToken());
            params.put("pushSwitch", pushswitch);
            params.put("emailSwitch", emailswitch);
            params.put("wechatSwitch", wxswitch);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "setDevPushSwitchToB";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String s) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(s);
                int code = result.retCode;
                sdk.handleLoginCode(code);
                if (callback != null) {
                    callback.callBackRetcode(code, result.errorMessage);
                }
            }
        });
    }

    /**
     * 删除设备
     *
     * @param keyhash  设备唯一标示
     * @param callback 回调
     */
    protected final void deleteDevice(final String keyhash, final ZYListener callback) {
        // keyhash is final because the reply handler needs it to update the SDK's local device
        // list.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("keyhash", keyhash);
            params.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "deleteDeviceToB";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String s) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(s);
                int code = result.retCode;

                sdk.handleLoginCode(code);
                // Only a 200 reply removes the device locally. On any other code the SDK's copy
                // stays, so local and server state match whenever the server refuses.
                if (code == 200) {
                    sdk.removeDevice(keyhash);
                }
                if (callback != null) {
                    callback.callBackRetcode(code, result.errorMessage);
                }
            }
        });
    }

    /**
     * 修改密码
     *
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     * @param callback    回调
     */
    public final void modifyPassword(String oldPassword, String newPassword, final ZYListener callback) {
        // The current password goes under the key "password" and the replacement under
        // "newPassword". Swapping them would send the wrong value as the current password.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
            params.put("password", oldPassword);
            params.put("newPassword", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "modifyPassword";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String s) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(s);
                int code = result.retCode;
                sdk.handleLoginCode(code);
                if (callback != null) {
                    callback.callBackRetcode(code, result.errorMessage);
                }
            }
        });
    }

    /**
     * 删除联控
     *
     * @param multiControlId 联控id
     * @param callback       回调
     */
    protected final void deleteMultiControl(String multiControlId, final ZYListener callback) {
        // Deletes one multi-control entry by its id. The reply carries only a retcode and message.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("multiControlId", multiControlId);
            params.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "deleteDevMultiControl";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String s) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(s);
                int code = result.retCode;
                sdk.handleLoginCode(code);
                if (callback != null) {
                    callback.callBackRetcode(code, result.errorMessage);
                }
            }
        });
    }

    /**
     * @param keyhash  设备唯一标示
     * @param chargeId 充电点id
     * @param callback 回调
     */
    public final void buyChargeNo(String keyhash, String chargeId, final ZYListener callback) {
        // Requests a charge order for the device. The reply is parsed into a ChargeOrderInfo when
        // possible.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("chargeId", chargeId);
            params.put("keyhash", keyhash);
            params.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "buyChargeNo";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String s) {
                JsonResultParser.ParseResult result = responseParser.parseChargeOrder(s);
                int code = result.retCode;
                ChargeOrderInfo clo = null;
                if (code == 200 && result.payload instanceof ChargeOrderInfo) {
                    clo = (ChargeOrderInfo) result.payload;
                    if ("SUCCESS".equals(clo.getReturnCode())) {
                        if ("SUCCESS".equals(clo.getResultCode())) {

                        }
                    }

                }
                // Only the retcode and message reach the caller. Unlike buyCharge, no order object
                // or SUCCESS state is passed on.
                sdk.handleLoginCode(code);
                if (callback != null) {
                    callback.callBackRetcode(code, result.errorMessage);
                }
            }
        });
    }

    /**
     * 获取设备列表，包含设备属性
     *
     * @param skip     起始
     * @param limit    页大小
     * @param callback 回调
     */
    protected final void getDevListWithAttrs(int skip, int limit, final ZYListener.getDevList callback) {
        // Pages through the device list: skip is the starting offset and limit the page size. Both
        // go as JSON numbers.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
            params.put("skip", skip);
            params.put("limit", limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "getDevListWithAttrsToB";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String s) {
                JsonResultParser.ParseResult result = responseParser.parseDevicesWithAttrs(s);
                int code = result.retCode;
                List<DeviceInfoEntity> list = null;
                // clearAuthorities runs on a successful first page (skip 0), before this page's
                // devices are added back.
                if (result.retCode == 200 && result.payload instanceof List) {
                    if (skip == 0) sdk.clearAuthorities();
                    list = (List<DeviceInfoEntity>) result.payload;
                    // For each device, authority level 0 is stored directly in two cases: a
                    // level-1 device with no authority, or any device whose node type is 1. Every
                    // other device passes its authority list and itself to putAuthorities. For
                    // example, level 1 with null authority gets 0, level 2 with node type 1 gets
                    // 0, and level 2 with node type 0 goes through putAuthorities.
                    for (int i = 0, num = list.size(); i < num; i++) {
                        DeviceInfoEntity dev = list.get(i);
                        AuthorityEntity auth = dev.getAuthority();
                        int level = dev.getLevel();
                        boolean b = false;
                        if (level == 1 && auth == null) {
                            b = true;
                            auth = new AuthorityEntity(0);
                        } else if (dev.getNodeType() == 1) {
                            b = true;
                            auth = new AuthorityEntity(0);
                        }
                        if (b) sdk.addAuthority(dev.getKeyhash(), auth);
                        else
                            sdk.putAuthorities(dev.getKeyhash(), dev.getAuthoritys(), dev);

                        if (dev != null) updateDeviceOnline(dev);
                    }
                    // The SDK saves its device store once, after the whole page is processed, and
                    // only on a 200 reply with a list payload.
                    sdk.saveDevices();
                }
                sdk.handleLoginCode(code);
                if (callback != null) {
                    // The list is null on failure. On success it is the parsed page, in the
                    // server's order.
                    callback.callBackDevList(list, code, result.errorMessage);
                }
            }
        });
    }

    /**
     * 获取设备分组信息列表
     *
     * @param skip     起始
     * @param limit    页大小
     * @param callback 回调
     */
    public final void getDeviceGroupList(int skip, int limit, final ZYListener.getGroupList callback) {
        // The body comes from createParams, with the keys and values as parallel arrays. skip and
        // limit are converted to strings here, unlike getDevListWithAttrs, which sends numbers.
        JSONObject params = createParams(new String[]{"skip", "limit"}, new String[]{String.valueOf(skip), String.valueOf(limit)});
        String url = sdk.getZotUrlBaseStr() + "getDeviceGroupList";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String s) {
                JsonResultParser.ParseResult result = responseParser.parseGroups(false, s);
                int code = result.retCode;
                List list = null;
                if (code == 200 && result.payload instanceof List) {
                    list = (List) result.payload;
                }
                sdk.handleLoginCode(code);
                if (callback != null) {
                    // On success the third argument is the raw response body s, not a message. On
                    // failure it is errorMessage or, when that is null, the payload as text.
                    // String.valueOf gives the word "null" when there is no payload.
                    if (code == 200 && list != null) {
                        callback.callBackList(list, code, s);
                    } else {
                        String msg = result.errorMessage != null ? result.errorMessage : String.valueOf(result.payload);
                        callback.callBackList(null, code, msg);
                    }
                }
            }
        });
    }


    /**
     * Creates a scene from a name, type and remark. The listener receives the new scene id.
     */
    protected final void addScene(String sceneName, String sceneType, String remark, final ZYListener.getStringInfo listener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("tenantId", sdk.tenantId + "");
            jsonData.put("version", "3.0.0");
            jsonData.put("sceneName", sceneName);
            jsonData.put("sceneType", sceneType);
            jsonData.put("remark", remark);
            jsonData.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reqUrl = sdk.getZotUrlBaseStr() + "addScene";
        httpClient.enqueueJson(reqUrl, jsonData, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                // parseJsonField pulls the sceneId field out of the reply. The id is passed only
                // with retcode 200 and a String payload; otherwise it is null.
                JsonResultParser.ParseResult jsonResult = responseParser.parseJsonField("sceneId", result);
                int retcode = jsonResult.retCode;
                String sceneId = null;
                if (jsonResult.retCode == 200 && jsonResult.payload instanceof String) {
                    sceneId = (String) jsonResult.payload;
                }
                sdk.handleLoginCode(retcode);
                if (listener != null) {
                    listener.callBackString(sceneId, retcode, jsonResult.errorMessage);
                }
            }
        });
    }

    /**
     * Updates a temporary share's authority and remark. The authority string is sent as given,
     * without the shareTime defaulting the permanent-share methods apply.
     */
    protected final void modifyTempUser(String tempShareId, String authority, String remark, final ZYListener listener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("tenantId", sdk.tenantId + "");
            jsonData.put("version", "3.0.0");
            jsonData.put("token", sdk.getZotToken());
            jsonData.put("tempShareId", tempShareId);
            jsonData.put("authority", authority);
            jsonData.put("remark", remark);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reqUrl = sdk.getZotUrlBaseStr() + "modifyTempUser";
        httpClient.enqueueJson(reqUrl, jsonData, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                // parseRawJson is used here because only the retcode and message matter.
                JsonResultParser.ParseResult jsonResult = responseParser.parseRawJson(result);
                int retcode = jsonResult.retCode;
                sdk.handleLoginCode(retcode);
                if (listener != null) {
                    listener.callBackRetcode(retcode, jsonResult.errorMessage);
                }
            }
        });
    }

    protected final void authorizeUserToB(String keyhash, String account, String authority, String remark,
                                    final ZYListener.authToUser listener) {
        // authorityTemp is what is actually sent; it starts as the caller's value and may be
        // replaced below.
        String authorityTemp = authority;
        JSONObject jsonData = new JSONObject();
        try {
            // With current time T in seconds, a null, blank or brace-less authority becomes
            // {"type":"0","shareTime":"T"}. An object without shareTime keeps its text up to its
            // last '}' and gets a shareTime entry appended, so {"type":"1"} becomes
            // {"type":"1","shareTime":"T"}. Text with a '{' but no '}' makes lastIndexOf return
            // -1. substring then throws, and the empty catch leaves the authority unchanged.
            if (authority == null || authority.trim().length() == 0 || !authority.contains("{")) {
                // Dividing currentTimeMillis by 1000 gives whole seconds, and shareTime is sent as
                // a quoted string, not a number.
                authorityTemp = "{\"type\":\"0\",\"shareTime\":\"" + System.currentTimeMillis() / 1000 + "\"}";
            } else if (!authority.contains("shareTime")) {
                try {
                    int index = authority.lastIndexOf("}");
                    if (index < authority.length()) {
                        authorityTemp = authority.substring(0, index);
                        authorityTemp = authorityTemp + ",\"shareTime" + "\":\"" + System.currentTimeMillis() / 1000 + "\"}";
                    }
                } catch (Exception e) {
                }
            }
            jsonData.put("tenantId", sdk.tenantId + "");
            jsonData.put("version", "3.0.0");
            jsonData.put("token", sdk.getZotToken());
            jsonData.put("authority", authorityTemp);
            jsonData.put("account", account);
            jsonData.put("remark", remark);
            jsonData.put("keyhash", keyhash);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reqUrl = sdk.getZotUrlBaseStr() + "authorizeUserToB";
        // Copied into a final variable so the reply handler can pass parseAuthUser the exact
        // authority text that was sent, including any added shareTime, together with the remark.
        final String authorityValue = authorityTemp;
        httpClient.enqueueJson(reqUrl, jsonData, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult jsonResult = responseParser.parseAuthUser(authorityValue,
                        remark, result);
                int retcode = jsonResult.retCode;
                ZYAuthUser authUser = null;
                // A user object reaches the listener only when the parsed payload is a ZYAuthUser;
                // otherwise it is null, along with the retcode and message.
                if (jsonResult.payload != null && jsonResult.payload instanceof ZYAuthUser) {
                    authUser = (ZYAuthUser) jsonResult.payload;
                }
                sdk.handleLoginCode(retcode);
                if (listener != null) {
                    listener.callBackAuthUser(authUser, retcode, jsonResult.errorMessage);
                }
            }
        });
    }

    protected final void openAuthorizeUser(String keyhash, String authUserId, String authority,
                                     String remark, final ZYListener listener) {
        // Uses the same authority defaulting as authorizeUserToB. The target user is named by
        // authUserId instead of an account, and the reply carries only a retcode.
        String authorityTemp = authority;
        JSONObject jsonData = new JSONObject();
        try {
            if (authority == null || authority.trim().length() == 0 || !authority.contains("{")) {
                authorityTemp = "{\"type\":\"0\",\"shareTime\":\"" + System.currentTimeMillis() / 1000 + "\"}";
            } else if (!authority.contains("shareTime")) {
                try {
                    int index = authority.lastIndexOf("}");
                    if (index < authority.length()) {
                        authorityTemp = authority.substring(0, index);
                        authorityTemp = authorityTemp + ",\"shareTime" + "\":\"" + System.currentTimeMillis() / 1000 + "\"}";
                    }
                } catch (Exception e) {
                }
            }
            jsonData.put("tenantId", sdk.tenantId + "");
            jsonData.put("version", "3.0.0");
            jsonData.put("token", sdk.getZotToken());
            jsonData.put("authority", authorityTemp);
            jsonData.put("authUserId", authUserId);
            jsonData.put("remark", remark);
            jsonData.put("keyhash", keyhash);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reqUrl = sdk.getZotUrlBaseStr() + "openAuthorizeUser";
        httpClient.enqueueJson(reqUrl, jsonData, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult jsonResult = responseParser.parseRawJson(result);
                int retcode = jsonResult.retCode;
                sdk.handleLoginCode(retcode);
                if (listener != null) {
                    listener.callBackRetcode(retcode, jsonResult.errorMessage);
                }
            }
        });
    }

    public final void wechatOauthLogin(String strCode, String phonePush, String channelId, String language,
                                 final HttpRequestManager.ResponseCallback callback) {
        // Signed request whose raw response string goes straight to the caller's ResponseCallback.
        // Parsing, handleLoginCode and saving the token all happen outside this method.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("tenantId", sdk.tenantId + "");
            jsonData.put("version", "3.0.0");
            jsonData.put("code", strCode);
            jsonData.put("phonePush", phonePush);
            jsonData.put("channelId", channelId);
            jsonData.put("language", language);
            jsonData.put("keyhash", sdk.getPhoneKeyhash());
            sdk.signJson(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reqUrl = sdk.getZotUrlBaseStr() + "wechatOauthLogin";
        httpClient.enqueueJson(reqUrl, jsonData, callback);
    }

    public final void facebookGetBindAccountVerify(String facebookToken, String account, String password,
                                             String phonePush, String channelId, String language,
                                            final ZYListener.getThirdBindVerifyResult listener) {
        // Signed request combining the Facebook token with the existing account's credentials,
        // push settings and the phone keyhash.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("tenantId", sdk.tenantId + "");
            jsonData.put("version", "3.0.0");
            jsonData.put("facebookToken", facebookToken);
            jsonData.put("account", account);
            jsonData.put("password", password);
            jsonData.put("phonePush", phonePush);
            jsonData.put("channelId", channelId);
            jsonData.put("language", language);
            jsonData.put("keyhash", sdk.getPhoneKeyhash());
            sdk.signJson(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reqUrl = sdk.getZotUrlBaseStr() + "facebookGetBindAccountVerify";
        httpClient.enqueueJson(reqUrl, jsonData, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult jsonResult = responseParser.parseRawJson(result);
                int retcode = jsonResult.retCode;

                // If the payload is a ZYUserToken with a non-null token, that token becomes the
                // SDK's session token before handleLoginCode runs.
                if (jsonResult.payload != null && jsonResult.payload instanceof ZYUserToken) {
                    ZYUserToken userToken = (ZYUserToken) jsonResult.payload;
                    if (userToken.getToken() != null) {
                        sdk.setZotToken(userToken.getToken());
                    }
                }

                sdk.handleLoginCode(retcode);
                if (listener != null) {
                    boolean code = false;
                    String userId = null;
                    // When the payload is a JSON object, code is true when sendMode is 0 or more;
                    // optInt's default of -1 marks it missing. userId is read from the object, and
                    // a token present in the object replaces the SDK's token. Otherwise the
                    // listener still receives false and a null userId.
                    if (jsonResult.payload instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) jsonResult.payload;
                        if (jsonObject.optInt("sendMode", -1) >= 0) {
                            code = true;
                        }
                        userId = jsonObject.optString("userId", null);
                        String token = jsonObject.optString("token", null);

                        if (token != null) {
                            sdk.setZotToken(token);
                        }
                        listener.callBackVerify(code, userId, retcode, jsonResult.errorMessage);
                    } else {
                        listener.callBackVerify(code, userId, retcode, jsonResult.errorMessage);
                    }
                }
            }
        });
    }

    public final void wechatBindAccount(String refreshToken, String oldAccount, String oldPassword, String oldVcode,
                                  String phonePush, String channelId, String language,
                                  final ZYListener.getStringInfo listener) {
        // Signed request that links a WeChat login, identified by its refresh token, to an
        // existing account checked by password and verification code.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("tenantId", sdk.tenantId + "");
            jsonData.put("version", "3.0.0");
            jsonData.put("refreshToken", refreshToken);
            jsonData.put("account", oldAccount);
            jsonData.put("password", oldPassword);
            jsonData.put("verifyCode", oldVcode);
            jsonData.put("phonePush", phonePush);
            jsonData.put("channelId", channelId);
            jsonData.put("language", language);
            jsonData.put("keyhash", sdk.getPhoneKeyhash());
            sdk.signJson(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reqUrl = sdk.getZotUrlBaseStr() + "wechatBindAccount";
        httpClient.enqueueJson(reqUrl, jsonData, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult jsonResult = responseParser.parseToken(result);
                int retCode = jsonResult.retCode;
                String userId = null;
                if (jsonResult.payload != null && jsonResult.payload instanceof ZYUserToken) {
                    ZYUserToken userToken = (ZYUserToken) jsonResult.payload;
                    userId = userToken.getUserId();
                    // The reply is accepted only when the token is longer than two characters.
                    // Then the token, login type "1" with the stored open id, this call's refresh
                    // token and the logged-in state are saved in that order. handleLoginCode is
                    // not called in this method.
                    if (userToken.getToken() != null && userToken.getToken().length() > 2) {
                        sdk.setZotToken(userToken.getToken());
                        sdk.setLoginInfo("1", sdk.getOpenId());
                        sdk.setZotRefreshToken(refreshToken);
                        sdk.setLoginState(true, retCode, "wechat oauth bind account ok");
                    }
                }

                // The listener receives the user id from the token payload. It is null when the
                // payload was not a ZYUserToken, even if the retcode is 200.
                if (listener != null) {
                    listener.callBackString(userId, retCode, jsonResult.errorMessage);
                }
            }
        });
    }

    /**
     * 解授权设备组到用户组
     *
     * @param devGroupId   设备组Id
     * @param isUserGroup  true--是用户组，false--是用户
     * @param userGroupId  用户组id或者userId
     * @param listener
     */
    public final void unAuthorizeDevGroupToUserGroup(String devGroupId, boolean isUserGroup, String userGroupId, final ZYListener listener) {
        // Rejected locally with 202 "invalid params" when devGroupId is null or empty, and no
        // request is made. userGroupId is not checked.
        if (devGroupId == null || devGroupId.length() == 0) {
            if (listener != null) {
                listener.callBackRetcode(202, "invalid params");
            }
            return;
        }

        // isUserGroup is sent as "1" or "0" because createParams takes string values. userGroupId
        // holds a group id or a user id depending on that flag.
        JSONObject jsonData = createParams(
                new String[]{"devGroupId", "isUserGroup", "userGroupId"},
                new String[]{devGroupId, isUserGroup ? "1" : "0", userGroupId});
        String reqUrl = sdk.getZotUrlBaseStr() + "unAuthorizeDevGroupToUserGroup";
        httpClient.enqueueJson(reqUrl, jsonData, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult jsonResult = responseParser.parseRawJson(result);
                int retcode = jsonResult.retCode;
                // The message defaults to the payload's text and is replaced by errorMessage when
                // the parser set one.
                String errMsg = String.valueOf(jsonResult.payload);
                sdk.handleLoginCode(retcode);
                if (listener != null) {
                    if (jsonResult.errorMessage != null) {
                        errMsg = jsonResult.errorMessage;
                    }
                    listener.callBackRetcode(retcode, errMsg);
                }
            }
        });
    }

    protected final void deleteDevLinkage(String linkageId, final ZYListener listener) {
        // Deletes a linkage by its id with a token-only body and reports just the retcode.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("tenantId", sdk.tenantId + "");
            jsonData.put("version", "3.0.0");
            jsonData.put("linkageId", linkageId);
            jsonData.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String reqUrl = sdk.getZotUrlBaseStr() + "deleteDevLinkage";
        httpClient.enqueueJson(reqUrl, jsonData, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult jsonResult = responseParser.parseRawJson(result);
                int retcode = jsonResult.retCode;
                sdk.handleLoginCode(retcode);
                if (listener != null) {
                    listener.callBackRetcode(retcode, jsonResult.errorMessage);
                }
            }
        });
    }

    public final void getRegistVerify(String account, String password, final ZYListener listener) {
        // Signed request for a registration verification code. It sends the token held by sdk,
        // which may be absent before login.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("tenantId", sdk.tenantId + "");
            jsonData.put("version", "3.0.0");
            jsonData.put("token", sdk.getZotToken());
            jsonData.put("account", account);
            jsonData.put("password", password);
            // sendMode is 0 when the account is non-null and has no '@', and 1 otherwise. An
            // account containing '@' and a null account both get 1.
            if(account != null && !account.contains("@"))
                jsonData.put("sendMode", 0);
            else
                jsonData.put("sendMode", 1);
            sdk.signJson(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reqUrl = sdk.getZotUrlBaseStr() + "getRegistVerify";
        httpClient.enqueueJson(reqUrl, jsonData, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult jsonResult = responseParser.parseRawJson(result);
                int retcode = jsonResult.retCode;
                // The listener gets the retcode and message. handleLoginCode is not called.
                if (listener != null) {
                    listener.callBackRetcode(retcode, jsonResult.errorMessage);
                }
            }
        });
    }

    /**
     * 修改账号接口
     *
     * @param account
     * @param oPassword
     * @param vCode
     * @param listener
     */
    public final void modifyAccount(String account, String oPassword, String vCode, final ZYListener listener) {
        // Changes the account name. The current password goes under "password" and the code under
        // "verifyCode", and the request is not signed.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("tenantId", sdk.tenantId + "");
            jsonData.put("version", "3.0.0");
            jsonData.put("token", sdk.getZotToken());
            jsonData.put("account", account);
            jsonData.put("password", oPassword);
            jsonData.put("verifyCode", vCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reqUrl = sdk.getZotUrlBaseStr() + "modifyAccount";
        httpClient.enqueueJson(reqUrl, jsonData, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult jsonResult = responseParser.parseRawJson(result);
                int retcode = jsonResult.retCode;
                sdk.handleLoginCode(retcode);
                if (listener != null) {
                    listener.callBackRetcode(retcode, jsonResult.errorMessage);
                }
            }
        });
    }

    protected final void modifyAuthUserToB(String keyHash, String authUserId, String authority, String remark,
                                     final ZYListener listener) {
        // Uses the same authority defaulting as authorizeUserToB. Note that the keyHash parameter
        // is sent under the lower-case key "keyhash".
        String authorityTemp = authority;
        JSONObject jsonData = new JSONObject();
        try {
            if (authority == null || authority.trim().length() == 0 || !authority.contains("{")) {
                authorityTemp = "{\"type\":\"0\",\"shareTime\":\"" + System.currentTimeMillis() / 1000 + "\"}";
            } else if (!authority.contains("shareTime")) {
                try {
                    int index = authority.lastIndexOf("}");
                    if (index < authority.length()) {
                        authorityTemp = authority.substring(0, index);
                        authorityTemp = authorityTemp + ",\"shareTime" + "\":\"" + System.currentTimeMillis() / 1000 + "\"}";
                    }
                } catch (Exception e) {
                }
            }
            jsonData.put("tenantId", sdk.tenantId + "");
            jsonData.put("version", "3.0.0");
            jsonData.put("token", sdk.getZotToken());
            jsonData.put("authority", authorityTemp);
            jsonData.put("authUserId", authUserId);
            jsonData.put("remark", remark);
            jsonData.put("keyhash", keyHash);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reqUrl = sdk.getZotUrlBaseStr() + "modifyAuthUserToB";
        httpClient.enqueueJson(reqUrl, jsonData, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult jsonResult = responseParser.parseRawJson(result);
                int retcode = jsonResult.retCode;
                sdk.handleLoginCode(retcode);
                if (listener != null) {
                    listener.callBackRetcode(retcode, jsonResult.errorMessage);
                }
            }
        });
    }

    protected final void deleteLevelCorresponding(final ZYListener listener) {
        // The body holds only the tenant, version and token, so the call acts on the logged-in
        // user's own level mapping.
        JSONObject reqUrl = new JSONObject();
        try {
            reqUrl.put("tenantId", sdk.tenantId + "");
            reqUrl.put("version", "3.0.0");
            reqUrl.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = sdk.getZotUrlBaseStr() + "deleteLevelCorresponding";
        httpClient.enqueueJson(url, reqUrl, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult jsonResult = responseParser.parseRawJson(result);
                int retcode = jsonResult.retCode;
                sdk.handleLoginCode(retcode);
                if (listener != null) {
                    listener.callBackRetcode(retcode, jsonResult.errorMessage);
                }
            }
        });
    }

    // 删除场景
    protected final void deleteScene(String sceneId, final ZYListener listener) {
        // Deletes a scene by id. The reply carries only a retcode.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("tenantId", sdk.tenantId + "");
            jsonData.put("version", "3.0.0");
            jsonData.put("sceneId", sceneId);
            jsonData.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reqUrl = sdk.getZotUrlBaseStr() + "deleteScene";
        httpClient.enqueueJson(reqUrl, jsonData, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult jsonResult = responseParser.parseRawJson(result);
                int retcode = jsonResult.retCode;
                sdk.handleLoginCode(retcode);
                if (listener != null) {
                    listener.callBackRetcode(retcode, jsonResult.errorMessage);
                }
            }
        });
    }

/**
 * Thin wrappers over the cloud endpoints. Each method builds a JSON body and posts it
 * asynchronously through httpClient to getZotUrlBaseStr() plus an endpoint name. It returns at
 * once, and the outcome reaches the caller only through the listener as a retcode and message.
 * Most methods also pass the retcode to sdk.handleLoginCode, so login-state codes are handled in
 * one place.
 */
    //预开户迁移用户
    public final void openMoveDevToUser(String keyhash, String authUserId, final ZYListener callback) {

        // Moves the device keyhash to authUserId. Both go into a token-authenticated body.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
            params.put("keyhash", keyhash);
            params.put("authUserId", authUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlStr = sdk.getZotUrlBaseStr() + "openMoveDevToUser";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseBody) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                // Here the callback runs before handleLoginCode, the reverse of most methods, so
                // the caller sees the code before the SDK reacts to it.
                if (callback != null)
                    callback.callBackRetcode(retcode, result.errorMessage);
                sdk.handleLoginCode(retcode);
            }

        });
    }

    //迁移用户
    protected final void moveDevToUser(String password, String keyhash, String account,
                                       final ZYListener callback) {

        // Moves the device to the given account. The password goes in the body next to the target
        // account.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
            params.put("keyhash", keyhash);
            params.put("password", password);
            params.put("account", account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlStr = sdk.getZotUrlBaseStr() + "moveDevToUser";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {

            @Override
            public void onResult(String responseBody) {

                JsonResultParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                // As in openMoveDevToUser, the caller is notified before handleLoginCode.
                if (callback != null)
                    callback.callBackRetcode(retcode, result.errorMessage);
                sdk.handleLoginCode(retcode);
            }
        });
    }

    //设置绑定用户从属关系
    protected final void setLevelCorresponding(String level1, String level2, String level3,
                                               String level4, final ZYListener callback) {

        // The four level values are sent as given. Because put with null removes a key, any null
        // level is simply left out of the body.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
            params.put("level1", level1);
            params.put("level2", level2);
            params.put("level3", level3);
            params.put("level4", level4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlStr = sdk.getZotUrlBaseStr() + "setLevelCorresponding";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {

            @Override
            public void onResult(String responseBody) {

                JsonResultParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackRetcode(retcode, result.errorMessage);
            }
        });
    }


    /**
     * delete user group.
     */
    public final void deleteUserGroup(String groupId, final ZYListener
            callback) {
        // Rejected locally with 202 "invalid params" when groupId is null or empty, and no request
        // is made.
        if (groupId == null || groupId.length() == 0) {
            if (null != callback) {
                callback.callBackRetcode(202, "invalid params");
            }
            return;
        }
        JSONObject params = createParams(new String[]{"groupId"}, new String[]{groupId});
        String urlStr = sdk.getZotUrlBaseStr() + "deleteUserGroup";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {

            @Override
            public void onResult(String responseBody) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                Object data = result.payload;
                sdk.handleLoginCode(retcode);
                // The message is errorMessage when set, otherwise the payload as text, which is
                // "null" when there is none.
                if (callback != null)
                    callback.callBackRetcode(retcode, result.errorMessage == null ?
                            String.valueOf(data) :
                            result.errorMessage);
            }
        });

    }

    /**
     * delete the charge data
     *
     * @param keyhash the device keyhash
     * @param mark    the charge mark
     */
    public final void deleteCharge(String keyhash, String mark, final ZYListener callback) {
        // The mark argument is sent under the key "chargeMark".
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
            params.put("keyhash", keyhash);
            params.put("chargeMark", mark);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlStr = sdk.getZotUrlBaseStr() + "deleteCharge";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {

            @Override
            public void onResult(String responseBody) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackRetcode(retcode, result.errorMessage);
            }
        });
    }
    public final void deleteDeviceGroup(String groupId, final ZYListener
            callback) {
        // Uses the same local 202 check on groupId and the same payload-text fallback for the
        // message as deleteUserGroup.
        if (groupId == null || groupId.length() == 0) {
            if (null != callback) {
                callback.callBackRetcode(202, "invalid params");
            }
            return;
        }
        JSONObject params = createParams(new String[]{"groupId"}, new String[]{groupId});
        String urlStr = sdk.getZotUrlBaseStr() + "deleteDeviceGroup";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {

            @Override
            public void onResult(String responseBody) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                Object data = result.payload;
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackRetcode(retcode, result.errorMessage == null ?
                            String.valueOf(data) :
                            result.errorMessage);

            }
        });
    }

    public final void buySmsChargeNo(String account, String orderId,
                                     final ZYListener listener) {
        // No token is added and handleLoginCode is not called. orderId goes under "chargeId" and
        // account under "phoneNum".
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("chargeId", orderId);
            params.put("phoneNum", account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlStr = sdk.getZotUrlBaseStr() + "buySMSChargeNo";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {

            @Override
            public void onResult(String responseBody) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                Object data = result.payload;
                if (retcode == 200 && data instanceof ChargeOrderInfo) {
                    ChargeOrderInfo chargeOrderInfo = (ChargeOrderInfo) data;
                    if ("SUCCESS".equals(chargeOrderInfo.getReturnCode())) {
                        "SUCCESS".equals(chargeOrderInfo.getResultCode());
                    }
                }
                // Only the retcode and message reach the listener; no order data is passed on.
                if (listener != null)
                    listener.callBackRetcode(retcode, result.errorMessage);
            }
        });
    }

    public final void quitUserGroup(String groupId, final ZYListener callback) {
        // Leaves a user group. The request goes to quitFromUserGroup after the same local check on
        // groupId.
        if (groupId == null || groupId.length() == 0) {
            if (null != callback) {
                callback.callBackRetcode(202, "invalid params");
            }
            return;
        }
        JSONObject params = createParams(new String[]{"groupId"}, new String[]{groupId});
        String urlStr = sdk.getZotUrlBaseStr() + "quitFromUserGroup";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {

            @Override
            public void onResult(String responseBody) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                Object data = result.payload;
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackRetcode(retcode, result.errorMessage == null ?
                            String.valueOf(data) :
                            result.errorMessage);

            }
        });
    }

    public final void setPushEmail(String keyhash, String emailAddr, final
    ZYListener listener) {
        // Sets the push e-mail address for one device, sent under "email" together with keyhash
        // and the token.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
            params.put("keyhash", keyhash);
            params.put("email", emailAddr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlStr = sdk.getZotUrlBaseStr() + "setPushEmail";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {

            @Override
            public void onResult(String responseBody) {

                JsonResultParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                sdk.handleLoginCode(retcode);
                if (listener != null)
                    listener.callBackRetcode(retcode, result.errorMessage);
            }
        });
    }


    public final void authorizeDevToUserGroup(String userGroupId, String keyhash, final ZYListener callback) {
        // Only keyhash is checked locally; a null or empty userGroupId is still sent.
        if (keyhash == null || keyhash.length() == 0) {
            if (null != callback) {
                callback.callBackRetcode(202, "invalid params");
            }
            return;
        }
        JSONObject params = createParams(new String[]{"userGroupId", "keyhash"}, new String[]{userGroupId, keyhash});
        String urlStr = sdk.getZotUrlBaseStr() + "authorizeDevToUserGroup";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {

            @Override
            public void onResult(String responseBody) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                Object data = result.payload;
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackRetcode(retcode, result.errorMessage == null ?
                            String.valueOf(data) :
                            result.errorMessage);
            }
        });
    }

    public final void unAuthorizeDevToUserGroup(String userGroupId, String keyhash, final ZYListener callback) {
        // Reverses authorizeDevToUserGroup with the same local check on keyhash and the same
        // message fallback.
        if (keyhash == null || keyhash.length() == 0) {
            if (null != callback) {
                callback.callBackRetcode(202, "invalid params");
            }
            return;
        }
        JSONObject params = createParams(new String[]{"userGroupId", "keyhash"}, new String[]{userGroupId, keyhash});
        String urlStr = sdk.getZotUrlBaseStr() + "unAuthorizeDevToUserGroup";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseBody) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                Object data = result.payload;
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackRetcode(retcode, result.errorMessage == null ?
                            String.valueOf(data) :
                            result.errorMessage);
            }
        });

    }

    public final void authorizeDevToInstallopUser(String userId, String keyhash,
                                                  final ZYListener callback) {
        // Grants the device to the given user. Only keyhash is checked locally, and the userId is
        // passed unchecked.
        if (keyhash == null || keyhash.length() == 0) {
            if (null != callback) {
                callback.callBackRetcode(202, "invalid params");
            }
            return;
        }
        JSONObject params = createParams(new String[]{"userId", "keyhash"}, new String[]{userId, keyhash});
        String urlStr = sdk.getZotUrlBaseStr() + "authorizeDevToInstallopUser";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {

            @Override
            public void onResult(String responseBody) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                Object data = result.payload;
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackRetcode(retcode, result.errorMessage == null ?
                            String.valueOf(data) :
                            result.errorMessage);

            }
        });
    }

    public final void unAuthorizeDevToInstallopUser(String userId, String keyhash,
                                                    final ZYListener callback) {
        // Reverses authorizeDevToInstallopUser with the same keyhash check and message fallback.
        if (keyhash == null || keyhash.length() == 0) {
            if (null != callback) {
                callback.callBackRetcode(202, "invalid params");
            }
            return;
        }
        JSONObject params = createParams(new String[]{"userId", "keyhash"}, new String[]{userId, keyhash});
        String urlStr = sdk.getZotUrlBaseStr() + "unAuthorizeDevToInstallopUser";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {

            @Override
            public void onResult(String responseBody) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                Object data = result.payload;
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackRetcode(retcode, result.errorMessage == null ?
                            String.valueOf(data) :
                            result.errorMessage);
            }
        });
    }

    public final void bindDevToUserGroup(String userGroupId, String keyhash, final ZYListener
            callback) {
        // Binds the device to a user group. The endpoint name userGroupBindDev differs from the
        // method name.
        if (keyhash == null || keyhash.length() == 0) {
            if (null != callback) {
                callback.callBackRetcode(202, "invalid params");
            }
            return;
        }
        JSONObject params = createParams(new String[]{"userGroupId", "keyhash"}, new String[]{userGroupId, keyhash});
        String urlStr = sdk.getZotUrlBaseStr() + "userGroupBindDev";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseBody) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                Object data = result.payload;
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackRetcode(retcode, result.errorMessage == null ?
                            String.valueOf(data) :
                            result.errorMessage);
            }
        });

    }

    public final void unBindDevFromUserGroup(String userGroupId, String keyhash,
                                             final ZYListener callback) {

        // Unbinds the device from a user group through userGroupUnBindDev, with the same keyhash
        // check.
        if (keyhash == null || keyhash.length() == 0) {
            if (null != callback) {
                callback.callBackRetcode(202, "invalid params");
            }
            return;
        }
        JSONObject params = createParams(new String[]{"userGroupId", "keyhash"}, new String[]{userGroupId, keyhash});
        String urlStr = sdk.getZotUrlBaseStr() + "userGroupUnBindDev";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseBody) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                Object data = result.payload;
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackRetcode(retcode, result.errorMessage == null ?
                            String.valueOf(data) :
                            result.errorMessage);
            }
        });
    }

    public final void deleteUser(String password, final ZYListener callback) {
        // Deletes the current account. The password is sent with the token.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlStr = sdk.getZotUrlBaseStr() + "deleteUser";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {

            @Override
            public void onResult(String responseBody) {

                JsonResultParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                // handleLoginCode first receives the server's real retcode, and the callback sees
                // that code before the logout signal that follows.
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackRetcode(retcode, result.errorMessage);
                // once the account is deleted, report it to the SDK as logged out
                if (retcode == 200) {
                    sdk.handleLoginCode(-20000);
                }
            }
        });
    }

    /**
     * keyhash is final because the reply handler uses it to grant authority, fetch attributes and
     * notify listeners.
     */
    protected final void registDev(final String keyhash, String devTypeId, final ZYListener listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("keyhash", keyhash);
            jsonObject.put("token", sdk.getZotToken());
            jsonObject.put("devTypeId", devTypeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "registDev";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseJson) {
                com.alnolor.sdk.utils.JsonResultParser.ParseResult parsed = responseParser.parseJsonObject(responseJson);
                int retCode = parsed.retCode;
 
                sdk.handleLoginCode(retCode);
                // On 200 the SDK gets authority level 0 for the new device, starts an attribute
                // fetch for it, and tells each registered SDK listener, passing the keyhash where
                // a message would go. Only then does the caller's own listener receive the retcode
                // and errorMessage.
                if (retCode == 200) {
                    sdk.addAuthority(keyhash, new AuthorityEntity(0));
                    sdk.getDevAttrListForNoGlobal(keyhash , null);
                    // This loop variable hides the parameter of the same name only inside the
                    // loop, so the check after the loop refers to the caller's listener.
                    for (ZYListener listener : sdk.listeners) {
                        if (listener != null)
                            listener.callBackRetcode(retCode, keyhash);
                    }
                }
                if (listener != null) {
                    listener.callBackRetcode(retCode, parsed.errorMessage);
                }

            }
        });
    }

    /**
     * keyhash is final because the reply handler clears the device's local authorities and cached
     * attributes.
     */
    protected final void resetDevice(final String keyhash , final ZYListener listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("keyhash", keyhash);
            jsonObject.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "resetDevice";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseJson) {
                com.alnolor.sdk.utils.JsonResultParser.ParseResult parsed = responseParser.parseJsonObject(responseJson);
                int retCode = parsed.retCode;

                sdk.handleLoginCode(retCode);
                // 411: cloud data was reset but the offline device could not be notified; reported as success
                if(retCode == 411) {
                    parsed.errorMessage = "设备云端数据重置成功，但是设备离线无法通知";
                    retCode = 200;
                }
                // This runs for a real 200 and for a 411 converted above. In both cases the
                // device's authorities and its entry in sdk.devAttrs are removed locally.
                if (retCode == 200) {
                    sdk.removeAuthorities(keyhash);
                    sdk.devAttrs.remove(keyhash);
                }

                // After a 411 the listener receives 200 with the explanatory message set above,
                // not the server's own message.
                if (listener != null) {
                    listener.callBackRetcode(retCode, parsed.errorMessage);
                }
            }
        });
    }

    /**
     * Asks whether the device is bound and online and whether this user is its admin. devTypeId
     * goes along with keyhash.
     */
    protected final void getBindState(final String keyhash, String devTypeId, final ZYListener.getBindAndOnlineState listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("keyhash", keyhash);
            jsonObject.put("token", sdk.getZotToken());
            jsonObject.put("devTypeId", devTypeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "getBindState";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseJson) {
                com.alnolor.sdk.utils.JsonResultParser.ParseResult parsed = responseParser.parseJsonObject(responseJson);
                Object result = parsed.payload;
                int retCode = parsed.retCode;

                sdk.handleLoginCode(retCode);
                // optBoolean reads a missing flag as false, and optString reads a missing "user"
                // as an empty string, so a partial reply still produces a state.
                if (retCode == 200 && result != null && result instanceof JSONObject) {

                    JSONObject jsonObject1 = (JSONObject) result;
                    boolean online = jsonObject1.optBoolean("online");
                    boolean bind = jsonObject1.optBoolean("bind");
                    boolean admin = jsonObject1.optBoolean("admin");
                    String adminPhone = jsonObject1.optString("user");
                    // An admin result grants local authority level 0 for the device, as registDev
                    // does after registering.
                    if(admin){
                        sdk.addAuthority(keyhash , new AuthorityEntity(0));
                    }
                    // Only an online device is marked; an offline reply leaves the local online
                    // state untouched.
                    if(online){
                        setDeviceOnline(keyhash , online ? "1" : "0");
                    }
                    if (listener != null) {
                        listener.callBackState(bind, online, admin, adminPhone, retCode,parsed.errorMessage);
                    }
                } else {
                    if (listener != null) {
                        listener.callBackState(false, false, false, null, retCode,parsed.errorMessage);
                    }
                }
            }
        });
    }

    /**
     * Reads the users sharing one device through the openGetUserList endpoint.
     */
    protected final void getUserList2(String keyhash, final ZYListener.getUserList listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("token", sdk.getZotToken());
            jsonObject.put("keyhash", keyhash);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "openGetUserList";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseJson) {
                // The same body is parsed twice, once by parseAuthorityShare and once by
                // parseTempShares. The retcode and message come from the first parse only.
                com.alnolor.sdk.utils.JsonResultParser.ParseResult parsed = responseParser.parseAuthorityShare(responseJson);
                com.alnolor.sdk.utils.JsonResultParser.ParseResult parsed2 = responseParser.parseTempShares(responseJson);
                Object result = parsed.payload;
                Object result2 = parsed2.payload;
                int retCode = parsed.retCode;

                List authorityShareList = null;
                List tempShareList = null;
                if(retCode == 200) {
                    if(result instanceof List){
                        authorityShareList = (List) result;
                    }
                    if(result2 instanceof List){
                        tempShareList = (List) result2;
                    }
                }
                // Both lists stay null unless the retcode is 200. The listener runs before
                // handleLoginCode.
                if (listener != null) {
                    listener.callBackUserList(authorityShareList, tempShareList, retCode, parsed.errorMessage);
                }
                sdk.handleLoginCode(retCode);
            }
        });

    }

    /**
     * Signed request for a password-reset code. The type argument is sent under the key
     * "password".
     */
    public final void getForgetPwdVerify(String account, String type, final ZYListener.getVerifyCodeResult listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("token", sdk.getZotToken());
            jsonObject.put("account", account);
            jsonObject.put("password", type);
            sdk.signJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "getForgetPwdVerify";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseJson) {
                com.alnolor.sdk.utils.JsonResultParser.ParseResult parsed = responseParser.parseRawJson(responseJson);
                Object result = parsed.payload;
                int retCode = parsed.retCode;

                if (listener != null) {
                    if (retCode == 200 && result instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) result;
                        // sendMode is true when the server's sendMode is 0. A missing field also
                        // reads as 0 through optInt, so it counts as true.
                        boolean sendMode = jsonObject.optInt("sendMode") == 0;
                        int smsRemain = jsonObject.optInt("smsRemain");
                        String accountResult = jsonObject.optString("account");

                        listener.callBackVerify(sendMode, smsRemain, accountResult, retCode,parsed.errorMessage);
                    } else {
                        // On failure the listener gets true, 999, a null account and the real
                        // retcode. handleLoginCode is not called in this method.
                        listener.callBackVerify(true, 999, null, retCode,parsed.errorMessage);
                    }
                }
            }
        });
    }

    /**
     * Same request shape as getForgetPwdVerify, but unsigned and passed through handleLoginCode.
     * On failure the listener gets sendMode false instead of true, with 999 remaining.
     */
    public final void getModifyAccountVerify(String account, String type, final ZYListener.getModifyAccountVerifyResult listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("token", sdk.getZotToken());
            jsonObject.put("account", account);
            jsonObject.put("password", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "getModifyAccountVerify";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseJson) {
                com.alnolor.sdk.utils.JsonResultParser.ParseResult parsed = responseParser.parseRawJson(responseJson);
                Object result = parsed.payload;
                int retCode = parsed.retCode;

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    if (retCode == 200 && result instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) result;
                        boolean sendMode = jsonObject.optInt("sendMode") == 0;
                        int smsRemain = jsonObject.optInt("smsRemain");

                        listener.callBackVerify(sendMode, smsRemain, retCode,parsed.errorMessage);
                    } else {
                        listener.callBackVerify(false, 999, retCode,parsed.errorMessage);
                    }
                }
            }
        });
    }

    public final void getUnbindPermissionAccount(String keyhash,final ZYListener.getUserBaseInfo listener) {
        // Rejected locally with a null result and 202 "invalid params" when keyhash is null or
        // empty.
        if(keyhash == null || keyhash.length() ==0 ){
            if(listener != null){
                listener.callBack(null ,  202, "invalid params");
            }
            return;
        }

        JSONObject jsonObject = createParams(new String[]{"keyhash"}, new String[]{keyhash});
        String url = sdk.getZotUrlBaseStr() + "getUnbindDevPermissionAccount";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseJson) {
                com.alnolor.sdk.utils.JsonResultParser.ParseResult parsed = responseParser.parseUserBaseInfo(responseJson);
                Object result = parsed.payload;
                int retCode = parsed.retCode;
                UserBaseInfoEntity jsonObject1 = result instanceof UserBaseInfoEntity ? (UserBaseInfoEntity) result : null;

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    if (result instanceof UserBaseInfoEntity) {
                        // The message is errorMessage when set, otherwise the payload as text, so
                        // a successful reply may carry the entity's string form as its message.
                        listener.callBack(jsonObject1, retCode, parsed.errorMessage != null ? parsed.errorMessage : String.valueOf(result));
                    } else {
                        listener.callBack(null, retCode, parsed.errorMessage != null ? parsed.errorMessage : String.valueOf(result));
                    }
                }
            }
        });
    }

    /**
     * Starts the multi-control scene. The listener receives the parsed per-task results.
     */
    protected final void startMultiDevControl(String sceneId, final ZYListener.startMultiDevControlTaskResultList listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("sceneId", sceneId);
            jsonObject.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "startDevMultiControl";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseJson) {
                com.alnolor.sdk.utils.JsonResultParser.ParseResult parsed = responseParser.parseControlTaskRets(responseJson);
                Object result = parsed.payload;
                int retCode = parsed.retCode;

                List entities = null ;
                // The list is passed whenever the payload is a List, without checking the retcode,
                // unlike getTimedTasks.
                if (result != null && result instanceof List){
                    entities = (List) result;
                }
                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    listener.callBackResultList(entities, retCode,parsed.errorMessage);
                }
            }
        });

    }

    protected final void getTimedTasks(final String keyhash, final ZYListener.getTimedTaskList listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("keyhash", keyhash);
            jsonObject.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "getTimedTask";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseJson) {
                // parseTimedTasks is given the keyhash along with the body. The list reaches the
                // listener only with retcode 200.
                com.alnolor.sdk.utils.JsonResultParser.ParseResult parsed = responseParser.parseTimedTasks(keyhash, responseJson);
                int retCode = parsed.retCode;
                Object task = parsed.payload;
                List entities = null ;
                if ( retCode == 200 && task instanceof List){
                    entities = (List) task;
                }

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    listener.callBackTimedTaskList(entities, retCode,parsed.errorMessage);
                }

            }
        });
    }

    /**
     * Signed auto-login with a stored WeChat open id and refresh token. The raw reply goes
     * straight to the caller's callback, unparsed.
     */
    public final void wechatOauthAutoLogin(String wechatOauthOpenId ,String refreshToken, com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("refreshToken", refreshToken);
            jsonObject.put("wechatOauthOpenId", wechatOauthOpenId);
            jsonObject.put("keyhash", sdk.getPhoneKeyhash());
            sdk.signJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "wechatOauthAutoLogin" ;
        httpClient.enqueueJson(url, jsonObject, callback);
    }

    protected final void getTriggerSwitch(final String keyhash, final String triggerId, final ZYListener.getTriggerSwitch listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("keyhash", keyhash);
            jsonObject.put("token", sdk.getZotToken());
            jsonObject.put("triggerId", triggerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "getTriggerSwitch";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseJson) {
                com.alnolor.sdk.utils.JsonResultParser.ParseResult parsed = responseParser.parseJsonField("switch", responseJson);
                int retCode = parsed.retCode;
                Object result = parsed.payload;
                // The switch value is used only with retcode 200 and a String payload; otherwise
                // null goes to ValueParser.toBoolean.
                String switch_ = parsed.retCode == 200 && result instanceof String ? (String) result : null;

                sdk.handleLoginCode(retCode);
                if (listener != null)
                    listener.callBackTriggerSwitch(triggerId, com.alnolor.sdk.utils.ValueParser.toBoolean(switch_), retCode, parsed.errorMessage);

            }
        });
    }

    /**
     * Places a charge order for the device and returns the parsed order to the listener.
     */
    public final void buyCharge(final String keyhash, String chargeId, final ZYListener.orderToBuyCharge listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("chargeId", chargeId);
            jsonObject.put("keyhash", keyhash);
            jsonObject.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "buyCharge";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseJson) {
                com.alnolor.sdk.utils.JsonResultParser.ParseResult parsed = responseParser.parseChargeOrder(responseJson);
                Object result = parsed.payload;
                int retCode = parsed.retCode;
                ChargeOrderInfo orderInfo = null;
                boolean state = false;
                if (retCode == 200 && result instanceof ChargeOrderInfo) {
                    orderInfo = (ChargeOrderInfo) result;
                    // state is true only when both the return code and the result code equal
                    // "SUCCESS". With 200 but result code "FAIL", the order is still passed and
                    // state is false.
                    state = "SUCCESS".equals(orderInfo.getReturnCode()) && "SUCCESS".equals(orderInfo.getResultCode());
                }
                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    if (orderInfo != null) {
                        listener.callBackOrder(state, orderInfo, retCode, parsed.errorMessage);
                    } else {
                        listener.callBackOrder(state, null, retCode,parsed.errorMessage);
                    }
                }
            }
        });
    }

    /**
     * Adds one device step to a scene. The second argument is sent as "interval", and value goes
     * under "attrValue".
     */
    protected final void addDevMultiControl(String keyhash, String attrname, String value, int second, String remark, String sceneId, final ZYListener.getStringInfo listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("keyhash", keyhash);
            jsonObject.put("token", sdk.getZotToken());
            jsonObject.put("attrName", attrname);
            jsonObject.put("attrValue", value);
            jsonObject.put("interval", second);
            jsonObject.put("remark", remark);
            jsonObject.put("sceneId", sceneId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = sdk.getZotUrlBaseStr() + "addDevMultiControl";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseJson) {
                // The new id is read from the multiControlId field and passed only with retcode
                // 200 and a String payload.
                com.alnolor.sdk.utils.JsonResultParser.ParseResult parsed = responseParser.parseJsonField("multiControlId", responseJson);
                Object result = parsed.payload;
                int retCode = parsed.retCode;
                String attrId = null;
                if (retCode == 200 && result instanceof String) {
                    attrId = (String) result;
                }

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    listener.callBackString(attrId, retCode, parsed.errorMessage);
                }

            }
        });
    }

/**
 * 负责网络请求和数据返回解析
 */




    /**
     * 更新用户信息
     *
     * @param nickname 昵称
     * @param emailSwith 邮件开关
     * @param msgSwith 消息开关
     * @param pushSwith 推送开关
     * @param wechatSwith 公众号开关
     * @param phonePush 手机消息推送开关
     * @param channelId 推送渠道
     * @param noDisturbTime 免打扰时间
     * @param headPortrait   头像
     * @param ring 消息铃声
     * @param language 语言
     * @param fontSize 字体号，大于0时才上传
     * @param personalInfo 个人信息
     */
    final public void updateUserInfo(String nickname, String emailSwith, String msgSwith,
                                    String pushSwith, String wechatSwith, String phonePush,
                                    String channelId, String noDisturbTime, String headPortrait, String ring,
                                    String language, int fontSize, String personalInfo, final ZYListener callback) {
        // Every profile field is sent in one setUserInfo request. Null arguments drop out of the
        // body because put with null removes the key.
        JSONObject userInfoObj = new JSONObject();
        try {
            userInfoObj.put("tenantId", sdk.tenantId + "");
            userInfoObj.put("version", "3.0.0");
            userInfoObj.put("token", sdk.getZotToken());
            userInfoObj.put("nickname", nickname);
            userInfoObj.put("msgSwitch", msgSwith);
            userInfoObj.put("pushSwitch", pushSwith);
            userInfoObj.put("emailSwitch", emailSwith);
            userInfoObj.put("wechatSwitch", wechatSwith);
            userInfoObj.put("phonePush", phonePush);
            userInfoObj.put("channelId", channelId);
            userInfoObj.put("noDisturbTime", noDisturbTime);
            // The portrait goes under the key "headProtrait", spelled as the server receives it
            // here, so renaming the key changes the request.
            userInfoObj.put("headProtrait", headPortrait);
            userInfoObj.put("ring", ring);
            userInfoObj.put("language", language);
            // fontSize is sent only when positive, and as a string: 14 becomes "14", while 0 or
            // less leaves the key out.
            if (fontSize > 0) {
                userInfoObj.put("fontSize",fontSize+"");
            }
            userInfoObj.put("personalInfo", personalInfo); //self defined obj
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlPath = sdk.getZotUrlBaseStr() + "setUserInfo";
        httpClient.enqueueJson(urlPath, userInfoObj, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String resultJsonStr) {
                JsonResultParser.ParseResult res = responseParser.parseJsonObject(resultJsonStr);
                int retcode = res.retCode;
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackRetcode(retcode, res.errorMessage);
            }
        });
    }

    /**
     * 针对租户名下的客户的触发器进行编辑
     *
     * @param triggerId 触发器编号
     * @param keyhash 设备唯一编号
     * @param attrName 属性名称
     * @param condition 触发条件
     * @param timeLimit 有效时间
     * @param status 触发器状态
     * @param remark 备注
     */
    protected final void modifyCustomerTrigger(String triggerId,String keyhash,String attrName,String condition,
                                        String timeLimit,boolean status,String remark,final ZYListener callback) {
        // Edits an existing trigger by triggerId. status is sent as the string "true" or "false",
        // not as a JSON boolean.
        JSONObject Obj = new JSONObject();
        try {
            Obj.put("tenantId", sdk.tenantId + "");
            Obj.put("version", "3.0.0");
            Obj.put("keyhash", keyhash);
            Obj.put("token", sdk.getZotToken());
            Obj.put("triggerId", triggerId);
            Obj.put("attrName", attrName);
            Obj.put("condition", condition);
            Obj.put("timeLimit", timeLimit);
            Obj.put("status", status?"true":"false");
            Obj.put("remark", remark);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlPath = sdk.getZotUrlBaseStr() + "modifyCustomerTrigger";
        httpClient.enqueueJson(urlPath, Obj, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String resultJsonStr) {
                JsonResultParser.ParseResult res = responseParser.parseJsonObject(resultJsonStr);
                int retcode = res.retCode;
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackRetcode(retcode, res.errorMessage);
            }
        });

    }


    /**
     * 针对租户名下的客户进行触发器的增加
     *
     * @param keyhash 设备唯一编号
     * @param attrName 设备属性
     * @param condition 触发条件
     * @param timeLimit 有效时间
     * @param status 状态变更
     * @param remark 设备备注
     * @param callback 返回结果
     */
    protected final void addCustomerTrigger(String keyhash, String attrName, String condition,
                                             String timeLimit, boolean status, String remark, final
                                             ZYListener.getStringInfo callback) {

        // Same fields as modifyCustomerTrigger without triggerId. The server assigns the id and
        // the listener receives it.
        JSONObject Obj = new JSONObject();
        try {
            Obj.put("tenantId", sdk.tenantId + "");
            Obj.put("version", "3.0.0");
            Obj.put("keyhash", keyhash);
            Obj.put("token", sdk.getZotToken());
            Obj.put("attrName", attrName);
            Obj.put("condition", condition);
            Obj.put("timeLimit", timeLimit);
            Obj.put("status", status?"true":"false");
            Obj.put("remark", remark);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlPath = sdk.getZotUrlBaseStr() + "addCustomerTrigger";

        httpClient.enqueueJson(urlPath, Obj, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String resultJsonStr) {
                JsonResultParser.ParseResult res = responseParser.parseJsonField("triggerId", resultJsonStr);
                int retcode = res.retCode;
                Object infoObj = res.payload;
                // The id is passed only with retcode 200 and a String payload; otherwise it is
                // null.
                String triggerId = res.retCode == 200 && infoObj instanceof String ? (String) infoObj : null;
                sdk.handleLoginCode(retcode);
                if (callback != null) {
                    callback.callBackString(triggerId,retcode,res.errorMessage);
                }
            }
        });
    }

    /**
     *  获取HttpDns解析的ip地址
     *
     * @param code 调用方唯一标识
     * @param key 目标用户key
     * @param fromNetwork 是否从网络地址获取，失败时会再以false重试一次
     * @param callback
     */
    public final void fetchHttpDnsInfo(String code, String key,boolean fromNetwork,
                                       final ZYListener.getHttpDNSInfoList callback) {
        // Whether the network address is used decides which DNS base URL sdk returns. That URL's
        // path then chooses the request format.
        String urlPath = sdk.getDNSUrlBaseStr(fromNetwork);
        // A base URL containing "app/dns/i/list" marks the newer host format, which also needs the
        // key under "id" and no endpoint suffix.
        boolean newHostFormat = urlPath.contains("app/dns/i/list");
        JSONObject obj = new JSONObject();
        try {
            obj.put("version", "3.0.0");
            // code and key are optional and are only added when non-null. There is no tenant id or
            // token in this body.
            if (code != null) {
                obj.put("code", code);
            }
            if (key != null) {
                obj.put("key", key);
                if (newHostFormat) {
                    obj.put("id", key);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Older hosts get "getHttpDNSInfo?" appended and newer ones just "?", and the body goes
        // out through enqueueGet.
        if (!newHostFormat) {
            urlPath += "getHttpDNSInfo?";
        } else {
            urlPath += "?";
        }
        final String url = urlPath;
        httpClient.enqueueGet(url, obj, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String resultJsonStr) {
                // A non-null code makes parseDnsResponse treat the lookup as a test account.
                boolean isTestAccount = code != null;
                JsonResultParser.ParseResult result = responseParser.parseDnsResponse(key, isTestAccount,
                        resultJsonStr);
                int retCode = result.retCode;
                Object infoObj = result.payload;
                String errmsg = result.errorMessage;
                boolean hasDNSInfoList = false;
                List<HttpDNSInfo> httpDNSList = null;
                if (retCode == 200 && infoObj instanceof List) {
                    httpDNSList = (List<HttpDNSInfo>) infoObj;
                    hasDNSInfoList = httpDNSList != null && httpDNSList.size() > 0;
                    if (hasDNSInfoList) {
                        HttpDNSInfo info = httpDNSList.get(0);
                        // The raw reply is cached and expires after the first entry's refresh
                        // time. A refresh time of 300 gives now plus 300000 ms, and the 1000L
                        // makes the multiplication long.
                        sdk.setDNSInfoCache(resultJsonStr);
                        //下次刷新时间
                        sdk.setDNSInfoCacheExpireTime(System.currentTimeMillis() + info.getRefreshTime()*1000L);
                    }
                }
                Log.w("ZYNetApiFunc", code +":" + key + " " + fromNetwork + "=useIP.getHttpDNSList::test::url=" + url +
                        ",retcode=" +retCode + " hadNetDNSInfo=" + hasDNSInfoList +
                        "," + errmsg + " " + resultJsonStr);
                // A network lookup on a new-format host that got no entries and a retcode of 0 or
                // less is retried once with fromNetwork false. The retry cannot retry again
                // because its fromNetwork is false.
                if (fromNetwork && !hasDNSInfoList && newHostFormat && retCode <= 0) {
                    fetchHttpDnsInfo(code, key, false, callback);
                } else {
                    // With no usable list, the cached reply is parsed instead. Only a non-empty
                    // cached list replaces the retcode, setting the message to "use last dns
                    // info". So a failed fetch with a good cache reports 200.
                    if (!hasDNSInfoList || httpDNSList == null) {
                        String cache = sdk.getDNSInfoCache();// 如果请求失败，优先使用上次本地的httpdns数据
                        if (cache != null) {
                            JsonResultParser.ParseResult res = responseParser.parseDnsResponse(key, isTestAccount, cache);
                            infoObj = res.payload;
                            if (res.retCode == 200 && infoObj instanceof List) {
                                httpDNSList = (List<HttpDNSInfo>) infoObj;
                                if (httpDNSList != null && httpDNSList.size() > 0) {
                                    retCode = res.retCode;
                                    errmsg = "use last dns info";
                                }
                            }
                        }
                    }
                    if (callback != null)
                        callback.callBackDNSInfoList(httpDNSList, retCode, errmsg);
                }
            }
        });
    }

    /**
     * 设置设备属性值，超过20条时分批上传
     *  keyhash 设备唯一编号
     *  value	设备上报属性值
     *  name	设备上报属性
     *  time	设备上报属性时间
     * @param keyhash
     * @param values
     * @param callback
     */
    protected final void uploadDevAttrs(String keyhash, List<DeviceAttr> values, final ZYListener
          callback){
        // A null or empty list is rejected locally with 202 "no attrs" and nothing is sent.
        if(values == null || values.size() == 0) {
            if(callback !=null)
               callback.callBackRetcode(202,"no attrs");
            return;
        }
        int size = values.size();
        //本地长度限制 20
        if(size > 20 ) {
            int count = size / 20;
            int i=0;
            while(i < count) {
                List<DeviceAttr> partValues = values.subList(i*20, (i+1)* 20);
                uploadDevAttrs(keyhash, partValues, callback);
                i++;
            }
            int end = count * 20;
            if(size % 20 > 0) {
                values = values.subList(end, size);
            } else {
                return;
            }
        }
        JSONObject Obj = new JSONObject();
        try {
            Obj.put("tenantId", sdk.tenantId + "");
            Obj.put("version", "3.0.0");
            Obj.put("keyhash", keyhash);
            Obj.put("token", sdk.getZotToken());
            //每个属性的上报时间
            if (values != null && values.size() > 0) {
                JSONArray list = new JSONArray();
                // Each attribute becomes an object with name, value and time, so the server gets a
                // timestamp for every value.
                for (DeviceAttr at : values) {
                    JSONObject data = new JSONObject();
                    data.put("name", at.getName());
                    data.put("value", at.getValue());
                    data.put("time", at.getTimestamp());
                    list.put(data);
                }
                Obj.put("attrsWithTime", list);
            } else {
                if (callback != null) {
                    callback.callBackRetcode(202,"请选择要上传的属性值");
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlPath = sdk.getZotUrlBaseStr() + "setDevAttrsWithTime";
        httpClient.enqueueJson(urlPath, Obj, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String resultJsonStr) {
                JsonResultParser.ParseResult res = responseParser.parseJsonObject(resultJsonStr);
                int retcode = res.retCode;
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackRetcode(retcode,res.errorMessage);
            }
        });
    }

    /**
     * 绑定设备组到用户组，需要对设备组有绑定权限
     * @param devGroupId
     * @param isUserGroup
     * @param userGroupId
     * @param callback
     */
    public final void authorizeDevGroup(final String devGroupId,boolean isUserGroup, final String userGroupId, final ZYListener callback) {
        // Rejected locally with 202 when devGroupId is null or empty. isUserGroup is sent as "1"
        // or "0".
        if (devGroupId == null || devGroupId.length() == 0) {
            if (callback != null)
                callback.callBackRetcode(202,"invalid params");
            return;
        }
        JSONObject obj = createParams(new String[]{"devGroupId", "isUserGroup", "userGroupId"}, new String[]{devGroupId, isUserGroup?"1":"0", userGroupId});
        String urlPath = sdk.getZotUrlBaseStr() + "authorizeDevGroupToUserGroup";
        httpClient.enqueueJson(urlPath, obj, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(final String resultJsonStr) {
                JsonResultParser.ParseResult res = responseParser.parseJsonObject(resultJsonStr);
                int retcode = res.retCode;
                Object retMsg = res.payload;
                sdk.handleLoginCode(retcode);
                if (callback != null) {
                    callback.callBackRetcode(retcode,
                            res.errorMessage == null ? String.valueOf(retMsg) : res.errorMessage);
                }
            }
        });
    }

    /**
     * 将设备从设备组中剔除
     * @param groupId
     * @param keyhash
     * @param callback
     */
    public final void removeDevFromGroup(String groupId, String keyhash, final ZYListener callback) {
        // Rejected locally with 202 when keyhash is null or empty. groupId is not checked.
        if (keyhash == null || keyhash.length() == 0) {
            if (callback != null)
                callback.callBackRetcode(202,"invalid params");
            return;
        }
        JSONObject obj = createParams(new String[]{"groupId","keyhash"}, new String[]{groupId, keyhash});
        String urlPath = sdk.getZotUrlBaseStr() + "deleteDevFromDeviceGroup";
        httpClient.enqueueJson(urlPath, obj, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(final String resultJsonStr) {
                JsonResultParser.ParseResult res = responseParser.parseJsonObject(resultJsonStr);
                int retcode = res.retCode;
                Object retMsg = res.payload;
                sdk.handleLoginCode(retcode);
                if (callback != null) {
                    callback.callBackRetcode(retcode,
                            res.errorMessage == null ? String.valueOf(retMsg) : res.errorMessage);
                }
            }
        });
    }

    /**
     *  将设备加入到设备组
     * @param groupId
     * @param keyhash
     * @param callback
     */
    public final void inviteDevToGroup(String groupId, String keyhash, final ZYListener callback) {
        // Adds a device to a device group through inviteDevJoinDeviceGroup, with the same keyhash
        // check and message fallback.
        if (keyhash == null || keyhash.length() == 0) {
            if (callback != null)
                callback.callBackRetcode(202,"invalid params");
            return;
        }
        JSONObject obj = createParams(new String[]{"groupId", "keyhash"}, new String[]{groupId, keyhash});
        String urlPath = sdk.getZotUrlBaseStr() + "inviteDevJoinDeviceGroup";
        httpClient.enqueueJson(urlPath, obj, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(final String resultJsonStr) {
                JsonResultParser.ParseResult res = responseParser.parseJsonObject(resultJsonStr);
                int retcode = res.retCode;
                Object retMsg = res.payload;
                sdk.handleLoginCode(retcode);
                if (callback != null) {
                    callback.callBackRetcode(retcode,
                            res.errorMessage == null ? String.valueOf(retMsg) : res.errorMessage);
                }
            }
        });
    }


    /**
     * 解除对应租户的公众号绑定
     * @param callback
     */
    public final void removeWechatPublic(final ZYListener callback) {
        // The body holds only the tenant, version and token, so the binding removed belongs to the
        // logged-in user.
        JSONObject Obj = new JSONObject();
        try {
            Obj.put("tenantId", sdk.tenantId + "");
            Obj.put("version", "3.0.0");
            Obj.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlPath = sdk.getZotUrlBaseStr() + "wechatRemovePublic";

        httpClient.enqueueJson(urlPath, Obj, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(final String resultJsonStr) {
                JsonResultParser.ParseResult res = responseParser.parseJsonObject(resultJsonStr);
                int retcode = res.retCode;
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackRetcode(retcode,res.errorMessage);
            }
        });
    }
    /**
     * 删除设备结构树
     * @param node
     * @param callback
     */
    protected final void deleteLevelTree2(CategoryLevelTreeNode node, final ZYListener callback) {
        JSONObject Obj = new JSONObject();
        try {
            Obj.put("tenantId", sdk.tenantId + "");
            Obj.put("version", "3.0.0");
            Obj.put("token", sdk.getZotToken());
            // Levels are nested. A node at level 3 sends level, level1, level2 and level3, while
            // level 0 sends only "level":0. A null node sends just the tenant, version and token.
            if(node != null){
                int level = node.getLevel();
                Obj.put("level", level);
                if(level > 0){
                    Obj.put("level1", node.getLevel1());
                    if(level >= 2){
                        Obj.put("level2", node.getLevel2());
                        if(level >= 3){
                            Obj.put("level3", node.getLevel3());
                            if(level >= 4){
                                Obj.put("level4", node.getLevel4());
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlPath = sdk.getZotUrlBaseStr() + "deleteLevelTreeToB";

        httpClient.enqueueJson(urlPath, Obj, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(final String resultJsonStr) {
                JsonResultParser.ParseResult res = responseParser.parseJsonObject(resultJsonStr);
                int retcode = res.retCode;
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackRetcode(retcode,res.errorMessage);
            }
        });
    }

    /**
     * 设置设备结构树节点类型 TO B
     * @param keyhash
     * @param nodeType
     * @param callback
     */
    protected final void setDevLevelNodeType( String keyhash, int nodeType, final ZYListener
            callback) {
        // nodeType is sent as a JSON number for the device keyhash.
        JSONObject Obj = new JSONObject();
        try {
            Obj.put("tenantId", sdk.tenantId + "");
            Obj.put("version", "3.0.0");
            Obj.put("keyhash", keyhash);
            Obj.put("token", sdk.getZotToken());
            Obj.put("nodeType", nodeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlPath = sdk.getZotUrlBaseStr() + "setDevLevelNodeTypeToB";

        httpClient.enqueueJson(urlPath, Obj, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(final String resultJsonStr) {
                JsonResultParser.ParseResult res = responseParser.parseJsonObject(resultJsonStr);
                int retcode = res.retCode;
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackRetcode(retcode,res.errorMessage);
            }
        });
    }


    /**
     * 创建设备组
     *
     * @param groupName 新建设备组名称
     * @param callback  groupid
     */
    public final void createDeviceGroup(String groupName, final ZYListener.getStringInfo callback) {
        // The new group's id comes back in the groupId field of the reply.
        JSONObject obj = createParams(new String[]{"groupName"}, new String[]{groupName});
        String urlPath = sdk.getZotUrlBaseStr() + "createDeviceGroup";
        httpClient.enqueueJson(urlPath, obj, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(final String resultJsonStr) {
                JsonResultParser.ParseResult result = responseParser.parseJsonField("groupId", resultJsonStr);
                int retcode = result.retCode;
                Object retMsg = result.payload;
                sdk.handleLoginCode(retcode);
                if (callback != null) {
                    // On 200 the listener gets the payload as the id and the raw body as the
                    // message. Otherwise it gets null and errorMessage, or the payload as text.
                    if (retcode == 200) {
                        callback.callBackString((String) retMsg, retcode, resultJsonStr);
                    } else {
                        callback.callBackString(null, retcode,
                                result.errorMessage == null ? String.valueOf(retMsg) : result.errorMessage);
                    }
                }
            }
        });
    }



}
