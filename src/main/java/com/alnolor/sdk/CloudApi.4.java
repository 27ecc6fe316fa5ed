package com.alnolor.sdk;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.ChargeInfoDev;
import com.alnolor.sdk.entity.ChargeInfoSMS;
import com.alnolor.sdk.entity.DeviceInfoEntity;
import com.alnolor.sdk.entity.DeviceSceneInfo;
import com.alnolor.sdk.entity.ZYITAppInfoEntity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the cloud HTTP endpoints. Each method builds a parameter object, sends it asynchronously
 * and reports the result through its listener, which may be null. Most calls feed the returned
 * code to handleLoginCode before the listener runs. Typed data is delivered only when the code is
 * 200 and the payload has the expected type; otherwise the listener gets null data with the code
 * and message.
 */
public class CloudApi {

    private static CloudApi instance;
    private ZYBaseSDK sdk;
    private com.alnolor.sdk.utils.HttpRequestManager httpClient;
    com.alnolor.sdk.utils.ResponseParser responseParser;

    public final void getAppList(String appCode, final ZYListener.getAppInfoList listener) {
        JSONObject jsonObject = new JSONObject();
        String appSecret = null;
        try {
            // String.valueOf makes a null appCode into the text "null" rather than dropping the
            // field.
            jsonObject.put("code", String.valueOf(appCode));
            sdk.signJson(jsonObject);

            // The secret is read after signJson and is the one later handed to parseResponse for
            // this reply. If put throws, it stays null and the request is still sent.
            appSecret = sdk.getSignSecret();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getNewFMSNewtonBaseUrlWithDNSDomain() + "app/list?";

        // appSecret is assigned twice, so the anonymous callback needs this final copy to capture
        // it.
        final String finalAppSecret = appSecret;
        httpClient.enqueueGet(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                com.alnolor.sdk.utils.ResponseParser.ParseResult result =
                        responseParser.parseResponse(finalAppSecret, response);
                int retCode = result.retCode;
                Object payload = result.payload;

                if (listener != null) {
                    ArrayList<ZYITAppInfoEntity> dataList = null;
                    if (payload != null && payload instanceof ArrayList) {
                        @SuppressWarnings("unchecked")
                        ArrayList<ZYITAppInfoEntity> tempList = (ArrayList<ZYITAppInfoEntity>) payload;
                        dataList = tempList;
                        // transform each app secret with its app id before handing it out
                        final int size = tempList.size();
                        for (int i = 0; i < size; i++) {
                            ZYITAppInfoEntity appInfoEntity = tempList.get(i);
                            if (null != appInfoEntity.getAppSecret()) {
                                // The secret is replaced in place on the parsed entity, so the
                                // list handed to the listener holds only transformed secrets.
                                // Entries with a null secret are left as they are.
                                appInfoEntity.setAppSecret(ZYBaseSDK.xorTransform(appInfoEntity.getAppId(), appInfoEntity.getAppSecret()));
                            }
                        }

                    }

                    // Unlike the other calls, this passes the list without checking retCode and
                    // never calls handleLoginCode. dataList is null only when the payload is not
                    // an ArrayList.
                    listener.callback(dataList, retCode, result.errorMessage);
                }
            }
        });
    }

    protected final void getAttrOperationList(String devTypeId, final ZYListener.getAttrOperationList listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The tenant id is sent as a string.
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            // With org.json, putting a null value removes the key, so a null devTypeId means the
            // field is left out of the request rather than sent empty.
            jsonObject.put("devTypeId", devTypeId);
            jsonObject.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "getAttrOperation";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                com.alnolor.sdk.utils.ResponseParser.ParseResult result =
                        responseParser.parseOperations(response);
                int retCode = result.retCode;
                Object payload = result.payload;

                List dataList = null;
                // A 200 code with a payload of another type still yields null data, so listeners
                // must check the list, not only the code.
                if (retCode == 200 && payload instanceof List) {
                    dataList = (List) payload;
                }

                // Runs whether or not a listener was given, so the login state is updated for
                // every reply.
                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    listener.callBackAttrOperationList(dataList, retCode, result.errorMessage);
                }
            }
        });
    }

    protected final void getControlTaskList(final String sceneId, final ZYListener.getControlTaskList listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("token", sdk.getZotToken());
            jsonObject.put("sceneId", sceneId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "getDevMultiControlList";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                com.alnolor.sdk.utils.ResponseParser.ParseResult result =
                        responseParser.parseControlTasks(sceneId, response);
                int retCode = result.retCode;
                Object payload = result.payload;

                List dataList = null;
                if (retCode == 200 && payload instanceof List) {
                    dataList = (List) payload;
                }

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    listener.callBackControlTaskList(dataList, retCode, result.errorMessage);
                }
            }
        });
    }

    protected final void getCustomerTriggerList(final String keyhash, final ZYListener.getCustomerTriggerList listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("keyhash", keyhash);
            jsonObject.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "getCustomerTriggerList";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                com.alnolor.sdk.utils.ResponseParser.ParseResult result =
                        responseParser.parseDevCustomerTriggers(keyhash, response);
                int retCode = result.retCode;
                Object payload = result.payload;

                List dataList = null;
                if (retCode == 200 && payload instanceof List) {
                    dataList = (List) payload;
                }

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    listener.callBackCustomerTriggerList(dataList, retCode, result.errorMessage);
                }
            }
        });
    }

    protected final void getDevInfo(final String keyhash, final ZYListener.getDevInfo listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("keyhash", keyhash);
            jsonObject.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "getDevAttrAll";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                com.alnolor.sdk.utils.ResponseParser.ParseResult result =
                        responseParser.parseDeviceInfo(response);
                int retCode = result.retCode;
                Object payload = result.payload;

                DeviceInfoEntity deviceInfo = null;
                if (retCode == 200 && payload instanceof DeviceInfoEntity) {
                    deviceInfo = (DeviceInfoEntity) payload;
                    if (deviceInfo != null) {
                        // The device online state is updated before handleLoginCode and before the
                        // listener, so it is already current when the listener runs.
                        updateDeviceOnline(deviceInfo);
                    }
                }

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    listener.callBackDevInfo(deviceInfo, retCode, result.errorMessage);
                }
            }
        });
    }

    public final void getEncryptSessionKey(String keyhash, final ZYListener.getEncryptSessionKey listener) {
        // A null or empty keyhash fails at once with code 202, on the caller's thread. No request
        // is sent and handleLoginCode is not called.
        if (keyhash == null || keyhash.length() == 0) {
            if (listener != null) {
                listener.callBack(null, null, 202, "no keyhash");
            }
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("keyhash", keyhash);
            jsonObject.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "getEncryptSessionKey";
        // Unlike the enqueue calls, this goes through submitAsync with an extra leading argument.
        httpClient.submitAsync(1300, url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                com.alnolor.sdk.utils.ResponseParser.ParseResult result =
                        responseParser.parseRawJson(response);
                int retCode = result.retCode;
                Object payload = result.payload;
                JSONObject json = payload instanceof JSONObject ? (JSONObject) payload : null;
                String sessionKey = null;
                String encryptValue = null;

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    if (retCode == 200) {
                        if (json != null) {
                            sessionKey = json.optString("sessionKey", null);
                            // The encrypted value is looked up under "AES(sessionKey)" first, then
                            // "sessionKeyEncrypt", then "result". If none of the three keys is
                            // present it stays null.
                            encryptValue = json.optString("AES(sessionKey)", 
                                    json.optString("sessionKeyEncrypt", 
                                            json.optString("result", null)));
                        }
                        // On success the raw response text is passed as the message argument, not
                        // result.errorMessage.
                        listener.callBack(sessionKey, encryptValue, retCode, response);
                    } else {
                        // On failure, when the parser gives no error message, the payload's string
                        // form is used instead. That is the text "null" when there is no payload.
                        listener.callBack(null, null, retCode,
                                result.errorMessage != null ? result.errorMessage : String.valueOf(payload));
                    }
                }
            }
        });
    }

    /**
     * A null or empty groupId fails at once with code 202 and "invalid params", without a request.
     */
    public final void getGroupMemberOfDevList(String groupId, final ZYListener.getGroupMemberOfDevList listener) {
        if (groupId == null || groupId.length() == 0) {
            if (listener != null) {
                listener.callBackList(null, 202, "invalid params");
            }
            return;
        }
        // Common fields are added by createParams; only groupId is passed here.
        JSONObject jsonObject = createParams(
                new String[]{"groupId"},
                new String[]{groupId}
        );
        String url = sdk.getZotUrlBaseStr() + "getDeviceGroupMemberList";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                com.alnolor.sdk.utils.ResponseParser.ParseResult result =
                        responseParser.parseGroupDevs(response);
                int retCode = result.retCode;
                Object payload = result.payload;
                // Null also when the code is 200 but the payload is not a List, which then takes
                // the failure branch below.
                List dataList = retCode == 200 && payload instanceof List
                        ? (List) payload : null;

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    if (dataList != null) {
                        // On success the whole response text is passed as the message; on failure
                        // it is the parser's error message or the payload's string form.
                        listener.callBackList(dataList, retCode, response);
                    } else {
                        listener.callBackList(null, retCode,
                                result.errorMessage != null ? result.errorMessage : String.valueOf(payload));
                    }
                }
            }
        });
    }

    /**
     * Same contract as getGroupMemberOfDevList, against the user group endpoint and parser.
     */
    public final void getGroupMemberOfUserList(String groupId, final ZYListener.getGroupMemberOfUserList listener) {
        if (groupId == null || groupId.length() == 0) {
            if (listener != null) {
                listener.callBackList(null, 202, "invalid params");
            }
            return;
        }
        JSONObject jsonObject = createParams(
                new String[]{"groupId"},
                new String[]{groupId}
        );
        String url = sdk.getZotUrlBaseStr() + "getUserGroupMemberList";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                com.alnolor.sdk.utils.ResponseParser.ParseResult result =
                        responseParser.parseGroupUsers(response);
                int retCode = result.retCode;
                Object payload = result.payload;
                List dataList = retCode == 200 && payload instanceof List
                        ? (List) payload : null;

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    if (dataList != null) {
                        listener.callBackList(dataList, retCode, response);
                    } else {
                        listener.callBackList(null, retCode,
                                result.errorMessage != null ? result.errorMessage : String.valueOf(payload));
                    }
                }
            }
        });
    }

    /**
     * This endpoint takes form parameters from a map instead of a JSON body. Exception is caught
     * because HashMap.put throws no JSONException.
     */
    public final void getMsgTypeList(String language, final ZYListener.getMsgTypeList listener) {
        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
            // A null language is kept in the map as a null value.
            params.put("language", language);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "Message/getMsgTypeListForLanguage?";
        httpClient.enqueueForm(url, params, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                com.alnolor.sdk.utils.ResponseParser.ParseResult result =
                        responseParser.parseMessageTypes(response);
                int retCode = result.retCode;
                Object payload = result.payload;

                List dataList = null;
                if (retCode == 200 && payload instanceof List) {
                    dataList = (List) payload;
                }

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    listener.callBackMsgTypeList(dataList, retCode, result.errorMessage);
                }
            }
        });
    }

    public final void getPriceForChargeInfo(final String chargeId, final ZYListener.getPriceForChargeInfo listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("token", sdk.getZotToken());
            jsonObject.put("chargeId", chargeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "getPayPrice";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                com.alnolor.sdk.utils.ResponseParser.ParseResult result =
                        responseParser.parseChargeInfo(chargeId, response);
                int retCode = result.retCode;
                Object payload = result.payload;
                // The data is null unless the code is 200 and the payload is a ChargeInfoDev.
                ChargeInfoDev dataInfo = retCode == 200 && payload instanceof ChargeInfoDev
                        ? (ChargeInfoDev) payload : null;

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    listener.callBackPriceInfo(dataInfo, retCode, result.errorMessage);
                }
            }
        });
    }

    /**
     * This request carries no token and its reply never reaches handleLoginCode.
     */
    public final void getPriceForChargeInfoSMS(final String chargeId, final ZYListener.getPriceForChargeInfoSMS listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("chargeId", chargeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "getSMSPayPrice";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                com.alnolor.sdk.utils.ResponseParser.ParseResult result =
                        responseParser.parseSmsChargeInfo(chargeId, response);
                int retCode = result.retCode;
                Object payload = result.payload;
                ChargeInfoSMS dataInfo = retCode == 200 && payload instanceof ChargeInfoSMS
                        ? (ChargeInfoSMS) payload : null;

                if (listener != null) {
                    listener.callBackPriceInfoSMS(dataInfo, retCode, result.errorMessage);
                }
            }
        });
    }

    public final void getPurchasedChargeInfoMap(String keyhash, final ZYListener.getPurchasedChargeInfoMap listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("token", sdk.getZotToken());
            jsonObject.put("keyhash", keyhash);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "getPayInfoList";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                com.alnolor.sdk.utils.ResponseParser.ParseResult result =
                        responseParser.parsePurchases(response);
                int retCode = result.retCode;
                Object payload = result.payload;

                // The payload here is a Map, not a List; any other type gives null.
                Map dataList = null;
                if (retCode == 200 && payload instanceof Map) {
                    dataList = (Map) payload;
                }

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    listener.callBackPurchasedChargeInfos(dataList, retCode, result.errorMessage);
                }
            }
        });
    }

    protected final void getSceneInfo(String sceneId, final ZYListener.getSceneInfo listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("sceneId", sceneId);
            jsonObject.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "getSceneInfo";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                com.alnolor.sdk.utils.ResponseParser.ParseResult result =
                        responseParser.parseScenes(response);
                int retCode = result.retCode;
                Object payload = result.payload;
                // The data is null unless the code is 200 and the payload is a DeviceSceneInfo.
                DeviceSceneInfo sceneInfo = retCode == 200 && payload instanceof DeviceSceneInfo
                        ? (DeviceSceneInfo) payload : null;

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    listener.callBackSceneInfo(sceneInfo, retCode, result.errorMessage);
                }
            }
        });
    }

    /**
     * A null or empty keyhash fails at once with code 202 and "no keyhash", without a request.
     */
    protected final void getStringInfo(final String keyhash, final ZYListener.getStringInfo listener) {
        if (keyhash == null || keyhash.length() == 0) {
            if (listener != null) {
                listener.callBackString(null, 202, "no keyhash");
            }
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            jsonObject.put("keyhash", keyhash);
            jsonObject.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "getDevCheckAeskeyValue";
        httpClient.submitAsync(6000, url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                com.alnolor.sdk.utils.ResponseParser.ParseResult result =
                        responseParser.parseJsonField("result", response);
                int retCode = result.retCode;

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    // String concatenation turns a null payload into the text "null", so on the
                    // network path the listener never receives a null string; a null value only
                    // comes from the empty-keyhash check above.
                    listener.callBackString("" + result.payload, retCode, result.errorMessage);
                }
            }
        });
    }
}
