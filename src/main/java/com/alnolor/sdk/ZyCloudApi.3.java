package com.alnolor.sdk;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.ChargeOrderInfo;
import com.alnolor.sdk.utils.HttpRequestManager;
import com.alnolor.sdk.utils.ZyItJsonParser;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thin wrappers over the cloud endpoints. Each method builds a JSON body and posts it
 * asynchronously through httpClient to getZotUrlBaseStr() plus an endpoint name. It returns at
 * once, and the outcome reaches the caller only through the listener as a retcode and message.
 * Most methods also pass the retcode to sdk.handleLoginCode, so login-state codes are handled in
 * one place.
 */
public class ZyCloudApi {
    ZyItJsonParser responseParser;
    private ZYBaseSDK sdk;
    private HttpRequestManager httpClient;
    //预开户迁移用户
    public final void openMoveDevToUser(String keyhash, String authUserId, final ZYListener callback) {

        JSONObject params = new JSONObject();
        try {
            // tenantId is concatenated with "" so it is always sent as a JSON string, not a
            // number.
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
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                // In the two migration methods the listener is told first and handleLoginCode runs
                // after. The listener therefore sees the result before the SDK reacts to a
                // login-state code.
                if (callback != null)
                    callback.callBackRetcode(retcode, result.errorMessage);
                sdk.handleLoginCode(retcode);
            }

        });
    }

    //迁移用户
    protected final void moveDevToUser(String password, String keyhash, String account,
                                       final ZYListener callback) {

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

                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                if (callback != null)
                    callback.callBackRetcode(retcode, result.errorMessage);
                sdk.handleLoginCode(retcode);
            }
        });
    }

    //设置绑定用户从属关系
    protected final void setLevelCorresponding(String level1, String level2, String level3,
                                               String level4, final ZYListener callback) {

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

                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                // From here on, handleLoginCode runs before the listener, which is the reverse of
                // the two migration methods above. Keep each method's order when editing, since
                // listeners may observe SDK state.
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
        // Only groupId is checked. A null or empty value is answered locally with 202 "invalid
        // params" and no request is sent. With a null callback the call simply does nothing.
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
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                Object data = result.payload;
                sdk.handleLoginCode(retcode);
                // The server's error message is preferred. When it is null, the payload is
                // reported as text instead. If the payload is also null, String.valueOf yields the
                // literal "null".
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
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
            params.put("keyhash", keyhash);
            // The mark parameter travels under the JSON name "chargeMark". The server reads that
            // key, not the parameter name.
            params.put("chargeMark", mark);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlStr = sdk.getZotUrlBaseStr() + "deleteCharge";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {

            @Override
            public void onResult(String responseBody) {
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackRetcode(retcode, result.errorMessage);
            }
        });
    }
    public final void deleteDeviceGroup(String groupId, final ZYListener
            callback) {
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
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(responseBody);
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
        // Unlike the other calls, this body carries no token, and the retcode is never passed to
        // handleLoginCode. The listener receives only the retcode and message; a parsed
        // ChargeOrderInfo is not handed on.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            // orderId is sent as "chargeId" and account as "phoneNum". Keep these key names even
            // if the parameters are renamed.
            params.put("chargeId", orderId);
            params.put("phoneNum", account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The endpoint is spelled "buySMSChargeNo", which differs from the method name. The server
        // path must keep this exact casing.
        String urlStr = sdk.getZotUrlBaseStr() + "buySMSChargeNo";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {

            @Override
            public void onResult(String responseBody) {
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                Object data = result.payload;
                if (retcode == 200 && data instanceof ChargeOrderInfo) {
                    ChargeOrderInfo chargeOrderInfo = (ChargeOrderInfo) data;
                    if ("SUCCESS".equals(chargeOrderInfo.getReturnCode())) {
                        "SUCCESS".equals(chargeOrderInfo.getResultCode());
                    }
                }
                if (listener != null)
                    listener.callBackRetcode(retcode, result.errorMessage);
            }
        });
    }

    public final void quitUserGroup(String groupId, final ZYListener callback) {
        if (groupId == null || groupId.length() == 0) {
            if (null != callback) {
                callback.callBackRetcode(202, "invalid params");
            }
            return;
        }
        JSONObject params = createParams(new String[]{"groupId"}, new String[]{groupId});
        // The server endpoint is "quitFromUserGroup", not the method name.
        String urlStr = sdk.getZotUrlBaseStr() + "quitFromUserGroup";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {

            @Override
            public void onResult(String responseBody) {
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(responseBody);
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
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
            params.put("keyhash", keyhash);
            // emailAddr is sent under the key "email".
            params.put("email", emailAddr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlStr = sdk.getZotUrlBaseStr() + "setPushEmail";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {

            @Override
            public void onResult(String responseBody) {

                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                sdk.handleLoginCode(retcode);
                if (listener != null)
                    listener.callBackRetcode(retcode, result.errorMessage);
            }
        });
    }


    public final void authorizeDevToUserGroup(String userGroupId, String keyhash, final ZYListener callback) {
        // Only keyhash is validated. userGroupId is passed to createParams as given, even when
        // null or empty.
        if (keyhash == null || keyhash.length() == 0) {
            if (null != callback) {
                callback.callBackRetcode(202, "invalid params");
            }
            return;
        }
        // Names and values are given as parallel arrays, so their order must match: "userGroupId"
        // pairs with userGroupId and "keyhash" pairs with keyhash.
        JSONObject params = createParams(new String[]{"userGroupId", "keyhash"}, new String[]{userGroupId, keyhash});
        String urlStr = sdk.getZotUrlBaseStr() + "authorizeDevToUserGroup";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {

            @Override
            public void onResult(String responseBody) {
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(responseBody);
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
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(responseBody);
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
        // As with the group variants, only keyhash is checked. userId is not validated here.
        if (keyhash == null || keyhash.length() == 0) {
            if (null != callback) {
                callback.callBackRetcode(202, "invalid params");
            }
            return;
        }
        // The "userId" and "keyhash" names line up by position with the values array.
        JSONObject params = createParams(new String[]{"userId", "keyhash"}, new String[]{userId, keyhash});
        String urlStr = sdk.getZotUrlBaseStr() + "authorizeDevToInstallopUser";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {

            @Override
            public void onResult(String responseBody) {
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(responseBody);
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
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(responseBody);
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
        if (keyhash == null || keyhash.length() == 0) {
            if (null != callback) {
                callback.callBackRetcode(202, "invalid params");
            }
            return;
        }
        JSONObject params = createParams(new String[]{"userGroupId", "keyhash"}, new String[]{userGroupId, keyhash});
        // The server path is "userGroupBindDev", which does not mirror the method name.
        String urlStr = sdk.getZotUrlBaseStr() + "userGroupBindDev";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseBody) {
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(responseBody);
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

        if (keyhash == null || keyhash.length() == 0) {
            if (null != callback) {
                callback.callBackRetcode(202, "invalid params");
            }
            return;
        }
        JSONObject params = createParams(new String[]{"userGroupId", "keyhash"}, new String[]{userGroupId, keyhash});
        // The server path is "userGroupUnBindDev".
        String urlStr = sdk.getZotUrlBaseStr() + "userGroupUnBindDev";
        httpClient.enqueueJson(urlStr, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String responseBody) {
                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(responseBody);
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

                ZyItJsonParser.ParseResult result = responseParser.parseJsonObject(responseBody);
                int retcode = result.retCode;
                // On success handleLoginCode runs twice: first with 200, then with -20000 after
                // the listener has been told. The listener therefore runs while the SDK still
                // treats the user as logged in.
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
}
