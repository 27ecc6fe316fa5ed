package com.alnolor.sdk;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.AuthorityEntity;
import com.alnolor.sdk.entity.CategoryLevelTree;
import com.alnolor.sdk.entity.CategoryLevelTreeNode;
import com.alnolor.sdk.entity.DevTypeDetailEntity;
import com.alnolor.sdk.entity.DeviceInfoEntity;
import com.alnolor.sdk.utils.HttpRequestManager;
import com.alnolor.sdk.utils.JsonResponseParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

// Builds and sends the HTTP requests for push settings, user groups, device lists, level trees,
// device types, Excel downloads, open login and messages, and passes each response to the
// caller's listener.
public class CloudApi {

    JsonResponseParser responseParser;
    private ZYBaseSDK sdk;

    private HttpRequestManager httpClient;

    // 修改推送
    public final void modifyOsPush(String pushType, String channelId, final ZYListener listener) {
        // An empty or null channelId is answered locally with 202, and no request is made.
        if (channelId == null || channelId.length() == 0) {
            if (listener != null) {
                listener.callBackRetcode(202, "no channelId");
            }
            return;
        }
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId + "");
            // Every request in this class sends the fixed version "3.0.0".
            jSONObject.put("version", "3.0.0");
            jSONObject.put("token", sdk.getZotToken());
            jSONObject.put("osPush", pushType);
            jSONObject.put("channelId", channelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpClient.enqueueJson(sdk.getZotUrlBaseStr() + "modifyOsPush", jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parse = responseParser.parseJsonObject( result);
                int errorCode = parse.retCode;
                // Every response, including failures, goes through handleLoginCode before the
                // listener hears of it.
                sdk.handleLoginCode(errorCode);
                if (listener != null) {
                    listener.callBackRetcode(errorCode, parse.errorMessage);
                }
            }
        });
    }

    /**
     * 转让主账号
     * @param userGroupId 组id
     * @param newMainUserAccount 新的主账号
     * @param listener 回调接口
     */
    public final void transferGroupLeader(String userGroupId, String newMainUserAccount, final ZYListener listener) {
        // Only the group id is checked here; newMainUserAccount goes to createParams as given.
        if (userGroupId == null || userGroupId.length() == 0) {
            if (listener != null) {
                listener.callBackRetcode(202, "invalid params");
            }
            return;
        }
        String key = "transportLeaderInUserGroup";
        JSONObject jSONObject = createParams(new String[]{"groupId", "account"}, new String[]{userGroupId, newMainUserAccount});
        httpClient.enqueueJson(sdk.getZotUrlBaseStr() + key, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parse = responseParser.parseJsonObject( result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                sdk.handleLoginCode(errorCode);
                if (listener != null) {
                    // When the parser gives no error message, the payload text is reported
                    // instead. String.valueOf turns a null payload into "null".
                    listener.callBackRetcode(errorCode, parse.errorMessage == null ? String.valueOf(payload) : parse.errorMessage);
                }
            }
        });
    }

    // 从用户组中把用户移除
    public final void removeUserFromGroup(String groupId, String account, final ZYListener listener) {
        if (groupId == null || groupId.length() == 0) {
            if (listener != null) {
                listener.callBackRetcode(202, "invalid params");
            }
            return;
        }
        String key = "deleteUserFromUserGroup";
        JSONObject jSONObject = createParams(new String[]{"groupId", "account"}, new String[]{groupId, account});
        httpClient.enqueueJson(sdk.getZotUrlBaseStr() + key, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parse = responseParser.parseJsonObject( result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                sdk.handleLoginCode(errorCode);
                if (listener != null) {
                    listener.callBackRetcode(errorCode, parse.errorMessage == null ? String.valueOf(payload) : parse.errorMessage);
                }
            }
        });
    }

    protected final void listDevices(int skip, int limit, final ZYListener.getDevList listener) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId + "");
            jSONObject.put("version", "3.0.0");
            jSONObject.put("token", sdk.getZotToken());
            jSONObject.put("skip", skip);
            jSONObject.put("limit", limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String key = "getDevListToB";
        httpClient.enqueueJson(sdk.getZotUrlBaseStr() + key, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parse = responseParser.parseDeviceList( result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                List devices = null;
                if (parse.retCode == 200 && (payload instanceof List)) {
                    // The cache is cleared only on a 200 response whose payload is a List, and it
                    // is cleared before refilling, so entries from an earlier listing do not
                    // survive. On any failure the previous authorities stay untouched.
                    sdk.clearAuthorities();
                    devices = (List)payload;
                    for (int i=0, size=devices.size(); i<size; i++) {
                        // Every list element is cast to DeviceInfoEntity, so any other element
                        // type throws a ClassCastException.
                        DeviceInfoEntity device = (DeviceInfoEntity) devices.get(i);
                        AuthorityEntity authority = device.getAuthority();
                        boolean added = false;
                        // 一级节点无权限或节点类型为 1 时使用默认权限
                        if (device.getLevel() == 1 && authority == null) {
                            authority = new AuthorityEntity(0);
                            added = true;
                        } else if (device.getNodeType() == 1) {
                            authority = new AuthorityEntity(0);
                            added = true;
                        }
                        if (added) {
                            sdk.addAuthority(device.getKeyhash(), authority);
                        } else {
                            sdk.putAuthorities(device.getKeyhash(), device.getAuthoritys(), device);
                        }
                    }
                }
                sdk.handleLoginCode(errorCode);
                if (listener != null) {
                    // On any failure the listener receives a null list, not an empty one.
                    listener.callBackDevList(devices, errorCode, parse.errorMessage);
                }
            }
        });
    }

    public final void listUserGroups(int skip, int limit, final ZYListener.getGroupList listener) {
        String key = "getUserGroupList";
        // Skip and limit are sent as strings here, while listDevices puts them as numbers.
        JSONObject jSONObject = createParams(new String[]{"skip", "limit"}, new String[]{
                String.valueOf(skip), String.valueOf(limit)});
        httpClient.enqueueJson(sdk.getZotUrlBaseStr() + key, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parse = responseParser.parseGroups(true, result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                sdk.handleLoginCode(errorCode);
                if (listener != null) {
                    if (errorCode != 200 || !(payload instanceof List)) {
                        listener.callBackList(null, errorCode, parse.errorMessage == null ? String.valueOf(payload) : parse.errorMessage);
                    } else {
                        // On success the third argument carries the raw response body rather than
                        // an error message.
                        listener.callBackList((List)payload, errorCode, result);
                    }
                }
            }
        });
    }

    // 获取设备类型详情
    public final void getDevTypeDetail(int deviceModelId, final ZYListener.getDevTypeDetail listener) {
        JSONObject object = new JSONObject();
        try {
            object.put("devTypeId", String.valueOf(deviceModelId));
            // signJson runs after devTypeId is put, so the field is already in the object when
            // signing happens.
            sdk.signJson(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This request uses the signed object instead of a token, and its response is not passed
        // to handleLoginCode.
        httpClient.enqueueGet(sdk.getNewFMSNewtonBaseUrlWithDNSDomain() + "explain/list?", object, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parse = responseParser.parseDevType( result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                if (listener != null) {
                    // The listener gets null unless the payload is a DevTypeDetailEntity.
                    listener.callback(payload != null && (payload instanceof DevTypeDetailEntity) ? (DevTypeDetailEntity)payload : null,
                            errorCode, parse.errorMessage);
                }
            }
        });
    }

    // 下载设备类型 excel 文件
    public final void downloadDevTypeExcel(int devTypeId, final ZYListener.getInputStream listener) {
        JSONObject object = new JSONObject();
        try {
            object.put("devTypeId", String.valueOf(devTypeId));
            sdk.signJson(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpClient.enqueueGet(sdk.getNewFMSNewtonBaseUrlWithDNSDomain() + "download/excel?", object, new HttpRequestManager.StreamResponseCallback() {
            @Override
            public void onStream(InputStream inputStream) {
                if (listener == null) {
                    return;
                }
                // A non-null stream is reported as 200 with "download", and a null stream as 0.
                listener.callback(inputStream, inputStream != null ? 200 : 0, inputStream != null ? "download" : "invalid: null inputStream");
            }

            @Override
            public void onResult(String result) {
                // On a text reply the listener always gets a null stream. When "msg" holds a
                // string, it is appended to the error message with no separator, so "error" and
                // "x" give "errorx".
                JsonResponseParser.ParseResult parse = responseParser.parseJsonField( "msg", result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                if (listener != null) {
                    String json = payload != null && (payload instanceof String) ? (String) payload : null;
                    listener.callback(null, errorCode, json == null ? parse.errorMessage :
                            parse.errorMessage + json);
                }
            }
        });
    }

    // 根据分组节点获取设备列表
    protected final void listDevicesByLevelNode(int mountLevel, CategoryLevelTreeNode treeNode,
                                                int skip, int limit, final ZYListener.getDevList listener) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId + "");
            jSONObject.put("version", "3.0.0");
            jSONObject.put("token", sdk.getZotToken());
            jSONObject.put("skip", skip);
            jSONObject.put("limit", limit);
            jSONObject.put("mountLevel", mountLevel);
            // For a mount level N above 1, the fields level1 to level(N-1) are sent, so mountLevel
            // 3 sends level1 and level2. Level 1 or a null treeNode sends no level fields, and
            // levels above 5 still stop at level4.
            if (treeNode != null && mountLevel > 1) {
                jSONObject.put("level1", treeNode.getLevel1());
                if (mountLevel > 2) {
                    jSONObject.put("level2", treeNode.getLevel2());
                    if (mountLevel > 3) {
                        jSONObject.put("level3", treeNode.getLevel3());
                        if (mountLevel > 4) {
                            jSONObject.put("level4", treeNode.getLevel4());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpClient.enqueueJson(sdk.getZotUrlBaseStr() + "getLevelNodeDevListToB", jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parse = responseParser.parseLevelDeviceList(result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                List devices = null;
                if (parse.retCode == 200 && (payload instanceof List)) {
                    // This is the same authority rebuild as listDevices, plus an online update per
                    // device and one saveDevices call after the loop. All of it runs only on a 200
                    // response with a List payload.
                    sdk.clearAuthorities();
                    devices = (List)payload;
                    for (int i=0, size=devices.size(); i<size; i++) {
                        DeviceInfoEntity device = (DeviceInfoEntity) devices.get(i);
                        AuthorityEntity authority = device.getAuthority();
                        boolean added = false;
                        // 一级节点无权限或节点类型为 1 时使用默认权限
                        if (device.getLevel() == 1 && authority == null) {
                            authority = new AuthorityEntity(0);
                            added = true;
                        } else if (device.getNodeType() == 1) {
                            authority = new AuthorityEntity(0);
                            added = true;
                        }
                        if (added) {
                            sdk.addAuthority(device.getKeyhash(), authority);
                        } else {
                            sdk.putAuthorities(device.getKeyhash(), device.getAuthoritys(), device);
                        }
                        // updateDeviceOnline runs after the authority for that device has been
                        // recorded.
                        if (device != null) {
                            updateDeviceOnline(device);
                        }
                    }
                    // saveDevices runs once, after all devices in the page are processed.
                    sdk.saveDevices();
                }
                sdk.handleLoginCode(errorCode);
                if (listener != null) {
                    listener.callBackDevList(devices, errorCode, parse.errorMessage);
                }
            }
        });
    }

    protected final void setLevelTree2(int n, CategoryLevelTreeNode treeNode, String nodeName, final ZYListener listener) {
        JSONObject object = new JSONObject();
        try {
            object.put("tenantId", sdk.tenantId + "");
            object.put("version", "3.0.0");
            object.put("token", sdk.getZotToken());
            if (treeNode != null) {
                object.put("level", n);
                object.put("modifyLevel", nodeName);
                // This uses >= where listDevicesByLevelNode uses >, so n sends level1 up to level
                // n. For example, n = 2 sends level1 and level2. With a null treeNode, neither
                // level nor modifyLevel is sent.
                if (n > 0) {
                    object.put("level1", treeNode.getLevel1());
                    if (n >= 2) {
                        object.put("level2", treeNode.getLevel2());
                        if (n >= 3) {
                            object.put("level3", treeNode.getLevel3());
                            if (n >= 4) {
                                object.put("level4", treeNode.getLevel4());
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpClient.enqueueJson(sdk.getZotUrlBaseStr() + "setLevelTree", object, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parse = responseParser.parseJsonObject( result);
                int errorCode = parse.retCode;
                sdk.handleLoginCode(errorCode);
                if (listener != null) {
                    listener.callBackRetcode(errorCode, parse.errorMessage);
                }
            }
        });
    }

    protected final void listLevelTreeNodeNames(int level, String level1, String level2, String level3,
                                                final ZYListener.getCategoryLevelTreeNodeNameList listener) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId + "");
            jSONObject.put("version", "3.0.0");
            jSONObject.put("token", sdk.getZotToken());
            jSONObject.put("level", level);
            // Level L sends level1 up to level(L-1): level 3 sends level1 and level2, and level 1
            // sends only the level field.
            if (level > 1) {
                jSONObject.put("level1", level1);
                if (level > 2) {
                    jSONObject.put("level2", level2);
                    if (level > 3) {
                        jSONObject.put("level3", level3);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpClient.enqueueJson(sdk.getZotUrlBaseStr() + "getLevelTree", jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parse = responseParser.parseUserIdList( result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                // The node list is null whenever the payload is not a List, whatever the return
                // code.
                List nodes = payload instanceof List ? (List) payload : null;
                sdk.handleLoginCode(errorCode);
                if (listener != null) {
                    listener.callBackTreeNodeNameList(nodes, errorCode, parse.errorMessage);
                }
            }
        });
    }

    // 开放接口登录
    protected final void openLogin(int tenantId, String appId, String appSecret, String appToken,
                                   HttpRequestManager.ResponseCallback callback) {
        // Open login sends the app credentials and the phone keyhash instead of a token. signJson
        // runs last, after every field is present.
        JSONObject object = new JSONObject();
        try {
            object.put("tenantId", String.valueOf(tenantId));
            object.put("version", "3.0.0");
            object.put("appId", appId);
            object.put("appSecret", appSecret);
            object.put("appToken", appToken);
            object.put("keyhash", sdk.getPhoneKeyhash());
            sdk.signJson(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The caller's callback receives the raw result; nothing here parses it or calls
        // handleLoginCode.
        httpClient.enqueueJson(sdk.getZotUrlBaseStr() + "openLogin", object, callback);
    }

    // 获取消息列表
    public final void listMessages(long timestamp, String devTypeId, String language, final ZYListener.getMsgList listener) {
        // The message query is sent as form fields, so the timestamp is converted to a string.
        HashMap map = new HashMap<>();
        try {
            map.put("tenantId", sdk.tenantId + "");
            map.put("version", "3.0.0");
            map.put("token", sdk.getZotToken());
            map.put("devTypeId", devTypeId);
            map.put("timestamp", String.valueOf(timestamp));
            map.put("language", language);
        } catch (Exception e) {
            e.printStackTrace();
        }
        httpClient.enqueueForm(sdk.getZotUrlBaseStr() + "Message/getMsgListForLanguage?", map, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parse = responseParser.parseMessageCenter( result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                List msgList = null;
                List deleteList = null;
                // msgList and deleteList are each null when the call fails or the key is absent
                // from the payload map.
                if (errorCode == 200 && (payload instanceof HashMap)) {
                    HashMap map = (HashMap) payload;
                    if (map != null) {
                        msgList = map.containsKey("msgList") ? (List) map.get("msgList") : null;
                        deleteList = map.containsKey("deleteList") ? (List) map.get("deleteList") : null;
                    }
                }
                sdk.handleLoginCode(errorCode);
                if (listener != null) {
                    listener.callBackMsgList(msgList, deleteList, errorCode, parse.errorMessage);
                }
            }
        });
    }

    // 获取分级对应关系树
    protected final void getCategoryLevelTree(final ZYListener.getCategoryLevelTree listener) {

        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId + "");
            jSONObject.put("version", "3.0.0");
            jSONObject.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpClient.enqueueJson(sdk.getZotUrlBaseStr() + "getLevelCorresponding", jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResponseParser.ParseResult parse = responseParser.parseCategoryTree(result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                // The tree is null when the payload is not a CategoryLevelTree.
                CategoryLevelTree tree = payload instanceof CategoryLevelTree ? (CategoryLevelTree)payload : null;
                sdk.handleLoginCode(errorCode);
                if (listener != null) {
                    listener.callBackTree(tree, errorCode, parse.errorMessage);
                }
            }
        });
    }
}
