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
import com.alnolor.sdk.utils.ZyItJsonParser;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton front for the cloud HTTP endpoints. Every request carries tenantId and version
 * "3.0.0", and most also carry the current token. Every response passes its retCode to
 * sdk.handleLoginCode before any caller callback runs.
 */
public class ZyCloudApi {

    private static ZyCloudApi instance;
    private ZYBaseSDK sdk;
    ZyItJsonParser responseParser;
    private HttpRequestManager httpClient;

    private ZyCloudApi(ZYBaseSDK sdkinstance) {
        this.sdk = sdkinstance;
        this.responseParser = ZyItJsonParser.getInstance();
        this.httpClient = HttpRequestManager.getInstance(sdkinstance);
    }

    /**
     * Only one instance is ever built, but sdk and httpClient are rebound on every call. Callbacks
     * read the sdk field when the response arrives, so a call made in between means the response
     * is handled with the newer SDK.
     */
    protected static ZyCloudApi getInstance(ZYBaseSDK sdkinstance) {
        if (instance == null) {
            instance = new ZyCloudApi(sdkinstance);
        }
        instance.sdk = sdkinstance;
        instance.httpClient = HttpRequestManager.getInstance(sdkinstance);
        // The app context and the message language are captured only the first time a context is
        // seen. Later calls with another locale do not change useChinese.
        if (sdkinstance.context != null && ZyItJsonParser.appContext == null) {
            ZyItJsonParser parser = instance.responseParser;
            Context context = sdkinstance.context;
            if (context != null) {
                try {
                    // appContext is set before the locale is read, so if the locale lookup throws,
                    // this block is never retried.
                    ZyItJsonParser.appContext = context.getApplicationContext();
                    String language = context.getResources().getConfiguration().locale.getLanguage();
                    if (language != null) {
                        // Chinese locales get Chinese response messages
                        parser.useChinese = language.indexOf("zh") >= 0 || language.indexOf("cn") >= 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return instance;
    }

    /***********************************private methods ************************************************/
    private JSONObject createParams(String[] key, String[] value) {
        JSONObject params = new JSONObject();
        try {
            // Values all go out as strings. For example, getDeviceGroupList(0, 20) sends
            // "skip":"0" and "limit":"20", while getDevListWithAttrs sends numbers.
            params.put("tenantId", "" + sdk.tenantId);
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
            for (int i = 0, num = value.length; i < num; i++) {
                String k = key[i];
                String v = value[i];
                if (k != null) params.put(k, v);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the key names are logged; the values and the token are not.
        Log.w("Test", "createParamsWithTokenValue:" + Arrays.toString(key));
        return params;
    }

    /**
     * NetUtil is shared, so appId, appSecret and baseUrl set here stay in place for every later
     * NetUtil user.
     */
    private void sendFeedback2(String content, String contact, ZYListener callback) {
        NetUtil netutil = NetUtil.getInstance();
        NetUtil netInstance = NetUtil.getInstance();
        String appId = sdk.getAppId();
        String appKey = sdk.getSignSecret();
        netInstance.appId = appId;
        netInstance.appSecret = appKey;
        NetUtil netInstance1 = NetUtil.getInstance();
        String ltbURL = sdk.getNewFMSNewtonBaseUrlWithDNSDomain();
        // The base URL is replaced only when the SDK value contains ":". Otherwise the earlier
        // baseUrl stays and "feedback" is appended to it.
        if (ltbURL != null && ltbURL.contains(":")) {
            netInstance1.baseUrl = ltbURL;
        }
        String userId = sdk.getZotUserId();
        CodeFeedbackListener blockDataSuccessCallback = new CodeFeedbackListener(this, callback, content, contact);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("content", content);
        params.put("contact", contact);
        params.put("type", 1);
        params.put("image", null);
        params.put("keyhash", null);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("get", "0");
        netutil.requestAsync(netutil.baseUrl + "feedback", "POST", null, params, blockDataSuccessCallback);
    }

    /**
     * Copies the device's online flag ("1" or "0") into the cached attribute and merges the device
     * into the SDK. A missing or unparsable "expire_time@zot" leaves expire at 0, which keeps the
     * cached timestamp.
     */
    private static void updateDeviceOnline(final DeviceInfoEntity dev) {
        if (dev == null || dev.getKeyhash() == null) return;
        String keyhash = dev.getKeyhash();
        String online = dev.getOnline() ? "1" : "0";
        String khExpire = "expire_time@zot";
        long expire = 0;
        String expireTmp = dev.getOneAttrValue(khExpire);
        if (expireTmp != null) {
            try {
                expire = Long.parseLong(expireTmp);
            } catch (Exception e) {
            }
        }
        setDeviceAttr(keyhash, online, expire);
        ZYBaseSDK.instance.mergeDevice(dev);
    }

    /**
     * Timestamp 0 means the cached timestamp is left unchanged.
     */
    private static void setDeviceOnline(String keyhash, String online) {
        setDeviceAttr(keyhash, online, 0L);
    }

    /**
     * A new attribute named "online@zot" is created only when none is cached for the keyhash; an
     * existing one keeps its name. The timestamp is overwritten only when it is greater than 0.
     * The result is written to devAttrs and also passed to putDevAttr.
     */
    private static void setDeviceAttr(String keyhash, String value, long timestamp) {
        if (keyhash == null) return;
        DeviceAttr devAttr = ZYBaseSDK.instance.devAttrs.get(keyhash);
        if (devAttr == null) {
            devAttr = new DeviceAttr();
            devAttr.setName("online@zot");
        }
        devAttr.setValue(value);
        if (timestamp > 0) devAttr.setTimestamp(timestamp);
        ZYBaseSDK.instance.devAttrs.put(keyhash, devAttr);
        ZYBaseSDK.instance.putDevAttr(keyhash, devAttr);
    }


    /**
     * 脸书登录
     *
     * @param oauthUserId
     * @param facebookToken
     * @param callback
     */
    private void facebookLogin(final String oauthUserId, final String facebookToken, final ZYListener.getUserToken callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("facebookToken", facebookToken);
            params.put("facebookOauthUserId", oauthUserId);
            params.put("keyhash", sdk.getPhoneKeyhash());
            // Signing is the last step of building the params; add new fields above it.
            sdk.signJson(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "facebookOauthAutoLogin";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String s) {
                ZyItJsonParser.ParseResult result = responseParser.parseToken(s);
                int code = result.retCode;
                ZYUserToken token = null;
                // The callback always runs, with a null token when the payload is not a
                // ZYUserToken.
                if (result.payload != null && result.payload instanceof ZYUserToken) {
                    token = (ZYUserToken) result.payload;
                }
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
        // If a put throws, the request is still sent with the fields set so far.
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
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(s);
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
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(s);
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
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
            params.put("account", account);
            params.put("password", password);
            params.put("verifyCode", verifyCode);
            // Unlike the other requests here, this one is both token-bearing and signed.
            sdk.signJson(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "forgetPwdAndSet";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String s) {
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(s);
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
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(s);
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
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(s);
                int code = result.retCode;

                // The login code is handled first; the cached device is removed only on 200.
                sdk.handleLoginCode(code);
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
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(s);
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
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(s);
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
                ZyItJsonParser.ParseResult result = responseParser.parseChargeOrder(s);
                int code = result.retCode;
                ChargeOrderInfo clo = null;
                // The parsed order stays here; the callback receives only the code and the
                // message.
                if (code == 200 && result.payload instanceof ChargeOrderInfo) {
                    clo = (ChargeOrderInfo) result.payload;
                    if ("SUCCESS".equals(clo.getReturnCode())) {
                        if ("SUCCESS".equals(clo.getResultCode())) {

                        }
                    }

                }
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
                ZyItJsonParser.ParseResult result = responseParser.parseDeviceListWithAttrs(s);
                int code = result.retCode;
                List<DeviceInfoEntity> list = null;
                // clearAuthorities runs on every successful call, before this page's devices are
                // added back.
                if (result.retCode == 200 && result.payload instanceof List) {
                    sdk.clearAuthorities();
                    list = (List<DeviceInfoEntity>) result.payload;
                    for (int i = 0, num = list.size(); i < num; i++) {
                        DeviceInfoEntity dev = list.get(i);
                        AuthorityEntity auth = dev.getAuthority();
                        int level = dev.getLevel();
                        boolean b = false;
                        // Two cases get an AuthorityEntity(0): a level-1 device with no authority,
                        // and any nodeType-1 device. All others register their full authority
                        // list.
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

                        // Online state is cached per device, and saveDevices runs once after the
                        // whole page.
                        if (dev != null) updateDeviceOnline(dev);
                    }
                    sdk.saveDevices();
                }
                sdk.handleLoginCode(code);
                if (callback != null) {
                    // list is null unless the code is 200 and the payload is a List.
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
        JSONObject params = createParams(new String[]{"skip", "limit"}, new String[]{String.valueOf(skip), String.valueOf(limit)});
        String url = sdk.getZotUrlBaseStr() + "getDeviceGroupList";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String s) {
                ZyItJsonParser.ParseResult result = responseParser.parseGroups(false, s);
                int code = result.retCode;
                List list = null;
                if (code == 200 && result.payload instanceof List) {
                    list = (List) result.payload;
                }
                sdk.handleLoginCode(code);
                if (callback != null) {
                    if (code == 200 && list != null) {
                        // On success the third argument is the raw response body, not a message.
                        callback.callBackList(list, code, s);
                    } else {
                        // Without an errorMessage the payload is stringified, so a null payload
                        // reaches the caller as "null".
                        String msg = result.errorMessage != null ? result.errorMessage : String.valueOf(result.payload);
                        callback.callBackList(null, code, msg);
                    }
                }
            }
        });
    }

}
