package com.alnolor.sdk;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.AuthorityEntity;
import com.alnolor.sdk.entity.CategoryLevelTreeNode;
import com.alnolor.sdk.entity.ChargeOrderInfo;
import com.alnolor.sdk.entity.DeviceInfoEntity;
import com.alnolor.sdk.entity.ZYUser;
import com.alnolor.sdk.utils.ApiResponseParser;
import com.alnolor.sdk.utils.HttpRequestManager;
import com.alnolor.sdk.utils.NetUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用SDK获取服务时，底层接口交互
 *
 */
public class CloudApi {
	/**
	 * Left package-private, unlike httpClient and sdk, so code in the same package can reach the
	 * parser.
	 */
	ApiResponseParser responseParser;
	private HttpRequestManager httpClient;
	private ZYBaseSDK sdk;
    
    /**
     * <p>功能描述：保存修改的级别树，需要TOKEN.</p>
     * <p> 输入参数：newLevel表示变更后的级别,变更后此节点应该在那一层
     * modifyLevel表示修改的级别，指的是被修改的节点在哪一层</p>
     */
    protected final void setLevelTree(final int newLevel, final CategoryLevelTreeNode n, String modifyLevel, final ZYListener listener) {
        // The tenant id is sent as a string, and every hand-built request in this class opens with
        // the same tenantId, version and token fields, except buySmsCharge, which sends no token.
        JSONObject param = new JSONObject();
        try {
            param.put("tenantId", sdk.tenantId+"");
            param.put("version", "3.0.0");
            param.put("token", sdk.getZotToken());
            
            // With a null node the request is still sent, carrying only tenantId, version and
            // token and neither level nor modifyLevel.
            if (n != null) {
                //得到level信息
                param.put("level", newLevel);
                param.put("modifyLevel", modifyLevel);
                // Each level carries its whole path from the top, so newLevel 3 puts level1,
                // level2 and level3, while newLevel 0 or less puts only level and modifyLevel.
                if (newLevel > 0) {
                    //得到level1信息
                	param.put("level1", n.getLevel1());
                    
                    if (newLevel >= 2) {
                        //得到level2信息
                    	param.put("level2", n.getLevel2());                        
                        
                        if (newLevel >= 3) {
                            //得到level3信息
                            param.put("level3", n.getLevel3());
                            
                            if (newLevel >= 4) {
                                //得到level4信息
                                param.put("level4", n.getLevel4());
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON failure is only printed; the request is still sent with whatever fields were
            // added before it.
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+ "setLevelTreeToB";
        // All state changes and the listener call happen inside onResult; nothing after this call
        // in the method uses the response.
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                // Parse and handle the response
                ApiResponseParser.ParseResult parseResult = responseParser.parseJsonObject(response);
                int retCode = parseResult.retCode;
                
                sdk.handleLoginCode(retCode);
                if( listener!=null )
                	listener.callBackRetcode(retCode, parseResult.errorMessage);
            }
        });
    }
    
    /**
     * <p>功能描述：获取设备列表，需要TOKEN.</p>
     */
    protected final void getDeviceList(final ZYListener.getDevList listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("tenantId", sdk.tenantId+"");
            param.put("version", "3.0.0");
            param.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+ "getDevListWithAttrs";
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                // Parse and handle the response
                ApiResponseParser.ParseResult parseResult = responseParser.parseDeviceList(response);
				// Stays null unless the code is 200 and the payload is a List, so the listener can
				// receive null together with a non-200 code.
				List<DeviceInfoEntity> devs = null;				            
                int retCode = parseResult.retCode;
                Object object = parseResult.payload;
                
                if (parseResult.retCode==200 && object instanceof List) {
                    // Cached authorities are cleared only once a successful list arrives, so a
                    // failed request keeps the previous set; every returned device then gets an
                    // entry again in the loop below.
                    sdk.clearAuthorities();
                    devs = (List<DeviceInfoEntity>) object;
	                int devCount = devs.size();
	                for (int i = 0; i < devCount; i++) {
	                    DeviceInfoEntity dei = devs.get(i);	            
	                    AuthorityEntity authority = dei.getAuthority();
	                    // A level-1 device with no authority, and any device whose node type is 1,
	                    // gets AuthorityEntity(0) instead of the list sent by the server.
	                    boolean isLevel1nullAuthority = dei.getLevel()==1 && authority==null;
	                    // 一级且无权限、或公共节点的设备使用默认权限
	                    if( isLevel1nullAuthority || dei.getNodeType()==1 ) {
	                        sdk.addAuthority(dei.getKeyhash(), new AuthorityEntity(0));
	                    } else {
	                        sdk.putAuthorities(dei.getKeyhash(), dei.getAuthoritys(), dei);
	                    }
	                    
	                    // 静默更新设备在线状态
	                    if( dei != null )
	                    	updateDeviceOnline(dei);
	                }
					// Devices are saved once, after every authority and online state in the list
					// has been updated.
					sdk.saveDevices();
                }                
                // Runs after the cache update and before the listener, so login handling sees the
                // code before the caller does.
                sdk.handleLoginCode(retCode);
                if( listener!=null )
                    listener.callBackDevList(devs, retCode, parseResult.errorMessage);    
            }
        });
    }
    
