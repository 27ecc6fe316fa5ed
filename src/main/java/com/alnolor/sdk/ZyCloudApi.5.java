package com.alnolor.sdk;
import android.util.Log;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.CategoryLevelTreeNode;
import com.alnolor.sdk.entity.DeviceAttr;
import com.alnolor.sdk.entity.HttpDNSInfo;
import com.alnolor.sdk.utils.HttpRequestManager;
import com.alnolor.sdk.utils.ZyItJsonParser;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责网络请求和数据返回解析
 */
public class ZyCloudApi  {


    /**
     * sdk supplies the tenant, token and base URLs for every request and receives each return code
     * through handleLoginCode.
     */
    private ZYBaseSDK sdk;
    private HttpRequestManager httpClient;
    ZyItJsonParser responseParser;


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
        JSONObject userInfoObj = new JSONObject();
        try {
            // tenantId is concatenated with "" so it is sent as a string.
            userInfoObj.put("tenantId", sdk.tenantId + "");
            userInfoObj.put("version", "3.0.0");
            userInfoObj.put("token", sdk.getZotToken());
            // org.json drops a key when its value is null, so any null argument is left out of the
            // body rather than sent as null.
            userInfoObj.put("nickname", nickname);
            userInfoObj.put("msgSwitch", msgSwith);
            userInfoObj.put("pushSwitch", pushSwith);
            userInfoObj.put("emailSwitch", emailSwith);
            userInfoObj.put("wechatSwitch", wechatSwith);
            userInfoObj.put("phonePush", phonePush);
            userInfoObj.put("channelId", channelId);
            userInfoObj.put("noDisturbTime", noDisturbTime);
            // The key is spelled "headProtrait" and must stay that way for the request to carry
            // the avatar under that name.
            userInfoObj.put("headProtrait", headPortrait);
            userInfoObj.put("ring", ring);
            userInfoObj.put("language", language);
            // fontSize is sent only when above 0, so 0 or a negative value leaves the stored size
            // unchanged on the request side. Like the other fields, it goes out as a string.
            if (fontSize > 0) {
                userInfoObj.put("fontSize",fontSize+"");
            }
            userInfoObj.put("personalInfo", personalInfo); //self defined obj
        } catch (JSONException e) {
            // A JSONException is only logged. The request is still sent with whatever fields were
            // put before the failure.
            e.printStackTrace();
        }
        String urlPath = sdk.getZotUrlBaseStr() + "setUserInfo";
        httpClient.enqueueJson(urlPath, userInfoObj, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String resultJsonStr) {
                ZyItJsonParser.ParseResult res = responseParser.parseJsonObject(resultJsonStr);
                int retcode = res.retCode;
                // As in every request here, handleLoginCode sees the return code before the
                // caller's callback runs.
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
        // Same body shape as addCustomerTrigger, plus triggerId to pick the trigger being edited.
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
            // The boolean goes out as the text "true" or "false", not as a JSON boolean.
            Obj.put("status", status?"true":"false");
            Obj.put("remark", remark);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlPath = sdk.getZotUrlBaseStr() + "modifyCustomerTrigger";
        httpClient.enqueueJson(urlPath, Obj, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String resultJsonStr) {
                ZyItJsonParser.ParseResult res = responseParser.parseJsonObject(resultJsonStr);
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

        // No triggerId is sent; the server's reply carries the new one in its "triggerId" field.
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
                ZyItJsonParser.ParseResult res = responseParser.parseJsonField("triggerId", resultJsonStr);
                int retcode = res.retCode;
                Object infoObj = res.payload;
                // The id is handed on only for a 200 response whose payload is a String. Any other
                // case yields null alongside the return code.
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
        // fromNetwork chooses which DNS base URL the SDK returns, and that choice decides the host
        // format below.
        String urlPath = sdk.getDNSUrlBaseStr(fromNetwork);
        // The URL returned for this flag decides the request shape. The new format adds an "id"
        // equal to key and ends the path with "?". The old format appends "getHttpDNSInfo?".
        boolean newHostFormat = urlPath.contains("app/dns/i/list");
        JSONObject obj = new JSONObject();
        try {
            obj.put("version", "3.0.0");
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
        if (!newHostFormat) {
            urlPath += "getHttpDNSInfo?";
        } else {
            urlPath += "?";
        }
        final String url = urlPath;
        httpClient.enqueueGet(url, obj, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String resultJsonStr) {
                // A non-null code is what marks the request as a test account for parsing, both
                // here and when the cache is re-parsed.
                boolean isTestAccount = code != null;
                ZyItJsonParser.ParseResult result = responseParser.parseDnsResponse(key, isTestAccount,
                        resultJsonStr);
                int retCode = result.retCode;
                Object infoObj = result.payload;
                String errmsg = result.errorMessage;
                boolean hasDNSInfoList = false;
                List<HttpDNSInfo> httpDNSList = null;
                if (retCode == 200 && infoObj instanceof List) {
                    httpDNSList = (List<HttpDNSInfo>) infoObj;
                    hasDNSInfoList = httpDNSList != null && httpDNSList.size() > 0;
                    // Only a non-empty list from a 200 response overwrites the cache. A failed or
                    // empty answer keeps the older cached text available for the fallback below.
                    if (hasDNSInfoList) {
                        HttpDNSInfo info = httpDNSList.get(0);
                        // The raw response text is cached rather than the parsed list, so a later
                        // fallback runs it through parseDnsResponse with the key and test flag of
                        // that later call.
                        sdk.setDNSInfoCache(resultJsonStr);
                        //下次刷新时间
                        sdk.setDNSInfoCacheExpireTime(System.currentTimeMillis() + info.getRefreshTime()*1000L);
                    }
                }
                Log.w("ZYNetApiFunc", code +":" + key + " " + fromNetwork + "=useIP.getHttpDNSList::test::url=" + url +
                        ",retcode=" +retCode + " hadNetDNSInfo=" + hasDNSInfoList +
                        "," + errmsg + " " + resultJsonStr);
                // Retries only once: the recursive call passes fromNetwork = false, so it cannot
                // meet this condition again. It only retries for the new host format when no list
                // came back and the return code is zero or negative; server error codes above zero
                // skip the retry.
                if (fromNetwork && !hasDNSInfoList && newHostFormat && retCode <= 0) {
                    fetchHttpDnsInfo(code, key, false, callback);
                } else {
                    // When the live answer gave no usable list, the last cached response is parsed
                    // again. retCode and errmsg are replaced only if the cache yields a non-empty
                    // list. Otherwise the caller gets the original code, and the list may be null
                    // or empty.
                    if (!hasDNSInfoList || httpDNSList == null) {
                        String cache = sdk.getDNSInfoCache();// 如果请求失败，优先使用上次本地的httpdns数据
                        if (cache != null) {
                            ZyItJsonParser.ParseResult res = responseParser.parseDnsResponse(key, isTestAccount, cache);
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
        // Null or empty input is answered with 202 and no request. The recursive batches never
        // reach this point because each holds 20 items.
        if(values == null || values.size() == 0) {
            if(callback !=null)
               callback.callBackRetcode(202,"no attrs");
            return;
        }
        int size = values.size();
        //本地长度限制 20
        if(size > 20 ) {
            // Splits into full batches of 20, each sent by a recursive call that takes the direct
            // path because its size is not above 20. For 45 attrs, count = 2, so [0,20) and
            // [20,40) go out as separate requests and [40,45) is sent below. For 40 attrs, the two
            // batches cover everything and the method returns. The callback fires once per
            // request, not once in total.
            int count = size / 20;
            int i=0;
            while(i < count) {
                // subList returns a view backed by the caller's list, but each batch's JSON is
                // built synchronously inside the recursive call.
                List<DeviceAttr> partValues = values.subList(i*20, (i+1)* 20);
                uploadDevAttrs(keyhash, partValues, callback);
                i++;
            }
            int end = count * 20;
            if(size % 20 > 0) {
                // The remainder shorter than 20 continues below as this call's own request.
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
                for (DeviceAttr at : values) {
                    JSONObject data = new JSONObject();
                    data.put("name", at.getName());
                    data.put("value", at.getValue());
                    data.put("time", at.getTimestamp());
                    list.put(data);
                }
                // Each entry carries its own name, value and timestamp, so one request can report
                // readings taken at different times.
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
                ZyItJsonParser.ParseResult res = responseParser.parseJsonObject(resultJsonStr);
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
        // An empty or null group id is rejected locally with 202 and no request is made.
        if (devGroupId == null || devGroupId.length() == 0) {
            if (callback != null)
                callback.callBackRetcode(202,"invalid params");
            return;
        }
        // Flags here are encoded as "1" or "0", unlike the "true"/"false" text used by the trigger
        // calls.
        JSONObject obj = createParams(new String[]{"devGroupId", "isUserGroup", "userGroupId"}, new String[]{devGroupId, isUserGroup?"1":"0", userGroupId});
        String urlPath = sdk.getZotUrlBaseStr() + "authorizeDevGroupToUserGroup";
        httpClient.enqueueJson(urlPath, obj, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(final String resultJsonStr) {
                ZyItJsonParser.ParseResult res = responseParser.parseJsonObject(resultJsonStr);
                int retcode = res.retCode;
                Object retMsg = res.payload;
                sdk.handleLoginCode(retcode);
                if (callback != null) {
                    // Falls back to the payload text when there is no error message.
                    // String.valueOf turns a null payload into "null".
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
        // Only keyhash is checked locally. A null groupId is still sent to the server.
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
                ZyItJsonParser.ParseResult res = responseParser.parseJsonObject(resultJsonStr);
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
        // Same local check as removal: an empty keyhash gets 202 without a request, and groupId is
        // not checked.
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
                ZyItJsonParser.ParseResult res = responseParser.parseJsonObject(resultJsonStr);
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
        // Only the tenant, version and token identify the binding to remove; no other parameter is
        // sent.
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
                ZyItJsonParser.ParseResult res = responseParser.parseJsonObject(resultJsonStr);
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
            // Level fields are nested: level 3 sends level1 to level3, and level 0 or below sends
            // only "level". A null node sends neither, so only tenant, version and token go out.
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
                ZyItJsonParser.ParseResult res = responseParser.parseJsonObject(resultJsonStr);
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
        JSONObject Obj = new JSONObject();
        try {
            Obj.put("tenantId", sdk.tenantId + "");
            Obj.put("version", "3.0.0");
            Obj.put("keyhash", keyhash);
            Obj.put("token", sdk.getZotToken());
            // nodeType is put as a number, while most other values here are sent as strings.
            Obj.put("nodeType", nodeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlPath = sdk.getZotUrlBaseStr() + "setDevLevelNodeTypeToB";

        httpClient.enqueueJson(urlPath, Obj, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(final String resultJsonStr) {
                ZyItJsonParser.ParseResult res = responseParser.parseJsonObject(resultJsonStr);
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
        // The new group id comes back in the "groupId" field of the response.
        JSONObject obj = createParams(new String[]{"groupName"}, new String[]{groupName});
        String urlPath = sdk.getZotUrlBaseStr() + "createDeviceGroup";
        httpClient.enqueueJson(urlPath, obj, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(final String resultJsonStr) {
                ZyItJsonParser.ParseResult result = responseParser.parseJsonField("groupId", resultJsonStr);
                int retcode = result.retCode;
                Object retMsg = result.payload;
                sdk.handleLoginCode(retcode);
                if (callback != null) {
                    // On 200 the payload is passed as the group id, and the full response text
                    // fills the message slot instead of an error message.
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
