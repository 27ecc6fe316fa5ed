package com.alnolor.sdk;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.AuthorityEntity;
import com.alnolor.sdk.entity.ChargeOrderInfo;
import com.alnolor.sdk.entity.UserBaseInfoEntity;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call builds a JSON body, posts it to the SDK base URL plus an endpoint name, and reports
 * the parsed retCode and error message to the listener. Apart from a few noted exceptions, each
 * callback also passes retCode to handleLoginCode.
 */
public class ZyCloudApi {
    private ZYBaseSDK sdk;
    com.alnolor.sdk.utils.ZyItJsonParser parser;
    private com.alnolor.sdk.utils.HttpRequestManager httpClient;

    /**
     * The caller's listener is notified whatever the retCode. Local state is updated only on 200.
     */
    protected final void registDev(final String keyhash, String devTypeId, final ZYListener listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            // tenantId is sent as a string. The protocol version is fixed at "3.0.0" in every
            // request built here.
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
                com.alnolor.sdk.utils.ZyItJsonParser.ParseResult parsed = parser.parseJsonObject(responseJson);
                int retCode = parsed.retCode;
 
                sdk.handleLoginCode(retCode);
                if (retCode == 200) {
                    sdk.addAuthority(keyhash, new AuthorityEntity(0));
                    sdk.getDevAttrListForNoGlobal(keyhash , null);
                    // Global listeners get the keyhash as their second argument, while the
                    // caller's listener below gets the error message instead. Both are called only
                    // after authority and attributes are set up.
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
                com.alnolor.sdk.utils.ZyItJsonParser.ParseResult parsed = parser.parseJsonObject(responseJson);
                int retCode = parsed.retCode;

                sdk.handleLoginCode(retCode);
                // 411: cloud data was reset but the offline device could not be notified; reported as success
                if(retCode == 411) {
                    parsed.errorMessage = "设备云端数据重置成功，但是设备离线无法通知";
                    retCode = 200;
                }
                // Also runs for a 411, since it was turned into 200 above, so local authorities
                // and attributes are dropped even when the offline device was never told; the
                // caller never sees 411.
                if (retCode == 200) {
                    sdk.removeAuthorities(keyhash);
                    sdk.devAttrs.remove(keyhash);
                }

                if (listener != null) {
                    listener.callBackRetcode(retCode, parsed.errorMessage);
                }
            }
        });
    }

    /**
     * On any failure the listener gets false for all three flags and a null phone.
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
                com.alnolor.sdk.utils.ZyItJsonParser.ParseResult parsed = parser.parseJsonObject(responseJson);
                Object result = parsed.payload;
                int retCode = parsed.retCode;

                sdk.handleLoginCode(retCode);
                if (retCode == 200 && result != null && result instanceof JSONObject) {

                    JSONObject jsonObject1 = (JSONObject) result;
                    boolean online = jsonObject1.optBoolean("online");
                    boolean bind = jsonObject1.optBoolean("bind");
                    boolean admin = jsonObject1.optBoolean("admin");
                    String adminPhone = jsonObject1.optString("user");
                    // Admin status grants level-0 authority locally. A non-admin answer does not
                    // remove an existing authority.
                    if(admin){
                        sdk.addAuthority(keyhash , new AuthorityEntity(0));
                    }
                    // The device is only ever marked online here. An offline answer leaves the
                    // earlier state untouched.
                    if(online){
                        setDevOnline(keyhash , online ? "1" : "0");
                    }
                    listener.callBackState(bind, online, admin, adminPhone, retCode,parsed.errorMessage);
                } else {
                    if (listener != null) {
                        listener.callBackState(false, false, false, null, retCode,parsed.errorMessage);
                    }
                }
            }
        });
    }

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
                com.alnolor.sdk.utils.ZyItJsonParser.ParseResult parsed = parser.parseAuthorityShare(responseJson);
                // Both parsers read the same response, but only the first parser's retCode decides
                // success. Either list stays null unless retCode is 200 and its payload is a List.
                com.alnolor.sdk.utils.ZyItJsonParser.ParseResult parsed2 = parser.parseTempShares(responseJson);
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
                if (listener != null) {
                    listener.callBackUserList(authorityShareList, tempShareList, retCode, parsed.errorMessage);
                }
                // Unlike the other calls, this one notifies the listener before handleLoginCode
                // runs.
                sdk.handleLoginCode(retCode);
            }
        });

    }

    /**
     * This call never passes retCode to handleLoginCode, so a login-related code here does not
     * reach the SDK's login handling.
     */
    public final void getForgetPwdVerify(String account, String type, final ZYListener.getVerifyCodeResult listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("token", sdk.getZotToken());
            jsonObject.put("account", account);
            jsonObject.put("password", type);
            // signJson runs after every field is put, so any new field must be added above it to
            // be in the object when it runs.
            sdk.signJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "getForgetPwdVerify";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseJson) {
                com.alnolor.sdk.utils.ZyItJsonParser.ParseResult parsed = parser.parseRawJson(responseJson);
                Object result = parsed.payload;
                int retCode = parsed.retCode;

                if (listener != null) {
                    if (retCode == 200 && result instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) result;
                        // sendMode is true when the server sends 0 or omits the field, because
                        // optInt falls back to 0.
                        boolean sendMode = jsonObject.optInt("sendMode") == 0;
                        int smsRemain = jsonObject.optInt("smsRemain");
                        String accountResult = jsonObject.optString("account");

                        listener.callBackVerify(sendMode, smsRemain, accountResult, retCode,parsed.errorMessage);
                    } else {
                        // The failure defaults are true, 999 and null here but false and 999 in
                        // getModifyAccountVerify. Listeners may rely on these values, so keep each
                        // as it is.
                        listener.callBackVerify(true, 999, null, retCode,parsed.errorMessage);
                    }
                }
            }
        });
    }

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
                com.alnolor.sdk.utils.ZyItJsonParser.ParseResult parsed = parser.parseRawJson(responseJson);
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
        // A null or empty keyhash is answered with 202 "invalid params" and no request is sent.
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
                com.alnolor.sdk.utils.ZyItJsonParser.ParseResult parsed = parser.parseUserBaseInfo(responseJson);
                Object result = parsed.payload;
                int retCode = parsed.retCode;
                UserBaseInfoEntity jsonObject1 = result instanceof UserBaseInfoEntity ? (UserBaseInfoEntity) result : null;

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    if (result instanceof UserBaseInfoEntity) {
                        // With no error message, the text falls back to String.valueOf(result),
                        // which is "null" when nothing was parsed.
                        listener.callBack(jsonObject1, retCode, parsed.errorMessage != null ? parsed.errorMessage : String.valueOf(result));
                    } else {
                        listener.callBack(null, retCode, parsed.errorMessage != null ? parsed.errorMessage : String.valueOf(result));
                    }
                }
            }
        });
    }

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
                com.alnolor.sdk.utils.ZyItJsonParser.ParseResult parsed = parser.parseControlTaskRets(responseJson);
                Object result = parsed.payload;
                int retCode = parsed.retCode;

                List entities = null ;
                // Unlike the other list calls, the list is passed on whenever the parser yields
                // one, whatever the retCode.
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
                com.alnolor.sdk.utils.ZyItJsonParser.ParseResult parsed = parser.parseTimedTasks(keyhash, responseJson);
                int retCode = parsed.retCode;
                Object task = parsed.payload;
                List entities = null ;
                // Entities stay null unless retCode is 200 and the payload is a List.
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
     * The response goes straight to the caller's callback, unparsed and without handleLoginCode.
     * The request uses the phone's own keyhash and no token.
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
                com.alnolor.sdk.utils.ZyItJsonParser.ParseResult parsed = parser.parseJsonField("switch", responseJson);
                int retCode = parsed.retCode;
                Object result = parsed.payload;
                // Null unless retCode is 200 and the payload is a String.
                String switch_ = parsed.retCode == 200 && result instanceof String ? (String) result : null;

                sdk.handleLoginCode(retCode);
                if (listener != null)
                    listener.callBackTriggerSwitch(triggerId, com.alnolor.sdk.utils.ValueParser.parseBoolean(switch_), retCode, parsed.errorMessage);

            }
        });
    }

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
                com.alnolor.sdk.utils.ZyItJsonParser.ParseResult parsed = parser.parseChargeOrder(responseJson);
                Object result = parsed.payload;
                int retCode = parsed.retCode;
                ChargeOrderInfo orderInfo = null;
                boolean state = false;
                if (retCode == 200 && result instanceof ChargeOrderInfo) {
                    orderInfo = (ChargeOrderInfo) result;
                    // Success needs both codes to equal "SUCCESS". The order is still handed to
                    // the listener when either code differs, with state false.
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

    protected final void addDevMultiControl(String keyhash, String attrname, String value, int second, String remark, String sceneId, final ZYListener.getStringInfo listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("keyhash", keyhash);
            jsonObject.put("token", sdk.getZotToken());
            jsonObject.put("attrName", attrname);
            jsonObject.put("attrValue", value);
            // interval is sent as the raw int from the second parameter.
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
                // The returned multiControlId is passed on only with a 200 retCode and a String
                // payload; otherwise the listener gets null.
                com.alnolor.sdk.utils.ZyItJsonParser.ParseResult parsed = parser.parseJsonField("multiControlId", responseJson);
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

}