    /**
     * <p>功能描述：获取用户信息，需要TOKEN.</p>
     */
    protected final void getUserInfo(final ZYListener.getUserInfo listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("tenantId", sdk.tenantId+"");
            param.put("version", "3.0.0");
            param.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+ "openGetUserInfo";
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                // Parse and handle the response
                ApiResponseParser.ParseResult parseResult = responseParser.parseUserInfo(response);
				ZYUser user = null;				            
                int retCode = parseResult.retCode;
                Object object = parseResult.payload;
                
                if (parseResult.retCode==200 && object instanceof ZYUser) {
                    user = (ZYUser) object;
                    // The user id is stored in the SDK before the listener runs, and only when the
                    // code is 200 and the payload is a ZYUser.
                    sdk.setUserId(user.getUserId());
                }                
                sdk.handleLoginCode(retCode);
                if( listener!=null )
                    listener.callBackUserInfo(user, retCode, parseResult.errorMessage);                
            }
        });
    }
    
    /**
     * <p>功能描述：解除微信绑定关系，需要TOKEN.</p>
     */
    public final void removeWechatOauth(final ZYListener listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("tenantId", sdk.tenantId+"");
            param.put("version", "3.0.0"); 
            param.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+ "wechatRemoveOauth";
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                // Parse and handle the response
                ApiResponseParser.ParseResult parseResult = responseParser.parseJsonObject(response);
                int retCode = parseResult.retCode;
                
                sdk.handleLoginCode(retCode);
                
                // 解绑成功且登录方式为"1"时，按登录码203处理
                if (retCode == 200 && "1".equals(sdk.getLoginWay()) ) {
                    sdk.handleLoginCode(203);
                } 
                if( listener!=null )
                    listener.callBackRetcode(retCode, parseResult.errorMessage);                
            }
        });
    }
    
    
    
    /**
     * <p>功能描述：删除级别树，需要 TOKEN.</p>
     * <p> 输入参数：CategoryLevelTreeNode n 表示要删除节点</p>
     */
    protected final void deleteLevelTree(CategoryLevelTreeNode n, final ZYListener listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("tenantId", sdk.tenantId+"");
            param.put("version", "3.0.0"); 
            param.put("token", sdk.getZotToken());
            if (n != null) {
                // The depth comes from the node itself rather than from a caller argument as in
                // setLevelTree; level 2 sends level1 and level2, and level 0 sends only level.
                int level = n.getLevel();
                param.put("level", level);
                if (level > 0) {
                	param.put("level1", n.getLevel1());
                    
                    if (level >= 2) {
                    	param.put("level2", n.getLevel2());
                        
                        if (level >= 3) {
                        	param.put("level3", n.getLevel3());
                            
                            if (level >= 4) {
                            	param.put("level4", n.getLevel4());
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+ "deleteLevelTree";
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                // Parse and handle the response
                ApiResponseParser.ParseResult parseResult = responseParser.parseJsonObject(response);
                int retCode = parseResult.retCode;
                
                sdk.handleLoginCode(retCode);
                if( listener!=null )
                    listener.callBackRetcode(retCode, parseResult.errorMessage);                
            }
        });
    }
    
    /**
     * <p>功能描述：设置设备节点类型.</p>
     * <p> 输入参数：keyhash 表示要更改的设备id; nodeType 表示节点类型</p>
     */
    protected final void setDevNodeType(String keyhash, int nodeType, final ZYListener listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("tenantId", sdk.tenantId+"");
            param.put("version", "3.0.0"); 
            param.put("keyhash", keyhash);
            param.put("token", sdk.getZotToken());
            param.put("nodeType", nodeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+ "setDevLevelNodeType";
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                // Parse and handle the response
                ApiResponseParser.ParseResult parseResult = responseParser.parseJsonObject(response);
                int retCode = parseResult.retCode;
                
                sdk.handleLoginCode(retCode);
                if( listener!=null )
                    listener.callBackRetcode(retCode, parseResult.errorMessage);                
            }
        });
    }
    
    /**
     * <p>功能描述：更新设备挂载的级别。需要TOKEN.</p>
     * <p> 输入参数：keyhash 表示要更新的设备keyhash,mountLevel 表示设备挂载的级别</p>
     */
    protected final void setDevLevelRelation(String keyhash, int mountLevel, CategoryLevelTreeNode n, final ZYListener listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("tenantId", sdk.tenantId+"");
            param.put("version", "3.0.0"); 
            param.put("token", sdk.getZotToken());
            param.put("keyhash", keyhash);
            param.put("mountLevel", mountLevel);
                        
            // Only the ancestors of the mount level are sent, because every check here is strict:
            // mountLevel 3 sends level1 and level2, mountLevel 1 sends no level fields, and n is
            // never read when it is null or mountLevel is 1 or less.
            if (n != null && mountLevel>1) {
                //得到level1信息
            	param.put("level1", n.getLevel1());
                
                if (mountLevel>2) {
                    //得到level2信息
                    param.put("level2", n.getLevel2());
                    
                    if (mountLevel>3) {
                        //得到level3信息
                        param.put("level3", n.getLevel3());
                        
                        if (mountLevel>4) {
                            //得到level4信息
                            param.put("level4", n.getLevel4());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+ "setDevLevelRelationToB";
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                // Parse and handle the response
                ApiResponseParser.ParseResult parseResult = responseParser.parseJsonObject(response);
                int retCode = parseResult.retCode;
                
                sdk.handleLoginCode(retCode);
                if( listener!=null )
                    listener.callBackRetcode(retCode, parseResult.errorMessage);                
            }
        });
    }
    
    /**
     * <p>功能描述：获取单个设备的详细信息.</p>
     * <p> 输入参数：keyhash 表示设备keyhash</p>
     */
    protected final void getDevAttrs( String keyhash, final ZYListener.getDevInfo listener ) {
        JSONObject param = new JSONObject();
        try {
            param.put("tenantId", sdk.tenantId+"");
            param.put("version", "3.0.0"); 
            param.put("keyhash", keyhash);
            param.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+ "getDevAttrAllNoGlobal";
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                // Parse and handle the response
                ApiResponseParser.ParseResult parseResult = responseParser.parseDeviceInfo(response);
                DeviceInfoEntity info = null;				            
                int retCode = parseResult.retCode;
                Object object = parseResult.payload;
                
                // The online state is refreshed only for a 200 response whose payload is a
                // DeviceInfoEntity; otherwise info stays null for the listener.
                if (parseResult.retCode==200 && object instanceof DeviceInfoEntity) {
                    info= (DeviceInfoEntity) object;
                    // 静默更新设备在线状态
                    if( info != null )
                    	updateDeviceOnline(info);
                }                
                sdk.handleLoginCode(retCode);
                if( listener!=null )
                    listener.callBackDevInfo(info, retCode, parseResult.errorMessage);                
            }
        });
    }
    
    /**
     * 创建用户群组
     * @param groupName    //群组名称
     * @param listener    //返回的组ID
     */
    public final void createUserGroup(String groupName, final ZYListener.getStringInfo listener) {
        JSONObject param = createParams(new String[] {"groupName"}, new String[] {groupName});
        String url = sdk.getZotUrlBaseStr() + "createUserGroup";
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                ApiResponseParser.ParseResult parseResult = responseParser.parseJsonField("groupId", response);
                int retCode = parseResult.retCode;
                Object object = parseResult.payload;				
                
                sdk.handleLoginCode(retCode);
                if( listener!=null ) {
                    // On success the third argument is the full response text rather than an error
                    // message, and the payload is cast to String without a type check.
                    if( retCode == 200 ) {
                        String code = (String)object;
                        listener.callBackString(code, retCode, response);
                    }else {
                        String errorMsg = parseResult.errorMessage;
                        // String.valueOf turns a null payload into the text "null", so this branch
                        // never hands the listener a null message.
                        if( errorMsg == null ) errorMsg = String.valueOf(object);
                        listener.callBackString(null, retCode, errorMsg);
                    }
                }
            }
        });
    }
    
    
    /**
     * 获取用户列表，需要TOKEN
     * @param keyHash 设备唯一ID
     * @param listener 用户信息回调 {@link ZYListener.getUserList}
     */
    protected final void getUserList(String keyHash, final ZYListener.getUserList listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("tenantId", sdk.tenantId + "");
            param.put("version", "3.0.0");
            param.put("token", sdk.getZotToken());
            param.put("keyhash", keyHash);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+ "getUserList";
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {				
                // Parse and handle the response
                ApiResponseParser.ParseResult authorityShareResult = responseParser.parseAuthorityShare(response);
                // The same response is parsed twice; the code and error message passed on always
                // come from the authority-share parse, and the temp-share parse supplies only its
                // list.
                ApiResponseParser.ParseResult tempShareResult = responseParser.parseTempShares(response);
                
                int retCode = authorityShareResult.retCode;
                Object object = authorityShareResult.payload;
                Object tempObject = tempShareResult.payload;
                List authorityShareInfos = null;
                List tempShareInfos = null;
                
                // Both lists stay null on any code other than 200, and each one is also null on
                // its own when its payload is not a List.
                if (retCode == 200) {
                    if (object instanceof List) {
                        authorityShareInfos = (List) object;
                    }
                    
                    if (tempObject instanceof List) {
                        tempShareInfos = (List) tempObject;
                    }
                }
                
                // Here the listener is notified before handleLoginCode runs, the reverse of the
                // other calls in this class.
                if( listener != null ) {
                    listener.callBackUserList(authorityShareInfos, tempShareInfos, retCode, authorityShareResult.errorMessage);
                }
                sdk.handleLoginCode(authorityShareResult.retCode);
            }
        });
    }
    
    /**
     * 删除设备2，需要TOKEN
     * @param keyHash
     * @param listener
     */
    protected final void deleteDevice2(final String keyHash,final ZYListener listener){
    	JSONObject param = new JSONObject();
        try {
            param.put("tenantId", sdk.tenantId+"");
            param.put("version", "3.0.0"); 
            param.put("keyhash", keyHash);
            param.put("token", sdk.getZotToken());
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+ "deleteDevice";
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                // Parse and handle the response
                ApiResponseParser.ParseResult parseResult = responseParser.parseJsonObject(response);
                int retCode = parseResult.retCode;
                
                sdk.handleLoginCode(retCode);
                // The in-memory authority and attribute entries are dropped only after the server
                // reports 200; on any other code they are kept.
                if (retCode==200){
                    // 删除成功同时从内存中删除该设备
                    sdk.removeAuthorities(keyHash);
                    sdk.devAttrs.remove(keyHash);
                }
                if( listener!=null )
                    listener.callBackRetcode(retCode, parseResult.errorMessage);                
            }
        });
    }
    
	/**
     * 购买短信包下单
     * @param phoneNum  手机号码
     * @param chargeId 套餐id
     * @param listener
     */
    public final void buySmsCharge(String phoneNum, String chargeId, final ZYListener.orderToBuyCharge listener) {
        // This request carries no token, and its response is never passed to handleLoginCode.
        JSONObject param = new JSONObject();
        try {
            param.put("tenantId", sdk.tenantId+"");
            param.put("version", "3.0.0"); 
            param.put("chargeId", chargeId);
            param.put("phoneNum", phoneNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+ "buySMSCharge";
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                // Parse and handle the response
                ApiResponseParser.ParseResult parseResult = responseParser.parseChargeOrder(response);
                ChargeOrderInfo info = null;				            
                int retCode = parseResult.retCode;
                Object object = parseResult.payload;
                // A 200 code alone is not success: info can be non-null while isSuccess stays
                // false whenever either returned code is not "SUCCESS".
                boolean isSuccess = false;
                if (retCode==200 && object instanceof ChargeOrderInfo) {
                    info= (ChargeOrderInfo) object;
                    // 两个code都等于SUCCESS才算请求成功
                    if( "SUCCESS".equals(info.getReturnCode()) && "SUCCESS".equals(info.getResultCode()) ) {
                        isSuccess = true;
                    }
                }                
                
                
                if( listener!=null )
                    listener.callBackOrder(isSuccess, info, retCode, parseResult.errorMessage);
            }
        });
    }
	
	/**
     * <p>功能描述：反馈 APP 问题</>
     * @param content 反馈内容
     * @param contact 联系方式
     */
    protected final void sendFeedback(String content, String contact, ZYListener listener) {
        NetUtil net = NetUtil.getInstance();
        NetUtil feedbackNet = NetUtil.getInstance();
        String appId = sdk.getAppId();
        String appSecret = sdk.getSignSecret();
        feedbackNet.appId = appId;
        feedbackNet.appSecret = appSecret;
        NetUtil urlNet = NetUtil.getInstance();
        String baseUrl = sdk.getNewFMSNewtonBaseUrlWithDNSDomain();
        // The base URL on urlNet is replaced only when the returned value is non-null and contains
        // a colon; otherwise its current value is kept.
        if (baseUrl != null && baseUrl.contains(":")) {
            urlNet.baseUrl = baseUrl;
        }
        String userId = sdk.getZotUserId();
        // The callback keeps this object, the caller's listener, the content and the contact.
        CodeFeedbackListener cb = new CodeFeedbackListener(this, listener, content, contact);
        Map<String, Object> body = new HashMap<>();
        body.put("userId", userId);
        body.put("content", content);
        body.put("contact", contact);
        // The type is sent as 1 on every call, and image and keyhash are sent as explicit null
        // entries.
        body.put("type", 1);
        body.put("image", null);
        body.put("keyhash",null);
        Map<String, String> query = new HashMap<>();
        query.put("get","0");
        // The request goes to net's base URL with "feedback" appended, and the outcome reaches the
        // caller through cb rather than through the listener directly.
        net.requestAsync(net.baseUrl + "feedback", "POST", null, body, cb);
    }
}
