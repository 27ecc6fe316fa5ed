package com.alnolor.sdk;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.AuthorityEntity;
import com.alnolor.sdk.entity.CategoryLevelTreeNode;
import com.alnolor.sdk.entity.DeviceInfoEntity;
import com.alnolor.sdk.entity.ZYUser;
import com.alnolor.sdk.utils.HttpRequestManager;
import com.alnolor.sdk.utils.JsonResponseParser;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

// Cloud API calls: each builds a JSON request, sends it through the HTTP client, parses the reply
// and hands the result to the caller's listener.
public class CloudApi {

    private ZYBaseSDK sdk;
    JsonResponseParser responseParser;
    private HttpRequestManager httpClient;




    public final void getChargeInfos(final ZYListener.getChargeInfoList listener){
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            // Every request carries tenantId as a string and the fixed version "3.0.0".
            jSONObject.put("version","3.0.0");
            jSONObject.put("token",sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+"getChargeInfos";
        httpClient.enqueueJson(url, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String json) {
                JsonResponseParser.ParseResult result = responseParser.parseChargeDevs(json);
                int retCode = result.retCode;
                Object data = result.payload;
                List chargeInfoList = null;
                // The list is passed on only when the code is 200 and the payload really is a
                // List. Otherwise the listener gets null, along with the code and the error
                // message.
                if(retCode == 200&&data instanceof  List){
                    chargeInfoList = (List) data;
                }

                // This runs on every reply, whatever the code, and always before the listener is
                // called.
                sdk.handleLoginCode(retCode);
                // A null listener is allowed. The request is still sent and handleLoginCode still
                // runs.
                if(listener != null){
                    listener.callBackChargeInfoList(chargeInfoList,result.retCode,result.errorMessage);
                }

            }
        });
    }


    /**
     * 获取短信充值套餐列表
     */
    public final void getSMSChargeInfos(final ZYListener.getChargeInfoSMSList listener){
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version","3.0.0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+"getSMSChargeInfos";
        httpClient.enqueueJson(url, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String json) {
                JsonResponseParser.ParseResult result = responseParser.parseChargeSms(json);
                int retCode = result.retCode;
                Object data = result.payload;
                List chargeInfoList = null;
                if(retCode == 200&&data instanceof List){
                    chargeInfoList = (List) data;
                }
                if(listener != null){
                    listener.callBackChargeInfoSMSList(chargeInfoList,retCode,result.errorMessage);
                }
            }
        });
    }


    protected final void getDevList(final ZYListener.getDevList listener){


        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version","3.0.0");
            jSONObject.put("token",sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+"getDevList";
        httpClient.enqueueJson(url, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String json) {
                List<DeviceInfoEntity> list = null;
                JsonResponseParser.ParseResult result = responseParser.parseDeviceList(json);
                int retCode = result.retCode;
                Object data = result.payload;
                if(retCode == 200&&data instanceof List){
                    // The authority map is emptied only when a usable list arrived, and then
                    // rebuilt from that list. A failed or malformed reply leaves the previous
                    // authorities in place.
                    sdk.clearAuthorities();
                    // The list is cast unchecked to DeviceInfoEntity. Any other element type fails
                    // with ClassCastException inside the loop.
                    list = (List<DeviceInfoEntity>) data;
                    int length = list.size();
                    for(int i = 0 ; i< length; i++){
                        DeviceInfoEntity itemEntity = list.get(i);
                        AuthorityEntity authorityEntity = itemEntity.getAuthority();
                        //如果是分组节点，设置授权
                        boolean isNode = false;
                        // A level-1 entry that carries no authority of its own is a grouping node,
                        // as is any entry with node type 1. Both get a default AuthorityEntity(0)
                        // instead of the entry's authority list.
                        if(itemEntity.getLevel()==1 && authorityEntity==null){
                            authorityEntity = new AuthorityEntity(0);
                            isNode = true;
                        }else if(itemEntity.getNodeType()==1){
                            authorityEntity = new AuthorityEntity(0);
                            isNode = true;
                        }
                        // Grouping nodes are stored with one authority. Devices go through
                        // putAuthorities with their full list and the entity itself.
                        if(isNode){
                            sdk.addAuthority(itemEntity.getKeyhash(),authorityEntity);
                        }else{
                            sdk.putAuthorities(itemEntity.getKeyhash(),itemEntity.getAuthoritys(),itemEntity);
                        }
                    }
                }
                sdk.handleLoginCode(retCode);
                if(listener != null){
                    listener.callBackDevList(list,result.retCode,result.errorMessage);
                }
            }
        });


    }

    /**
     * 获取联动列表
     */
    protected final void getDevLinkageList(final ZYListener.getLinkageList listener){
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version","3.0.0");
            jSONObject.put("token",sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+"getDevLinkageList";
        httpClient.enqueueJson(url, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String json) {
                JsonResponseParser.ParseResult result = responseParser.parseLinkages(json);
                int retCode = result.retCode;
                Object data = result.payload;
                List list = null;
                if(retCode == 200&&data instanceof  List){
                    list = (List) data;
                }
                sdk.handleLoginCode(retCode);
                if(listener != null){
                    listener.callBackLinkageList(list,result.retCode,result.errorMessage);
                }


            }
        });
    }


    protected final void getSceneList(final ZYListener.getSceneList listener){
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version","3.0.0");
            jSONObject.put("token",sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+"getSceneList";
        httpClient.enqueueJson(url, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String json) {
                JsonResponseParser.ParseResult result = responseParser.parseSceneList(json);
                int retCode = result.retCode;
                Object data = result.payload;
                List list = null;
                if(retCode == 200&&data instanceof List){
                    list = (List) data;
                }
                sdk.handleLoginCode(retCode);
                if(listener != null){
                    listener.callBackSceneList(list,result.retCode,result.errorMessage);
                }
            }
        });
    }



    /**
     * 获取微信公众号图像
     */
    protected final void getWechatPublicQRcode(final ZYListener.getStringInfo listener){
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version","3.0.0");
            jSONObject.put("token",sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+"getWechatPublicQRcode";
        httpClient.enqueueJson(url, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String json) {
                // The QR code address is taken from the "weURL" field of the reply. It is passed
                // on only when that field parses to a String.
                JsonResponseParser.ParseResult result = responseParser.parseJsonField("weURL", json);
                int retCode = result.retCode;
                Object data = result.payload;
                String URL = null;
                if(retCode == 200&&data instanceof String){
                    URL = (String) data;
                }
                sdk.handleLoginCode(retCode);
                if(listener != null){
                    listener.callBackString(URL,result.retCode,result.errorMessage);
                }
            }
        });
    }

    protected final void getTriggerList(final ZYListener.getTriggerList listener){
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version","3.0.0");
            jSONObject.put("token",sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+"getTriggerList";
        httpClient.enqueueJson(url, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String json) {
                JsonResponseParser.ParseResult result = responseParser.parseTriggers(json);
                int retCode = result.retCode;
                Object data = result.payload;
                List list = null;
                if(retCode == 200&&data instanceof List){
                    list = (List) data;
                }
                sdk.handleLoginCode(retCode);
                if(listener != null){
                    listener.callBackTriggerList(list,result.retCode,result.errorMessage);
                }
            }
        });
    }


    /**
     * getUserInfo 获取当前用户信息
     */
    protected final void getUserInfo2(final ZYListener.getUserInfo listener){
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version","3.0.0");
            jSONObject.put("token",sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+"getUserInfo";
        httpClient.enqueueJson(url, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String json) {
                JsonResponseParser.ParseResult result = responseParser.parseUserInfo(json);
                int retCode = result.retCode;
                Object data = result.payload;
                ZYUser zyUser = null;
                if(retCode == 200&&data instanceof ZYUser){
                    zyUser = (ZYUser) data;
                    // The user id is stored only from a successful reply. On failure the
                    // previously stored id is kept.
                    sdk.setUserId(zyUser.getUserId());
                }
                sdk.handleLoginCode(retCode);
                if(listener != null){
                    listener.callBackUserInfo(zyUser,result.retCode,result.errorMessage);
                }
            }
        });
    }

    protected final void openWechatRemovePublic(final ZYListener listener){
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version","3.0.0");
            jSONObject.put("token",sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+"openWechatRemovePublic";
        httpClient.enqueueJson(url, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String json) {
                JsonResponseParser.ParseResult result = responseParser.parseJsonObject(json);
                int retCode = result.retCode;
                sdk.handleLoginCode(retCode);
                if(listener != null){
                    // Only the code and error message come back to the listener, and the parsed
                    // payload is dropped. The same holds in addLevelTree, registDeviceToB and
                    // setDevLevelRelation2.
                    listener.callBackRetcode(retCode,result.errorMessage);
                }
            }
        });
    }

    /**
     * addLevelTree 添加分组节点
     */
    protected final void addLevelTree(CategoryLevelTreeNode categoryLevelTreeNode,final ZYListener listener){
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version","3.0.0");
            jSONObject.put("token",sdk.getZotToken());
            if(categoryLevelTreeNode != null){
                int level = categoryLevelTreeNode.getLevel();
                jSONObject.put("level",level);
                // The request sends one field per level, up to the node's depth, capped at four.
                // Level 3 sends level1, level2 and level3. Level 6 still stops at level4. Level 0
                // or below sends only "level". A null node sends no level fields at all.
                if(level > 0){
                    jSONObject.put("level1",categoryLevelTreeNode.getLevel1());
                    if(level >= 2){
                        jSONObject.put("level2",categoryLevelTreeNode.getLevel2());
                        if(level >= 3){
                            jSONObject.put("level3",categoryLevelTreeNode.getLevel3());
                            if(level >= 4){
                                jSONObject.put("level4",categoryLevelTreeNode.getLevel4());
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+"addLevelTree";
        httpClient.enqueueJson(url, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String json) {
                JsonResponseParser.ParseResult result = responseParser.parseJsonObject(json);
                int retCode = result.retCode;
                sdk.handleLoginCode(retCode);
                if(listener != null){
                    listener.callBackRetcode(retCode,result.errorMessage);
                }
            }
        });
    }


    protected final void autoLogin(final HttpRequestManager.ResponseCallback callback){

        String loginWay = sdk.getLoginWay();
        JSONObject jSONObject = new JSONObject();
        String url = null;
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version", "3.0.0");
            jSONObject.put("keyhash", sdk.getPhoneKeyhash());
            // Login way "1" takes the WeChat route and "2" the Facebook route. Any other value,
            // null included, falls back to the refresh-token login. Each route uses its own
            // endpoint and its own field names for the same stored id and refresh token.
            if("1".equals(loginWay)){
                url = sdk.getZotUrlBaseStr()+"wechatOauthAutoLogin";
                jSONObject.put("wechatOauthOpenId", sdk.getOpenId());
                String refresh_token = sdk.getZotRefreshToken();
                jSONObject.put("refreshToken", refresh_token);
            }else if("2".equals(loginWay)){
                url = sdk.getZotUrlBaseStr()+"facebookOauthAutoLogin";
                jSONObject.put("facebookOauthUserId", sdk.getOpenId());
                jSONObject.put("facebookToken", sdk.getZotRefreshToken());
            }else{
                url = sdk.getZotUrlBaseStr()+"loginAuto";
                String refresh_token = sdk.getZotRefreshToken();
                jSONObject.put("refreshToken", refresh_token);
            }
            // Signing comes last, after every field is in place. A field put after this call would
            // be sent but not covered by the signature.
            sdk.signJson(jSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The raw reply goes straight to the caller's callback. Unlike the other calls, no parsing
        // or handleLoginCode runs here.
        httpClient.enqueueJson(url, jSONObject, callback);
    }


    /**
     * registDeviceToB 将设备注册到B端
     */
    protected final void registDeviceToB(final String keyhash,int devTypeId, final ZYListener listener){
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version", "3.0.0");
            jSONObject.put("keyhash", keyhash);
            jSONObject.put("token", sdk.getZotToken());
            jSONObject.put("devTypeId", devTypeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+"registDevToB";
        httpClient.enqueueJson(url, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String json) {
                JsonResponseParser.ParseResult result = responseParser.parseJsonObject(json);
                int retCode = result.retCode;
                sdk.handleLoginCode(retCode);
                // After a successful registration the device gets a default authority right away,
                // before any device list is fetched. Its attributes are then requested with no
                // listener.
                if(retCode==200){//注册成功，做默认认证
                    //设置授权
                    sdk.addAuthority(keyhash,new AuthorityEntity(0));
                    //设置默认操控属性
                    sdk.getDevAttrListForNoGlobal(keyhash,null);
                }
                if(listener != null){
                    listener.callBackRetcode(retCode,result.errorMessage);
                }
            }
        });
    }


    /**
     * setDevLevelRelation 修改设备的分组信息
     */
    protected final void setDevLevelRelation2(final String keyhash,int mountLevel,CategoryLevelTreeNode node, final ZYListener listener){
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version", "3.0.0");
            jSONObject.put("token", sdk.getZotToken());
            jSONObject.put("keyhash", keyhash);
            jSONObject.put("mountLevel", mountLevel);
            // The shift here is one step away from addLevelTree. The mount level counts one past
            // the deepest path field sent. mountLevel 3 sends level1 and level2. mountLevel 1 or a
            // null node sends only mountLevel. From mountLevel 5 upward, level1 to level4 are all
            // sent.
            if(node != null&&mountLevel > 1){
                jSONObject.put("level1",node.getLevel1());
                if(mountLevel > 2){
                    jSONObject.put("level2",node.getLevel2());
                    if(mountLevel > 3){
                        jSONObject.put("level3",node.getLevel3());
                        if(mountLevel > 4){
                            jSONObject.put("level4",node.getLevel4());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+"setDevLevelRelation";
        httpClient.enqueueJson(url, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String json) {
                JsonResponseParser.ParseResult result = responseParser.parseJsonObject(json);
                int retCode = result.retCode;
                sdk.handleLoginCode(retCode);
                if(listener != null){
                    listener.callBackRetcode(retCode,result.errorMessage);
                }
            }
        });
    }


    /**
     * getDevLogList 获取设备日志列表
     */
    protected final void getDevLogList(String keyhash,long startTime,long endTime,int size,final ZYListener.getDevLogList listener){
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version", "3.0.0");
            jSONObject.put("keyhash", keyhash);
            jSONObject.put("token", sdk.getZotToken());
            // The limit and both timestamps are sent as strings, not numbers. The endpoint is
            // "getLog", not the method's name.
            jSONObject.put("limit", size+"");
            jSONObject.put("timestamp1", startTime+"");
            jSONObject.put("timestamp2", endTime+"");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+"getLog";
        httpClient.enqueueJson(url, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String json) {
                JsonResponseParser.ParseResult result = responseParser.parseDeviceLogs(json);
                int retCode = result.retCode;
                Object data = result.payload;
                List list = null;
                if(retCode == 200&&data instanceof List){
                    list = (List) data;
                }
                sdk.handleLoginCode(retCode);
                if(listener != null){
                    listener.callBackDevLogList(list,result.retCode,result.errorMessage);
                }
            }
        });
    }

}
