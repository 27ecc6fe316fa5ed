package com.alnolor.sdk;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.ZYAuthUser;
import com.alnolor.sdk.entity.ZYUserToken;
import com.alnolor.sdk.utils.HttpRequestManager;
import com.alnolor.sdk.utils.JsonResponseParser;
import org.json.JSONException;
import org.json.JSONObject;

// Request methods for sharing users, device attributes, multi-control, login and registration,
// timed tasks and linkages.
public class CloudApi {

    private ZYBaseSDK sdk;

    JsonResponseParser responseParser;

    private HttpRequestManager httpClient;

    /**
     * Requests a temporary share id for the device given by keyhash. The id is read from the
     * tempShareId field and passed to callBackString.
     */
    protected final void shareTempUser(String keyhash, String authority, String remark, final ZYListener.getStringInfo callback) {
        JSONObject params = new JSONObject();
        try {
            // tenantId is always sent as a string, whatever its declared type.
            params.put("tenantId", ""+ sdk.tenantId);
            params.put("version", "3.0.0");
            params.put("keyhash", keyhash);
            params.put("token", sdk.getZotToken());
            params.put("authority", authority);
            params.put("remark", remark);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL is the base string plus the endpoint name with no separator added. The base must
        // therefore already end with the separator the server expects.
        String url = sdk.getZotUrlBaseStr()+"shareTempUser";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parseResult = responseParser.parseJsonField("tempShareId", result);
                int retcode = parseResult.retCode;
                String tempShareId = null;
                // The id is read only on retcode 200 with a String payload. Otherwise the callback
                // gets null along with the retcode and message.
                if (parseResult.retCode == 200 && parseResult.payload != null && parseResult.payload instanceof String)
                    tempShareId = (String) parseResult.payload;
                // This runs before the caller's callback, so whatever it does with the code has
                // already happened when the callback sees it.
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackString(tempShareId, retcode, parseResult.errorMessage);
            }
        });
    }

    protected final void setDevAttrs(String keyhash, String name, String value, final ZYListener callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", ""+ sdk.tenantId);
            params.put("version", "3.0.0");
            params.put("keyhash", keyhash);
            params.put("token", sdk.getZotToken());
            params.put("name", name);
            params.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        String url = sdk.getZotUrlBaseStr()+"setDevAttrs";
        httpClient.enqueueJson(url,params,new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                // Only the retcode and message are used from the parsed result; any payload is
                // ignored.
                JsonResponseParser.ParseResult parseResult = responseParser.parseJsonObject(result);
                int retcode = parseResult.retCode;
                sdk.handleLoginCode(retcode);
                if(callback!=null){
                    callback.callBackRetcode(retcode,parseResult.errorMessage);
                }
            }
        });
    }

    protected final void modifyDevMultiControl(String multiControlId, String keyhash, String attrName, String attrValue, int interval,
                                               String remark, final ZYListener callback) {

        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", ""+ sdk.tenantId);
            params.put("version", "3.0.0");
            params.put("keyhash", keyhash);
            params.put("token", sdk.getZotToken());
            params.put("multiControlId", multiControlId);
            params.put("attrName", attrName);
            params.put("attrValue", attrValue);
            // interval is put as a JSON number, not a string like most other fields.
            params.put("interval", interval);
            params.put("remark", remark);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = sdk.getZotUrlBaseStr()+"modifyDevMultiControl";
        httpClient.enqueueJson(url,params,new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parseResult = responseParser.parseJsonObject(result);
                int retcode = parseResult.retCode;
                sdk.handleLoginCode(retcode);
                if(callback!=null){
                    callback.callBackRetcode(retcode,parseResult.errorMessage);
                }
            }
        });
    }

    /**
     * Shares the device with an account, after making sure the authority text carries a shareTime.
     */
    protected final void authorizeUser(String keyhash, String account, String authority, final String remark, final ZYListener.authToUser callback) {
        JSONObject params = new JSONObject();
        try {
            // A null, blank or brace-less authority is replaced by a default with type "0" and a
            // shareTime in whole seconds. For example, 12345678 ms gives "12345".
            if(authority==null||authority.trim().length()==0||!authority.contains("{")){
                authority = "{\"type\":\"0\",\"shareTime\":\""+(System.currentTimeMillis()/1000L)+ "\"}";
            }else{
                // This is a plain substring test. If "shareTime" appears anywhere in the text,
                // even inside a value, the authority is left as given.
                if(!authority.contains("shareTime")){
                    try {
                        // Everything from the last closing brace on is cut and the shareTime entry
                        // is appended. So {"type":"1"} becomes {"type":"1","shareTime":"12345"},
                        // and any text after that brace is dropped. With no brace, lastIndexOf
                        // gives -1 and substring throws.
                        int lastS  = authority.lastIndexOf("}");
                        if(lastS<authority.length()){
                            authority = authority.substring(0,lastS);
                            authority += ",\"shareTime\":\""+(System.currentTimeMillis()/1000L)+ "\"}";
                        }
                    }catch (Exception e){
                        // an authority without a closing brace is sent unchanged
                    }
                }
            }

            params.put("tenantId", ""+ sdk.tenantId);
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
            params.put("authority", authority);
            params.put("account", account);
            params.put("remark", remark);
            params.put("keyhash", keyhash);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // The inner callback needs an effectively final copy. It holds the rewritten authority, so
        // parseAuthUser sees the same text, with shareTime, that was sent.
        final String finalAuthority = authority;
        String url = sdk.getZotUrlBaseStr()+"authorizeUser";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parseResult = responseParser.parseAuthUser(finalAuthority, remark, result);
                int retcode = parseResult.retCode;
                ZYAuthUser authUser = null;
                // Unlike the other handlers, there is no retCode 200 check here. Any ZYAuthUser
                // payload is passed on, whatever the code.
                if (parseResult.payload != null && parseResult.payload instanceof ZYAuthUser)
                    authUser = (ZYAuthUser) parseResult.payload;
                sdk.handleLoginCode(retcode);
                if(callback!=null){
                    callback.callBackAuthUser(authUser,retcode,parseResult.errorMessage);
                }
            }
        });
    }


    /**
     * @param keyhash         设备keyhash
     * @param pushSwitch      设备通知开关
     * @param emailSwitch     邮件通知开关
     * @param wechatSwitch    微信通知开关
     */
    protected final void setDevPushSwitch2(String keyhash, String pushSwitch, String emailSwitch, String wechatSwitch,
                                           final ZYListener callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", "" + sdk.tenantId);
            params.put("version", "3.0.0");
            params.put("keyhash", keyhash);
            params.put("token", sdk.getZotToken());
            params.put("pushSwitch", pushSwitch);
            params.put("emailSwitch", emailSwitch);
            params.put("wechatSwitch", wechatSwitch);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The endpoint is setDevPushSwitch, without the 2 of the method name.
        String url = sdk.getZotUrlBaseStr() + "setDevPushSwitch";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parseResult = responseParser.parseJsonObject(result);
                int retcode = parseResult.retCode;
                sdk.handleLoginCode(retcode);
                if (callback != null) {
                    callback.callBackRetcode(retcode, parseResult.errorMessage);
                }
            }
        });
    }

    /**
     * Sends the app credentials with the phone's keyhash and a signature. The response goes
     * unparsed to the given callback.
     */
    protected final void openAutoLogin(String appId, String appSecret, String appToken, String refreshToken,
                                       HttpRequestManager.ResponseCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", "" + sdk.tenantId);
            params.put("version", "3.0.0");
            params.put("appId", appId);
            params.put("appSecret", appSecret);
            params.put("appToken", appToken);
            params.put("keyhash", sdk.getPhoneKeyhash());
            params.put("refreshToken", refreshToken);
            // Kept after every put so signJson runs over the full parameter set.
            sdk.signJson(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "openAutoLogin";
        // The caller's callback gets the raw response. Nothing here parses it or calls
        // handleLoginCode.
        httpClient.enqueueJson(url, params, callback);
    }


    public final void login(String account, String password, String phonePush, String channelId, String language,
                      HttpRequestManager.ResponseCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", "" + sdk.tenantId);
            params.put("version", "3.0.0");
            params.put("account", account);
            params.put("password", password);
            // The phone's keyhash is sent here, not a device keyhash.
            params.put("keyhash", sdk.getPhoneKeyhash());
            params.put("phonePush", phonePush);
            params.put("channelId", channelId);
            params.put("language", language);
            sdk.signJson(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = sdk.getZotUrlBaseStr() + "login";
        httpClient.enqueueJson(url, params, callback);
    }

    /**
     * Verifies a WeChat refresh token against an account. On success it may store a new session
     * token and mark the user as logged in.
     */
    public final void wechatGetBindAccountVerify(final String refreshToken, String account, String password, String phonePush,
                                           String channelId, String language, final ZYListener.getThirdBindVerifyResult callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", "" + sdk.tenantId);
            params.put("version", "3.0.0");
            params.put("refreshToken", refreshToken);
            params.put("account", account);
            params.put("password", password);
            params.put("phonePush", phonePush);
            params.put("channelId", channelId);
            params.put("language", language);
            params.put("keyhash", sdk.getPhoneKeyhash());
            sdk.signJson(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = sdk.getZotUrlBaseStr() + "wechatGetBindAccountVerify";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                // This handler makes no handleLoginCode call, unlike the device requests. Login
                // state is set directly below instead.
                JsonResponseParser.ParseResult parseResult = responseParser.parseRawJson(result);
                int retcode = parseResult.retCode;
                // instanceof is false for null, so an empty payload skips this block as well.
                if (parseResult.payload != null && parseResult.payload instanceof ZYUserToken) {
                    ZYUserToken token = (ZYUserToken) parseResult.payload;
                    if (token.getToken() != null) {
                        sdk.setZotToken(token.getToken());
                        sdk.setLoginInfo("1", sdk.getOpenId());
                    }
                }

                if (callback != null) {
                    boolean sendOK = false;
                    String userId = null;
                    // This branch runs only when a callback is given, and that includes the token
                    // and login state it stores. With a null callback, only the ZYUserToken path
                    // above can update the token.
                    if (parseResult.payload instanceof JSONObject) {
                        JSONObject object = (JSONObject) parseResult.payload;
                        // A missing sendMode falls back to -1 and reads as not sent. Values of 0
                        // and above count as sent.
                        sendOK = object.optInt("sendMode", -1) >= 0;
                        userId = object.optString("userId", null);

                        // optString without a fallback returns "" for a missing key, so the length
                        // check is what rejects an absent token. Tokens of two characters or fewer
                        // are also ignored.
                        String token = object.optString("token");
                        if (token != null && token.length() > 2){
                            sdk.setZotToken(token);
                            sdk.setLoginInfo("1", sdk.getOpenId());
                            // The refresh token is stored only on this path, never on the
                            // ZYUserToken path above.
                            sdk.setZotRefreshToken(refreshToken);
                            sdk.setLoginState(true, retcode, "wechat oauth bind account");
                        }
                    }
                    callback.callBackVerify(sendOK, userId, retcode, parseResult.errorMessage);
                }
            }
        });
    }

    public final void regist(String account, String password, String verifyCode, String phonePush, String channelId,
                       String language, HttpRequestManager.ResponseCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", "" + sdk.tenantId);
            params.put("version", "3.0.0");
            // Registration sends the current token; login does not.
            params.put("token", sdk.getZotToken());
            params.put("account", account);
            params.put("password", password);
            params.put("verifyCode", verifyCode);
            params.put("phonePush", phonePush);
            params.put("channelId", channelId);
            params.put("language", language);
            params.put("keyhash", sdk.getPhoneKeyhash());
            sdk.signJson(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = sdk.getZotUrlBaseStr() + "regist";
        httpClient.enqueueJson(url, params, callback);
    }


    protected final void addTimedTask(String keyhash, String time, String attrName, String attrValue,
                                      String repeat, String remark, String sceneId, final ZYListener.getStringInfo callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", ""+ sdk.tenantId);
            params.put("version", "3.0.0");
            params.put("keyhash", keyhash);
            params.put("token", sdk.getZotToken());
            params.put("time", time);
            params.put("attrName", attrName);
            params.put("attrValue", attrValue);
            params.put("repeat", repeat);
            params.put("remark", remark);
            params.put("sceneId", sceneId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = sdk.getZotUrlBaseStr()+"addTimedTask";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parseResult = responseParser.parseJsonField("timedTaskId", result);
                int retcode = parseResult.retCode;
                String timedTaskId = null;
                // This follows the same rule as tempShareId: a timedTaskId comes back only on 200
                // with a String payload, else null.
                if (parseResult.retCode == 200&&parseResult.payload!=null&&parseResult.payload instanceof String)
                    timedTaskId = (String) parseResult.payload;
                sdk.handleLoginCode(retcode);
                if(callback!=null){
                    callback.callBackString(timedTaskId,retcode,parseResult.errorMessage);
                }
            }
        });
    }

    protected final void modifyTimedTask(String timedTaskId, String keyhash, String time, String attrName,
                                         String attrValue, String repeat, String remark, String sceneId, final ZYListener callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", ""+ sdk.tenantId);
            params.put("version", "3.0.0");
            params.put("keyhash", keyhash);
            params.put("token", sdk.getZotToken());
            params.put("timedTaskId", timedTaskId);
            params.put("time", time);
            params.put("attrName", attrName);
            params.put("attrValue", attrValue);
            params.put("repeat", repeat);
            params.put("remark", remark);
            params.put("sceneId", sceneId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = sdk.getZotUrlBaseStr()+"modifyTimedTask";
        httpClient.enqueueJson(url,params,new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parseResult = responseParser.parseJsonObject(result);
                int retcode = parseResult.retCode;
                sdk.handleLoginCode(retcode);
                if(callback!=null){
                    callback.callBackRetcode(retcode,parseResult.errorMessage);
                }
            }
        });
    }

    protected final void addDevLinkage(String keyhash, String attrName, String value, String keyhash2, String attrName2,
                                       String attrValue, String delayTime, String remark, String sceneId,
                                       final ZYListener.getStringInfo callback){
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", ""+ sdk.tenantId);
            params.put("version", "3.0.0");
            params.put("keyhash", keyhash);
            params.put("token", sdk.getZotToken());
            params.put("attrName", attrName);
            // The request keys differ from the parameter names: value goes as condition, attrValue
            // as attrValue2 and delayTime as timeLimit.
            params.put("condition", value);
            params.put("keyhash2", keyhash2);
            params.put("attrName2", attrName2);
            params.put("attrValue2", attrValue);
            params.put("timeLimit", delayTime);
            params.put("remark", remark);
            params.put("sceneId", sceneId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = sdk.getZotUrlBaseStr()+"addDevLinkage";
        httpClient.enqueueJson(url,params,new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parseResult = responseParser.parseJsonField("linkageId", result);
                int retcode = parseResult.retCode;
                String linkageId = null;
                // A linkageId comes back only on 200 with a String payload, else null.
                if (parseResult.retCode == 200&&parseResult.payload!=null&&parseResult.payload instanceof String)
                    linkageId = (String) parseResult.payload;
                sdk.handleLoginCode(retcode);
                if(callback!=null){
                    callback.callBackString(linkageId,retcode,parseResult.errorMessage);
                }
            }
        });
    }



    protected final void openSetUserInfo(String msgSwitch,String pushSwitch,String emailSwitch,String wechatSwitch,
                                         String phonePush,String channelId,String noDisturbTime,String headProtrait,
                                         String ring,String language, int fontSize, String personalInfo,
                                         final ZYListener callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", ""+ sdk.tenantId);
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
            // With org.json, put with a null value removes the key. Any null switch or field is
            // therefore left out of the request rather than sent as null.
            params.put("msgSwitch", msgSwitch);
            params.put("pushSwitch", pushSwitch);
            params.put("emailSwitch", emailSwitch);
            params.put("wechatSwitch", wechatSwitch);
            params.put("phonePush", phonePush);
            params.put("channelId", channelId);
            params.put("noDisturbTime", noDisturbTime);
            params.put("headProtrait", headProtrait);
            params.put("ring", ring);
            params.put("language", language);
            // A fontSize of 0 or less is left out of the request. When present it goes as a
            // string, while interval in modifyDevMultiControl goes as a number.
            if (fontSize > 0)
                params.put("fontSize", String.valueOf(fontSize));
            params.put("personalInfo", personalInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = sdk.getZotUrlBaseStr() + "openSetUserInfo";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parseResult = responseParser.parseJsonObject(result);
                int retcode = parseResult.retCode;
                sdk.handleLoginCode(retcode);
                if(callback!=null){
                    callback.callBackRetcode(retcode,parseResult.errorMessage);
                }
            }
        });
    }


    protected final void modifyDevLinkage(String linkageId, String keyhash, String attrName, String value, String keyhash2, String attrName2, String attrValue,
                                          String delayTime, String remark, String sceneId, final ZYListener callback){
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", ""+ sdk.tenantId);
            params.put("version", "3.0.0");
            params.put("keyhash", keyhash);
            params.put("token", sdk.getZotToken());
            params.put("linkageId", linkageId);
            params.put("attrName", attrName);
            // This uses the same renaming as addDevLinkage: value as condition, attrValue as
            // attrValue2, delayTime as timeLimit.
            params.put("condition", value);
            params.put("keyhash2", keyhash2);
            params.put("attrName2", attrName2);
            params.put("attrValue2", attrValue);
            params.put("timeLimit", delayTime);
            params.put("remark", remark);
            params.put("sceneId", sceneId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = sdk.getZotUrlBaseStr()+"modifyDevLinkage";
        httpClient.enqueueJson(url,params,new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parseResult = responseParser.parseJsonObject(result);
                int retcode = parseResult.retCode;
                sdk.handleLoginCode(retcode);
                if(callback!=null){
                    callback.callBackRetcode(retcode,parseResult.errorMessage);
                }
            }
        });
    }


}
