package com.alnolor.sdk;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.ZYAuthUser;
import com.alnolor.sdk.entity.ZYUserToken;
import com.alnolor.sdk.utils.HttpRequestManager;
import com.alnolor.sdk.utils.ZyItJsonParser;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON bodies for cloud endpoints, posts them through httpClient and hands parsed results
 * to ZYListener callbacks. Each endpoint name is appended to sdk.getZotUrlBaseStr().
 */
public class ZyCloudApi {
    private HttpRequestManager httpClient;
    ZyItJsonParser responseParser;
    private ZYBaseSDK sdk;

    /**
     * The listener may be null. The request is still sent and only the callback is skipped.
     */
    protected final void addScene(String sceneName, String sceneType, String remark, final ZYListener.getStringInfo listener) {
        JSONObject jsonData = new JSONObject();
        // If a put throws, the stack trace is printed and the request is still sent with the
        // fields added before the failure.
        try {
            // tenantId is concatenated with "" so it is always sent as a JSON string, whatever its
            // numeric type.
            jsonData.put("tenantId", sdk.tenantId + "");
            jsonData.put("version", "3.0.0");
            jsonData.put("sceneName", sceneName);
            jsonData.put("sceneType", sceneType);
            jsonData.put("remark", remark);
            // The current session token is read when the body is built, not when the request is
            // sent.
            jsonData.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reqUrl = sdk.getZotUrlBaseStr() + "addScene";
        httpClient.enqueueJson(reqUrl, jsonData, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                ZyItJsonParser.ParseResult jsonResult = responseParser.parseJsonField("sceneId", result);
                int retcode = jsonResult.retCode;
                String sceneId = null;
                // sceneId is passed on only for retCode 200 with a String payload. Every other
                // outcome gives the listener null with the retcode.
                if (jsonResult.retCode == 200 && jsonResult.payload instanceof String) {
                    sceneId = (String) jsonResult.payload;
                }
                // handleLoginCode sees the retcode before the listener does. Login state is
                // therefore already updated when the caller's callback runs.
                sdk.handleLoginCode(retcode);
                if (listener != null) {
                    listener.callBackString(sceneId, retcode, jsonResult.errorMessage);
                }
            }
        });
    }

    /**
     * Sends tempShareId, authority and remark as given. Unlike the authorize calls, authority gets
     * no shareTime defaulting here.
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
                ZyItJsonParser.ParseResult jsonResult = responseParser.parseRawJson(result);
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
        String authorityTemp = authority;
        JSONObject jsonData = new JSONObject();
        try {
            // An authority that is null, blank or has no "{" is replaced by a default object with
            // type "0" and the current time in whole seconds, e.g.
            // {"type":"0","shareTime":"12345"}. An authority that already contains "shareTime"
            // anywhere is sent unchanged.
            if (authority == null || authority.trim().length() == 0 || !authority.contains("{")) {
                authorityTemp = "{\"type\":\"0\",\"shareTime\":\"" + System.currentTimeMillis() / 1000 + "\"}";
            } else if (!authority.contains("shareTime")) {
                try {
                    // Cuts at the last "}" and appends the share time, so {"type":"1"} becomes
                    // {"type":"1","shareTime":"12345"}. If the text has a "{" but no "}",
                    // lastIndexOf gives -1 and substring throws. The catch then leaves
                    // authorityTemp equal to the caller's authority.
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
        // A final copy of the authority that is actually sent, including any added shareTime, so
        // the callback can use it.
        final String authorityValue = authorityTemp;
        httpClient.enqueueJson(reqUrl, jsonData, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                // The parser gets the sent authority and the caller's remark along with the
                // response. authUser is built from them rather than from the raw arguments.
                ZyItJsonParser.ParseResult jsonResult = responseParser.parseAuthUser(authorityValue,
                        remark, result);
                int retcode = jsonResult.retCode;
                ZYAuthUser authUser = null;
                // authUser stays null unless the parser produced a ZYAuthUser. The listener still
                // receives retcode and the error message.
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

    /**
     * Updates an authorized user by authUserId. It reports only the retcode and message, with no
     * parsed user object.
     */
    protected final void openAuthorizeUser(String keyhash, String authUserId, String authority,
                                     String remark, final ZYListener listener) {
        String authorityTemp = authority;
        JSONObject jsonData = new JSONObject();
        try {
            // Same authority defaulting as authorizeUserToB. With no shareTime, the current time
            // in seconds is injected before the closing brace.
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
                ZyItJsonParser.ParseResult jsonResult = responseParser.parseRawJson(result);
                int retcode = jsonResult.retCode;
                sdk.handleLoginCode(retcode);
                if (listener != null) {
                    listener.callBackRetcode(retcode, jsonResult.errorMessage);
                }
            }
        });
    }

    /**
     * Sends the OAuth code together with the push id, channel and language used for this device.
     */
    public final void wechatOauthLogin(String strCode, String phonePush, String channelId, String language,
                                 final HttpRequestManager.ResponseCallback callback) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("tenantId", sdk.tenantId + "");
            jsonData.put("version", "3.0.0");
            jsonData.put("code", strCode);
            jsonData.put("phonePush", phonePush);
            jsonData.put("channelId", channelId);
            jsonData.put("language", language);
            jsonData.put("keyhash", sdk.getPhoneKeyhash());
            // signJson runs last here as well. This call sends no token, and its key hash comes
            // from the SDK rather than the caller.
            sdk.signJson(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reqUrl = sdk.getZotUrlBaseStr() + "wechatOauthLogin";
        // The raw response string goes straight to the caller's callback. It is not parsed here
        // and no handleLoginCode call is made.
        httpClient.enqueueJson(reqUrl, jsonData, callback);
    }

    /**
     * Login-free call; the body carries the Facebook token and the account credentials, signed by
     * the SDK.
     */
    public final void facebookGetBindAccountVerify(String facebookToken, String account, String password,
                                             String phonePush, String channelId, String language,
                                            final ZYListener.getThirdBindVerifyResult listener) {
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
                ZyItJsonParser.ParseResult jsonResult = responseParser.parseBindVerify(result);
                int retcode = jsonResult.retCode;

                // A ZYUserToken payload stores its token immediately, before handleLoginCode runs.
                // A JSONObject payload stores its "token" field further down.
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
                    if (jsonResult.payload instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) jsonResult.payload;
                        // sendMode defaults to -1 when the key is absent, so code is true only
                        // when the server returned a sendMode of 0 or more.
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

    /**
     * The refreshToken argument is kept as the SDK refresh token on success, so the same value
     * must be the one sent.
     */
    public final void wechatBindAccount(String refreshToken, String oldAccount, String oldPassword, String oldVcode,
                                  String phonePush, String channelId, String language,
                                  final ZYListener.getStringInfo listener) {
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
                ZyItJsonParser.ParseResult jsonResult = responseParser.parseToken(result);
                int retCode = jsonResult.retCode;
                String userId = null;
                if (jsonResult.payload != null && jsonResult.payload instanceof ZYUserToken) {
                    ZYUserToken userToken = (ZYUserToken) jsonResult.payload;
                    userId = userToken.getUserId();
                    // The session is replaced only when the returned token is longer than two
                    // characters. Otherwise the listener still gets userId, which may be null, and
                    // the retcode.
                    if (userToken.getToken() != null && userToken.getToken().length() > 2) {
                        sdk.setZotToken(userToken.getToken());
                        // The token is stored before the login info, the refresh token and the
                        // login state. The state change then sees the new token.
                        sdk.setLoginInfo("1", sdk.getOpenId());
                        sdk.setZotRefreshToken(refreshToken);
                        sdk.setLoginState(true, retCode, "wechat oauth bind account ok");
                    }
                }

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
        // A missing or empty devGroupId is rejected locally with retcode 202 and no request is
        // sent. userGroupId is not checked.
        if (devGroupId == null || devGroupId.length() == 0) {
            if (listener != null) {
                listener.callBackRetcode(202, "invalid params");
            }
            return;
        }

        JSONObject jsonData = createParams(
                new String[]{"devGroupId", "isUserGroup", "userGroupId"},
                new String[]{devGroupId, isUserGroup ? "1" : "0", userGroupId});
        String reqUrl = sdk.getZotUrlBaseStr() + "unAuthorizeDevGroupToUserGroup";
        httpClient.enqueueJson(reqUrl, jsonData, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                ZyItJsonParser.ParseResult jsonResult = responseParser.parseRawJson(result);
                int retcode = jsonResult.retCode;
                // String.valueOf turns a null payload into the text "null". A non-null
                // errorMessage from the parser replaces this value.
                String errMsg = String.valueOf(jsonResult.payload);
                // As in the other token calls, the login code is handled before the listener, even
                // when the listener is null.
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
                ZyItJsonParser.ParseResult jsonResult = responseParser.parseRawJson(result);
                int retcode = jsonResult.retCode;
                sdk.handleLoginCode(retcode);
                if (listener != null) {
                    listener.callBackRetcode(retcode, jsonResult.errorMessage);
                }
            }
        });
    }

    /**
     * Signed like the login calls, and it also carries the current token. No handleLoginCode call
     * follows its response.
     */
    public final void getRegistVerify(String account, String password, final ZYListener listener) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("tenantId", sdk.tenantId + "");
            jsonData.put("version", "3.0.0");
            jsonData.put("token", sdk.getZotToken());
            jsonData.put("account", account);
            jsonData.put("password", password);
            // An account without "@" uses sendMode 0 and one with "@" uses sendMode 1. A null
            // account also falls to 1.
            if(account != null && !account.contains("@"))
                jsonData.put("sendMode", 0);
            else
                jsonData.put("sendMode", 1);
            // signJson is called after every field is put. Fields added after this call would not
            // be seen by it.
            sdk.signJson(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reqUrl = sdk.getZotUrlBaseStr() + "getRegistVerify";
        httpClient.enqueueJson(reqUrl, jsonData, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                ZyItJsonParser.ParseResult jsonResult = responseParser.parseRawJson(result);
                int retcode = jsonResult.retCode;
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
        // The new account and verifyCode are sent with the old password. Only the retcode comes
        // back.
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
                ZyItJsonParser.ParseResult jsonResult = responseParser.parseRawJson(result);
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
        String authorityTemp = authority;
        JSONObject jsonData = new JSONObject();
        try {
            // Same authority defaulting as authorizeUserToB. The caller's string is only used as
            // given when it already mentions shareTime.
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
                ZyItJsonParser.ParseResult jsonResult = responseParser.parseRawJson(result);
                int retcode = jsonResult.retCode;
                sdk.handleLoginCode(retcode);
                if (listener != null) {
                    listener.callBackRetcode(retcode, jsonResult.errorMessage);
                }
            }
        });
    }

    protected final void deleteLevelCorresponding(final ZYListener listener) {
        // reqUrl here holds the request body and url holds the address. The body carries only
        // tenant, version and token.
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
                ZyItJsonParser.ParseResult jsonResult = responseParser.parseRawJson(result);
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
        // Only the retcode and message are reported, so a deleted scene is not echoed back.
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
                ZyItJsonParser.ParseResult jsonResult = responseParser.parseRawJson(result);
                int retcode = jsonResult.retCode;
                sdk.handleLoginCode(retcode);
                if (listener != null) {
                    listener.callBackRetcode(retcode, jsonResult.errorMessage);
                }
            }
        });
    }

}
