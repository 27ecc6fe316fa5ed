/*
 * Wraps the cloud service's HTTP endpoints as asynchronous calls. Most methods build a JSON body,
 * or a form map, holding the tenant id, the fixed version "3.0.0" and the current session token
 * from the sdk field, then add their own fields. They queue it on httpClient against a URL made of
 * an sdk base URL plus an endpoint name. In the callback, responseParser turns the reply text into
 * a ParseResult carrying retCode, payload and errorMessage; most callbacks pass retCode to
 * sdk.handleLoginCode and then give a typed payload, or null, to the caller's listener.
 * Device-list, device-info, delete, register and bind replies also write shared SDK state: the
 * authority cache, the device attribute map, the saved devices, the user id and the token. The
 * three fields are never assigned here, so they must be set before any request method runs.
 */
package com.alnolor.sdk;

import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.AuthorityEntity;
import com.alnolor.sdk.entity.CategoryLevelTreeNode;
import com.alnolor.sdk.entity.ChargeOrderInfo;
import com.alnolor.sdk.entity.DeviceInfoEntity;
import com.alnolor.sdk.entity.ZYUser;
import com.alnolor.sdk.utils.JsonResultParser;
import com.alnolor.sdk.utils.HttpRequestManager;
import com.alnolor.sdk.utils.NetUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import com.alnolor.sdk.entity.CategoryLevelTree;
import com.alnolor.sdk.entity.DevTypeDetailEntity;
import java.io.InputStream;
import com.alnolor.sdk.entity.ChargeInfoDev;
import com.alnolor.sdk.entity.ChargeInfoSMS;
import com.alnolor.sdk.entity.DeviceSceneInfo;
import com.alnolor.sdk.entity.ZYITAppInfoEntity;
import java.util.ArrayList;
import java.util.Arrays;
import android.util.Log;
import com.alnolor.sdk.entity.DeviceAttr;
import com.alnolor.sdk.entity.ZYAuthUser;
import com.alnolor.sdk.entity.ZYUserToken;

/**
 * 调用SDK获取服务时，底层接口交互
 *
 */
public class CloudApi {
	/**
	 * Package-private, like httpClient and sdk, so the ZyCloudApi subclass and code in the same package can reach them.
	 */
	JsonResultParser responseParser;
	/**
	 * Every request in this class is sent through this client, by one of four calls: enqueueJson
	 * for JSON bodies, enqueueGet for signed query requests, enqueueForm for the message
	 * endpoints, and submitAsync, which takes an extra leading integer argument.
	 */
	HttpRequestManager httpClient;
	/**
	 * Supplies the tenant id, the session token, the base URLs, signJson and the shared caches
	 * that the callbacks update. The two static helpers below do not use this field; they go
	 * through ZYBaseSDK.instance, so they always touch the singleton whatever object is held here.
	 */
	ZYBaseSDK sdk;

    /**
     * Builds the common token-bearing body and then copies key[i] to value[i] for each index of
     * value. A null key skips its pair. A null value leaves the key out, because org.json's put
     * with a null value removes the mapping. Example: keys {"groupId","account"} with values
     * {"g1", null} yield tenantId, version, token and groupId only. Every value goes in as a
     * string, so callers that pass numbers, as listUserGroups does, send "0" rather than 0.
     */
    JSONObject createParams(String[] key, String[] value) {
        JSONObject params = new JSONObject();
        try {
            // The int tenant id is turned into a string by concatenation, the same form the other
            // builders in this class use.
            params.put("tenantId", "" + sdk.tenantId);
            params.put("version", "3.0.0");
            // The token is read now, while the body is built, so a token refreshed before the
            // request is sent does not reach this body.
            params.put("token", sdk.getZotToken());
            // The loop is bounded by value.length. If key is shorter, the out-of-range access is
            // thrown inside the try, so the pairs already copied are kept and the rest are
            // dropped.
            for (int i = 0, num = value.length; i < num; i++) {
                String k = key[i];
                String v = value[i];
                if (k != null) params.put(k, v);
            }
        } catch (Exception e) {
            // Any failure while filling the body is printed and swallowed, so the caller always
            // gets a JSONObject, possibly partly filled, and never an exception.
            e.printStackTrace();
        }
        // Only the key names are logged, at warn level under the tag "Test"; the token and the
        // values are not written to the log.
        Log.w("Test", "createParamsWithTokenValue:" + Arrays.toString(key));
        return params;
    }

    /**
     * Mirrors a device's boolean online flag into the shared attribute cache and then merges the
     * device into the SDK singleton. The flag becomes "1" or "0". The device's "expire_time@zot"
     * attribute, if present and numeric, becomes the timestamp. Example: online true and an expire
     * value of "12345" lead to setDeviceAttr(keyhash, "1", 12345). A null device, or one without a
     * keyhash, is ignored entirely, and nothing is merged.
     */
    static void updateDeviceOnline(final DeviceInfoEntity dev) {
        if (dev == null || dev.getKeyhash() == null) return;
        String keyhash = dev.getKeyhash();
        String online = dev.getOnline() ? "1" : "0";
        String khExpire = "expire_time@zot";
        // The value 0 is the marker for "no timestamp": setDeviceAttr then leaves any stored
        // timestamp as it was. That happens when the attribute is missing or does not parse as a
        // long.
        long expire = 0;
        String expireTmp = dev.getOneAttrValue(khExpire);
        if (expireTmp != null) {
            try {
                // A non-numeric expiry string throws NumberFormatException, which the empty catch
                // below drops, so expire stays 0.
                expire = Long.parseLong(expireTmp);
            } catch (Exception e) {
            }
        }
        setDeviceAttr(keyhash, online, expire);
        // The merge runs after the online attribute is stored, so the merged device and the cached
        // attribute agree on the online state.
        ZYBaseSDK.instance.mergeDevice(dev);
    }

    /**
     * Stores an online value for a device under its keyhash. It reuses the cached DeviceAttr when
     * one exists; otherwise it creates one named "online@zot". An existing entry keeps whatever
     * name it had; only its value and, when timestamp > 0, its timestamp change. The result goes
     * both into the devAttrs map and through putDevAttr.
     */
    static void setDeviceAttr(String keyhash, String value, long timestamp) {
        // The keyhash is the map key, so a null keyhash returns before anything is read or
        // written.
        if (keyhash == null) return;
        DeviceAttr devAttr = ZYBaseSDK.instance.devAttrs.get(keyhash);
        if (devAttr == null) {
            devAttr = new DeviceAttr();
            devAttr.setName("online@zot");
        }
        devAttr.setValue(value);
        // A timestamp of 0 or below keeps the previous timestamp on a reused entry, and the
        // default timestamp on a new one.
        if (timestamp > 0) devAttr.setTimestamp(timestamp);
        ZYBaseSDK.instance.devAttrs.put(keyhash, devAttr);
        ZYBaseSDK.instance.putDevAttr(keyhash, devAttr);
    }

    
    /**
     * <p>功能描述：保存修改的级别树，需要TOKEN.</p>
     * <p> 输入参数：newLevel表示变更后的级别,变更后此节点应该在那一层
     * modifyLevel表示修改的级别，指的是被修改的节点在哪一层</p>
     */
    protected final void setLevelTree(final int newLevel, final CategoryLevelTreeNode n, String modifyLevel, final ZYListener listener) {
        // Sends the path of the node being changed, from level1 down to the new level, capped at
        // four fields. Example: newLevel 3 sends level1, level2 and level3, and leaves out level4.
        // With newLevel 0, only level and modifyLevel are added. A null node sends just tenantId,
        // version and token. The fields come from n's getters, so n must already hold the target
        // path.
        JSONObject param = new JSONObject();
        try {
            // The tenant id goes in as a string, matching the other request builders.
            param.put("tenantId", sdk.tenantId+"");
            param.put("version", "3.0.0");
            param.put("token", sdk.getZotToken());
            
            // The level fields are only added when a node is given. The server therefore receives
            // a request without any level information if n is null.
            if (n != null) {
                //得到level信息
                param.put("level", newLevel);
                param.put("modifyLevel", modifyLevel);
                // The nested checks make the path length equal to newLevel for values 1 to 4.
                // Values above 4 still send only four fields.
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
            // A JSONException is printed and the request is still sent with whatever fields were
            // added before it.
            e.printStackTrace();
        }
        // The "ToB" endpoint. setLevelTree2 builds the same body shape but posts it to
        // "setLevelTree".
        String url = sdk.getZotUrlBaseStr()+ "setLevelTreeToB";
        // The reply is handled in the callback given to enqueueJson. The void return of this
        // method says nothing about success; only listener.callBackRetcode does.
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                // Parse and handle the response
                JsonResultParser.ParseResult parseResult = responseParser.parseJsonObject(response);
                // Only the return code and the error message are used; any payload of this reply
                // is ignored.
                int retCode = parseResult.retCode;
                
                // handleLoginCode runs before the listener, so whatever session handling the SDK
                // does for this code has already happened when the listener sees it.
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
        // Fetches the full device list with attributes. On success it rebuilds the authority
        // cache, refreshes each device's online attribute and saves the devices. Then the list
        // goes to the listener, or null on any failure.
        JSONObject param = new JSONObject();
        try {
            param.put("tenantId", sdk.tenantId+"");
            param.put("version", "3.0.0");
            param.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posts to "getDevListWithAttrs". getDevList below posts to "getDevList" and skips the
        // online refresh and the save.
        String url = sdk.getZotUrlBaseStr()+ "getDevListWithAttrs";
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                // Parse and handle the response
                JsonResultParser.ParseResult parseResult = responseParser.parseDevicesWithAttrs(response);
				// Stays null unless the reply is 200 with a List payload, so the listener receives
				// null on failure.
				List<DeviceInfoEntity> devs = null;				            
                int retCode = parseResult.retCode;
                Object object = parseResult.payload;
                
                // Both conditions are needed: a 200 reply whose payload is not a List leaves the
                // cache untouched and still reports 200 with a null list.
                if (parseResult.retCode==200 && object instanceof List) {
                    // The cache is cleared before refilling, so devices no longer in the list lose
                    // their cached authority. A failed fetch keeps the old cache.
                    sdk.clearAuthorities();
                    devs = (List<DeviceInfoEntity>) object;
	                // The size is read once; the list is only read in this loop, so it cannot
	                // change length while the loop runs.
	                int devCount = devs.size();
	                for (int i = 0; i < devCount; i++) {
	                    DeviceInfoEntity dei = devs.get(i);	            
	                    AuthorityEntity authority = dei.getAuthority();
	                    // Example: a level-1 device with no authority, or any device with node
	                    // type 1, gets new AuthorityEntity(0). A level-2 device with node type 0
	                    // has its own authority list and entity stored through putAuthorities.
	                    boolean isLevel1nullAuthority = dei.getLevel()==1 && authority==null;
	                    // 一级且无权限、或公共节点的设备使用默认权限
	                    if( isLevel1nullAuthority || dei.getNodeType()==1 ) {
	                        // Group and shared nodes get a fresh default entity instead of the
	                        // authority, if any, that the server sent for them.
	                        sdk.addAuthority(dei.getKeyhash(), new AuthorityEntity(0));
	                    } else {
	                        // The entity itself is passed along with its authority list, so
	                        // putAuthorities can read more of the device than the list.
	                        sdk.putAuthorities(dei.getKeyhash(), dei.getAuthoritys(), dei);
	                    }
	                    
	                    // 静默更新设备在线状态
	                    if( dei != null )
	                    	updateDeviceOnline(dei);
	                }
					// Saved once, after every device in the list has had its authority and online
					// state updated.
					sdk.saveDevices();
                }                
                // The code is passed to the SDK whether or not the fetch succeeded.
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
        // Fetches the current user's profile from "openGetUserInfo". On success it stores the user
        // id in the SDK before the listener sees the user. getUserInfo2 does the same against
        // "getUserInfo".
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
                JsonResultParser.ParseResult parseResult = responseParser.parseUserInfo(response);
				ZYUser user = null;				            
                int retCode = parseResult.retCode;
                Object object = parseResult.payload;
                
                // The user id is only stored when the reply is 200 and the payload is a ZYUser, so
                // a failed fetch keeps the earlier id.
                if (parseResult.retCode==200 && object instanceof ZYUser) {
                    user = (ZYUser) object;
                    // Setting the id before handleLoginCode and the listener means both see the
                    // new id.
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
        // Asks the server to drop the account's WeChat binding. When the current session was
        // opened by that binding, the SDK is told to treat the session as ended.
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
                JsonResultParser.ParseResult parseResult = responseParser.parseJsonObject(response);
                int retCode = parseResult.retCode;
                
                // The real code is handled first; the extra 203 below is a second call, not a
                // replacement.
                sdk.handleLoginCode(retCode);
                
                // 解绑成功且登录方式为"1"时，按登录码203处理
                if (retCode == 200 && "1".equals(sdk.getLoginWay()) ) {
                    // Applied only after a 200 reply while the login way is "1", the value
                    // autoLogin maps to "wechatOauthAutoLogin". The listener still receives 200,
                    // not 203.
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
        // Deletes a tree node. The path is derived from the node's own getLevel(), not from an
        // argument. Example: a node at level 2 sends level 2, level1 and level2. A null node sends
        // no level fields at all.
        JSONObject param = new JSONObject();
        try {
            param.put("tenantId", sdk.tenantId+"");
            param.put("version", "3.0.0"); 
            param.put("token", sdk.getZotToken());
            if (n != null) {
                int level = n.getLevel();
                param.put("level", level);
                // The same nested >0, >=2, >=3, >=4 checks as in setLevelTree, so the path length
                // equals the level, capped at four.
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
        // The reply carries only a code and a message; the cached tree is not changed here, so
        // callers must refetch it to see the deletion.
        String url = sdk.getZotUrlBaseStr()+ "deleteLevelTree";
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                // Parse and handle the response
                JsonResultParser.ParseResult parseResult = responseParser.parseJsonObject(response);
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
        // Sets a device's node type on the server. The cached authority for the device is not
        // touched here. Node type 1 is what the list handlers in this class treat as taking the
        // default authority, so a later device-list fetch applies the new type.
        JSONObject param = new JSONObject();
        try {
            param.put("tenantId", sdk.tenantId+"");
            param.put("version", "3.0.0"); 
            param.put("keyhash", keyhash);
            param.put("token", sdk.getZotToken());
            // Sent as a JSON number, not a string.
            param.put("nodeType", nodeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+ "setDevLevelNodeType";
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                // Parse and handle the response
                JsonResultParser.ParseResult parseResult = responseParser.parseJsonObject(response);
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
        // Attaches a device to a tree position. The path sent is one shorter than mountLevel:
        // mountLevel 1 sends no path, 3 sends level1 and level2, and 5 sends all four. A null node
        // sends only keyhash and mountLevel.
        JSONObject param = new JSONObject();
        try {
            param.put("tenantId", sdk.tenantId+"");
            param.put("version", "3.0.0"); 
            param.put("token", sdk.getZotToken());
            param.put("keyhash", keyhash);
            param.put("mountLevel", mountLevel);
                        
            // Unlike setLevelTree, the checks here are strict (>1, >2, ...), which gives the
            // one-shorter path described above.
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
        // The "ToB" endpoint. setDevLevelRelation2 sends the same body shape to
        // "setDevLevelRelation".
        String url = sdk.getZotUrlBaseStr()+ "setDevLevelRelationToB";
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                // Parse and handle the response
                JsonResultParser.ParseResult parseResult = responseParser.parseJsonObject(response);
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
        // Fetches one device's attributes from "getDevAttrAllNoGlobal". On success it refreshes
        // that device's online entry in the shared cache. getDevInfo does the same through
        // "getDevAttrAll".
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
                JsonResultParser.ParseResult parseResult = responseParser.parseDeviceInfo(response);
                // Stays null on failure, so the listener receives null info with the failing code.
                DeviceInfoEntity info = null;				            
                int retCode = parseResult.retCode;
                Object object = parseResult.payload;
                
                // A 200 reply with a payload of another type is treated like a failure for the
                // info, but the listener still sees code 200.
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
        // Creates a user group through the token-bearing createParams body. On success the
        // listener gets the new group id from the reply's "groupId" field, with the whole raw
        // response as its message. On failure it gets null and a message.
        JSONObject param = createParams(new String[] {"groupName"}, new String[] {groupName});
        String url = sdk.getZotUrlBaseStr() + "createUserGroup";
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                // parseJsonField pulls one named field into payload, here the new group id.
                JsonResultParser.ParseResult parseResult = responseParser.parseJsonField("groupId", response);
                int retCode = parseResult.retCode;
                Object object = parseResult.payload;				
                
                // The code is handled before the listener, whichever branch follows.
                sdk.handleLoginCode(retCode);
                if( listener!=null ) {
                    if( retCode == 200 ) {
                        // On 200 the payload is taken to be the group id string.
                        String code = (String)object;
                        // The third argument is the raw response text, not an error message, so a
                        // caller can read other fields of a successful reply.
                        listener.callBackString(code, retCode, response);
                    }else {
                        String errorMsg = parseResult.errorMessage;
                        // When the parser gives no message, the payload is turned into text. A
                        // null payload then yields the four-letter string "null", not a null
                        // message.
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
        // Fetches the users linked to a device. The same response text is parsed twice, once for
        // authority shares and once for temporary shares. Both lists are only passed on a 200
        // code. The code and the message come from the first parse only.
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
                JsonResultParser.ParseResult authorityShareResult = responseParser.parseAuthorityShare(response);
                // The second parse is used only for its payload; its code and message are ignored.
                JsonResultParser.ParseResult tempShareResult = responseParser.parseTempShares(response);
                
                int retCode = authorityShareResult.retCode;
                Object object = authorityShareResult.payload;
                Object tempObject = tempShareResult.payload;
                List authorityShareInfos = null;
                List tempShareInfos = null;
                
                // A List payload with a non-200 code is dropped, so the listener sees two null
                // lists.
                if (retCode == 200) {
                    // Each list is checked on its own, so one list can be present while the other
                    // is null.
                    if (object instanceof List) {
                        authorityShareInfos = (List) object;
                    }
                    
                    if (tempObject instanceof List) {
                        tempShareInfos = (List) tempObject;
                    }
                }
                
                if( listener != null ) {
                    // The listener runs before handleLoginCode here, the reverse of most methods
                    // in this class.
                    listener.callBackUserList(authorityShareInfos, tempShareInfos, retCode, authorityShareResult.errorMessage);
                }
                // Handled after the listener, using the code of the authority-share parse.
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
    	// Deletes a device on the server. On a 200 reply it also drops the device's cached
    	// authorities and attribute entry, so later lookups by this keyhash find nothing.
    	JSONObject param = new JSONObject();
        try {
            param.put("tenantId", sdk.tenantId+"");
            param.put("version", "3.0.0"); 
            param.put("keyhash", keyHash);
            param.put("token", sdk.getZotToken());
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The keyhash is sent as the only device-specific field.
        String url = sdk.getZotUrlBaseStr()+ "deleteDevice";
        httpClient.enqueueJson(url, param, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                // Parse and handle the response
                JsonResultParser.ParseResult parseResult = responseParser.parseJsonObject(response);
                int retCode = parseResult.retCode;
                
                sdk.handleLoginCode(retCode);
                // The cache is only cleared on 200; a failed delete keeps the device's cached
                // state.
                if (retCode==200){
                    // 删除成功同时从内存中删除该设备
                    sdk.removeAuthorities(keyHash);
                    // Only devAttrs is cleared here; nothing shown here removes the device from
                    // the SDK's saved device list.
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
        // Places an order for an SMS package. The body has no token, and the reply is not passed
        // to handleLoginCode. The listener gets a success flag plus the parsed order whenever one
        // was parsed.
        JSONObject param = new JSONObject();
        try {
            param.put("tenantId", sdk.tenantId+"");
            param.put("version", "3.0.0"); 
            // The package id and phone number are the only order fields; a null value drops its
            // key, as org.json's put does.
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
                JsonResultParser.ParseResult parseResult = responseParser.parseChargeOrder(response);
                ChargeOrderInfo info = null;				            
                int retCode = parseResult.retCode;
                Object object = parseResult.payload;
                // False unless every check below passes, so any failing step reports false.
                boolean isSuccess = false;
                // The order object is only taken from a 200 reply whose payload is a
                // ChargeOrderInfo.
                if (retCode==200 && object instanceof ChargeOrderInfo) {
                    info= (ChargeOrderInfo) object;
                    // 两个code都等于SUCCESS才算请求成功
                    if( "SUCCESS".equals(info.getReturnCode()) && "SUCCESS".equals(info.getResultCode()) ) {
                        isSuccess = true;
                    }
                }                
                
                
                // The listener receives info even when isSuccess is false, as long as the reply
                // parsed into an order.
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
        // Sends app feedback through the NetUtil singleton rather than httpClient. It first writes
        // the app id, the signing secret and possibly the base URL onto that shared instance, so
        // these values stay set for any later NetUtil request.
        NetUtil net = NetUtil.getInstance();
        String appId = sdk.getAppId();
        String appSecret = sdk.getSignSecret();
        // NetUtil is a shared singleton, so these writes affect every later user of it, not just
        // this request.
        net.appId = appId;
        net.appSecret = appSecret;
        // The FMS base URL. The existing colon check below decides whether it replaces NetUtil's
        // current base URL.
        String baseUrl = sdk.getNewFMSNewtonBaseUrlWithDNSDomain();
        // The base URL on net is replaced only when the returned value is non-null and contains
        // a colon; otherwise its current value is kept.
        if (baseUrl != null && baseUrl.contains(":")) {
            net.baseUrl = baseUrl;
        }
        // The body carries the SDK's user id instead of a token.
        String userId = sdk.getZotUserId();
        // The reply goes to CodeFeedbackListener, which receives this object, the caller's
        // listener and the feedback text.
        CodeFeedbackListener cb = new CodeFeedbackListener(this, listener, content, contact);
        // A HashMap allows null values, so "image" and "keyhash" below are present as keys mapped
        // to null.
        HashMap<String, Object> body = new HashMap<>();
        body.put("userId", userId);
        body.put("content", content);
        body.put("contact", contact);
        // The feedback type is sent as the integer 1.
        body.put("type", 1);
        body.put("image", null);
        body.put("keyhash",null);
        Map<String, String> query = new HashMap<>();
        query.put("get","0");
        // The URL is built from net.baseUrl after the check above, so when the SDK's URL was
        // rejected, the base URL left from earlier use is the one used.
        net.requestAsync(net.baseUrl + "feedback", "POST", null, body, cb);
    }
// Builds and sends the HTTP requests for push settings, user groups, device lists, level trees,
// device types, Excel downloads, open login and messages, and passes each response to the
// caller's listener.



    // 修改推送
    public final void modifyOsPush(String pushType, String channelId, final ZYListener listener) {
        // A missing channel id fails fast. The listener gets 202 and "no channelId" at once, no
        // request is sent, and handleLoginCode is not called.
        if (channelId == null || channelId.length() == 0) {
            if (listener != null) {
                // 202 is the code this class reports for its own input checks, without any server
                // reply involved.
                listener.callBackRetcode(202, "no channelId");
            }
            return;
        }
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId + "");
            jSONObject.put("version", "3.0.0");
            jSONObject.put("token", sdk.getZotToken());
            // The push type and the channel id are the only fields beyond the common ones.
            jSONObject.put("osPush", pushType);
            jSONObject.put("channelId", channelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpClient.enqueueJson(sdk.getZotUrlBaseStr() + "modifyOsPush", jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                // Only the code and the message are read from this reply.
                JsonResultParser.ParseResult parse = responseParser.parseJsonObject( result);
                int errorCode = parse.retCode;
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
        // Transfers the main account of a user group. Only the group id is checked locally; a null
        // account is simply left out of the body by createParams.
        if (userGroupId == null || userGroupId.length() == 0) {
            if (listener != null) {
                // Reported synchronously with code 202; nothing is queued.
                listener.callBackRetcode(202, "invalid params");
            }
            return;
        }
        String key = "transportLeaderInUserGroup";
        // Both values go in as strings under "groupId" and "account".
        JSONObject jSONObject = createParams(new String[]{"groupId", "account"}, new String[]{userGroupId, newMainUserAccount});
        httpClient.enqueueJson(sdk.getZotUrlBaseStr() + key, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult parse = responseParser.parseJsonObject( result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                sdk.handleLoginCode(errorCode);
                if (listener != null) {
                    // When the parser gives no message, the payload's text form is reported
                    // instead; a null payload yields "null".
                    listener.callBackRetcode(errorCode, parse.errorMessage == null ? String.valueOf(payload) : parse.errorMessage);
                }
            }
        });
    }

    // 从用户组中把用户移除
    public final void removeUserFromGroup(String groupId, String account, final ZYListener listener) {
        // Removes one account from a user group. The checks and the message fallback are the same
        // as in transferGroupLeader.
        if (groupId == null || groupId.length() == 0) {
            if (listener != null) {
                listener.callBackRetcode(202, "invalid params");
            }
            return;
        }
        String key = "deleteUserFromUserGroup";
        // The "account" key is left out when account is null, because createParams puts a null
        // value, which removes the key.
        JSONObject jSONObject = createParams(new String[]{"groupId", "account"}, new String[]{groupId, account});
        httpClient.enqueueJson(sdk.getZotUrlBaseStr() + key, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult parse = responseParser.parseJsonObject( result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                sdk.handleLoginCode(errorCode);
                if (listener != null) {
                    // Example: errorMessage null with payload "ok" reports "ok"; errorMessage
                    // "denied" wins over any payload.
                    listener.callBackRetcode(errorCode, parse.errorMessage == null ? String.valueOf(payload) : parse.errorMessage);
                }
            }
        });
    }

    /**
     * Fetches one page of devices. It rebuilds authorities like getDeviceList, but clears the
     * cache only for the first page and does not refresh online state or save devices. Example: a
     * call with skip 0 and limit 20 clears and fills; a following call with skip 20 only adds.
     */
    protected final void listDevices(int skip, int limit, final ZYListener.getDevList listener) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId + "");
            jSONObject.put("version", "3.0.0");
            jSONObject.put("token", sdk.getZotToken());
            // skip and limit go in as JSON numbers here, unlike listUserGroups, which sends them
            // as strings through createParams.
            jSONObject.put("skip", skip);
            jSONObject.put("limit", limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String key = "getDevListToB";
        httpClient.enqueueJson(sdk.getZotUrlBaseStr() + key, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult parse = responseParser.parseDeviceList( result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                List devices = null;
                // A failed page leaves both the cache and the devices list untouched; the listener
                // then gets null.
                if (parse.retCode == 200 && (payload instanceof List)) {
                    // The cache is cleared only on a 200 response to the first page whose payload
                    // is a List, and it is cleared before refilling, so entries from an earlier
                    // listing do not survive. On any failure the previous authorities stay untouched.
                    if (skip == 0) sdk.clearAuthorities();
                    devices = (List)payload;
                    for (int i=0, size=devices.size(); i<size; i++) {
                        // The cast assumes the parser returns DeviceInfoEntity elements for this
                        // endpoint.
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
                        // added chooses between a single default entity and the device's own
                        // authority list.
                        if (added) {
                            sdk.addAuthority(device.getKeyhash(), authority);
                        } else {
                            sdk.putAuthorities(device.getKeyhash(), device.getAuthoritys(), device);
                        }
                    }
                }
                sdk.handleLoginCode(errorCode);
                if (listener != null) {
                    // The page is passed even when empty; null means the fetch failed or the
                    // payload was not a List.
                    listener.callBackDevList(devices, errorCode, parse.errorMessage);
                }
            }
        });
    }

    /**
     * Fetches one page of user groups through createParams, so skip and limit are sent as strings,
     * for example "0" and "20".
     */
    public final void listUserGroups(int skip, int limit, final ZYListener.getGroupList listener) {
        String key = "getUserGroupList";
        JSONObject jSONObject = createParams(new String[]{"skip", "limit"}, new String[]{
                String.valueOf(skip), String.valueOf(limit)});
        httpClient.enqueueJson(sdk.getZotUrlBaseStr() + key, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                // The true argument is passed to parseGroups as it stands; it decides how that
                // parser reads the reply.
                JsonResultParser.ParseResult parse = responseParser.parseGroups(true, result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                sdk.handleLoginCode(errorCode);
                if (listener != null) {
                    // Either a non-200 code or a non-List payload counts as failure, giving a null
                    // list and a message.
                    if (errorCode != 200 || !(payload instanceof List)) {
                        listener.callBackList(null, errorCode, parse.errorMessage == null ? String.valueOf(payload) : parse.errorMessage);
                    } else {
                        // On success the raw result text is passed as the message, so the caller
                        // can read fields the parser did not extract.
                        listener.callBackList((List)payload, errorCode, result);
                    }
                }
            }
        });
    }

    // 获取设备类型详情
    public final void getDevTypeDetail(int deviceModelId, final ZYListener.getDevTypeDetail listener) {
        // Fetches a device type description with a signed GET on the FMS base URL. The request has
        // no tenant id or token, and the reply is not passed to handleLoginCode.
        JSONObject object = new JSONObject();
        try {
            // The model id is sent as a string, and signJson runs after it is put, so the signing
            // step sees the complete parameter set.
            object.put("devTypeId", String.valueOf(deviceModelId));
            sdk.signJson(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The path ends in "?", so the enqueueGet call in HttpRequestManager appends the
        // parameters as a query string.
        httpClient.enqueueGet(sdk.getNewFMSNewtonBaseUrlWithDNSDomain() + "explain/list?", object, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult parse = responseParser.parseDevType( result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                if (listener != null) {
                    // The entity is passed whenever the payload is a DevTypeDetailEntity, whatever
                    // the code.
                    listener.callback(payload != null && (payload instanceof DevTypeDetailEntity) ? (DevTypeDetailEntity)payload : null,
                            errorCode, parse.errorMessage);
                }
            }
        });
    }

    // 下载设备类型 excel 文件
    public final void downloadDevTypeExcel(int devTypeId, final ZYListener.getInputStream listener) {
        // Downloads a device type's spreadsheet. The client reports through one of two callbacks:
        // onStream for a data stream, or onResult for a text reply, which is treated as an error.
        JSONObject object = new JSONObject();
        try {
            object.put("devTypeId", String.valueOf(devTypeId));
            // Signed after the id is put, as in getDevTypeDetail.
            sdk.signJson(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpClient.enqueueGet(sdk.getNewFMSNewtonBaseUrlWithDNSDomain() + "download/excel?", object, new HttpRequestManager.StreamResponseCallback() {
            @Override
            public void onStream(InputStream inputStream) {
                // With no listener the stream is left unread; this method never reads or closes
                // it.
                if (listener == null) {
                    return;
                }
                // A non-null stream is reported as code 200 with "download"; a null stream as code
                // 0 with an explanatory message.
                listener.callback(inputStream, inputStream != null ? 200 : 0, inputStream != null ? "download" : "invalid: null inputStream");
            }

            @Override
            public void onResult(String result) {
                // A text reply is parsed for its "msg" field, which becomes part of the message
                // below.
                JsonResultParser.ParseResult parse = responseParser.parseJsonField( "msg", result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                if (listener != null) {
                    // Only a String payload counts as the server's message text.
                    String json = payload != null && (payload instanceof String) ? (String) payload : null;
                    // Message rules: no msg text gives the parser's message; msg alone gives msg;
                    // both are joined with no separator. Example: errorMessage "E" and msg "M"
                    // give "EM". The stream argument is always null here.
                    listener.callback(null, errorCode, json == null ? parse.errorMessage :
                            parse.errorMessage == null ? json : parse.errorMessage + json);
                }
            }
        });
    }

    // 根据分组节点获取设备列表
    protected final void listDevicesByLevelNode(int mountLevel, CategoryLevelTreeNode treeNode,
                                                int skip, int limit, final ZYListener.getDevList listener) {
        // Fetches one page of the devices mounted under a tree node. It combines the path rule of
        // setDevLevelRelation (mountLevel 3 sends level1 and level2) with the paging of
        // listDevices.
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId + "");
            jSONObject.put("version", "3.0.0");
            jSONObject.put("token", sdk.getZotToken());
            jSONObject.put("skip", skip);
            jSONObject.put("limit", limit);
            jSONObject.put("mountLevel", mountLevel);
            // Strict comparisons give a path one shorter than mountLevel; a null node sends no
            // path fields.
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
        // The "ToB" node listing; its reply is read by the same parser as listDevices.
        httpClient.enqueueJson(sdk.getZotUrlBaseStr() + "getLevelNodeDevListToB", jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult parse = responseParser.parseDeviceList(result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                List devices = null;
                if (parse.retCode == 200 && (payload instanceof List)) {
                    // Only the first page clears the authority cache, so later pages add to it.
                    if (skip == 0) sdk.clearAuthorities();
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
                            // Devices that do not take the default get their own authority list
                            // stored through putAuthorities.
                            sdk.putAuthorities(device.getKeyhash(), device.getAuthoritys(), device);
                        }
                        // The check comes after the device has been used above, so a null entry
                        // would already have failed there.
                        if (device != null) {
                            // Unlike listDevices, each listed device also has its online attribute
                            // refreshed.
                            updateDeviceOnline(device);
                        }
                    }
                    // Saved once per successful page, after all of its devices have been
                    // processed.
                    sdk.saveDevices();
                }
                sdk.handleLoginCode(errorCode);
                if (listener != null) {
                    listener.callBackDevList(devices, errorCode, parse.errorMessage);
                }
            }
        });
    }

    /**
     * Same body as setLevelTree: n is the new level and nodeName is sent as "modifyLevel".
     * Example: n 2 sends level1 and level2 from treeNode. The difference is the endpoint,
     * "setLevelTree" instead of "setLevelTreeToB".
     */
    protected final void setLevelTree2(int n, CategoryLevelTreeNode treeNode, String nodeName, final ZYListener listener) {
        JSONObject object = new JSONObject();
        try {
            object.put("tenantId", sdk.tenantId + "");
            object.put("version", "3.0.0");
            object.put("token", sdk.getZotToken());
            if (treeNode != null) {
                // Both fields are only added together with the path, inside the treeNode check, so
                // a null node sends no level at all.
                object.put("level", n);
                object.put("modifyLevel", nodeName);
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
                JsonResultParser.ParseResult parse = responseParser.parseJsonObject( result);
                int errorCode = parse.retCode;
                sdk.handleLoginCode(errorCode);
                if (listener != null) {
                    listener.callBackRetcode(errorCode, parse.errorMessage);
                }
            }
        });
    }

    /**
     * Lists the node names at one level of the tree. The parent path is sent one shorter than
     * level: level 1 sends none, level 3 sends level1 and level2, and level 4 or more sends up to
     * level3.
     */
    protected final void listLevelTreeNodeNames(int level, String level1, String level2, String level3,
                                                final ZYListener.getCategoryLevelTreeNodeNameList listener) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId + "");
            jSONObject.put("version", "3.0.0");
            jSONObject.put("token", sdk.getZotToken());
            jSONObject.put("level", level);
            // The arguments for deeper levels are ignored unless level reaches them. Example:
            // level 2 sends level1 only, even when level2 is given.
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
                // The names are read with parseUserIdList, which the reply of this endpoint is
                // passed to as it stands.
                JsonResultParser.ParseResult parse = responseParser.parseUserIdList( result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                // The list is passed whenever the payload is a List, without checking for a 200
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
        // Opens a session with app credentials. The tenant id comes from the argument, not from
        // the sdk field, and no token is sent. The body is signed last, and the caller's callback
        // receives the raw reply, so storing any token is left to it.
        JSONObject object = new JSONObject();
        try {
            object.put("tenantId", String.valueOf(tenantId));
            object.put("version", "3.0.0");
            object.put("appId", appId);
            object.put("appSecret", appSecret);
            object.put("appToken", appToken);
            // Identifies the phone by the SDK's keyhash, which is also sent by the other login
            // builders.
            object.put("keyhash", sdk.getPhoneKeyhash());
            // signJson runs after every field is put, so the signing step sees the whole body.
            sdk.signJson(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The callback is handed straight to the client, so nothing here parses the reply or calls
        // handleLoginCode.
        httpClient.enqueueJson(sdk.getZotUrlBaseStr() + "openLogin", object, callback);
    }

    // 获取消息列表
    public final void listMessages(long timestamp, String devTypeId, String language, final ZYListener.getMsgList listener) {
        // Fetches messages for a device type and a language since a timestamp. It is sent as a
        // form map; the reply payload is a map whose "msgList" and "deleteList" entries become the
        // two lists given to the listener.
        HashMap map = new HashMap<>();
        try {
            map.put("tenantId", sdk.tenantId + "");
            map.put("version", "3.0.0");
            map.put("token", sdk.getZotToken());
            map.put("devTypeId", devTypeId);
            // The timestamp is sent as its decimal string; the unit is whatever the caller passes.
            map.put("timestamp", String.valueOf(timestamp));
            map.put("language", language);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A form post to a path ending in "?", for the message endpoints under "Message/".
        httpClient.enqueueForm(sdk.getZotUrlBaseStr() + "Message/getMsgListForLanguage?", map, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult parse = responseParser.parseMessageCenter( result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                List msgList = null;
                List deleteList = null;
                // Both lists stay null unless the code is 200 and the payload is a HashMap.
                if (errorCode == 200 && (payload instanceof HashMap)) {
                    HashMap map = (HashMap) payload;
                    if (map != null) {
                        // A missing key gives null for that list only. Example: a map with only
                        // "msgList" yields a message list and a null delete list.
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

        // Fetches the tree that maps levels to one another. The tree is passed whenever the
        // payload is a CategoryLevelTree, whatever the code.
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
                JsonResultParser.ParseResult parse = responseParser.parseCategoryTree(result);
                int errorCode = parse.retCode;
                Object payload = parse.payload;
                // Any other payload type, including null, gives a null tree.
                CategoryLevelTree tree = payload instanceof CategoryLevelTree ? (CategoryLevelTree)payload : null;
                sdk.handleLoginCode(errorCode);
                if (listener != null) {
                    listener.callBackTree(tree, errorCode, parse.errorMessage);
                }
            }
        });
    }
// Cloud API calls: each builds a JSON request, sends it through the HTTP client, parses the reply
// and hands the result to the caller's listener.





    public final void getChargeInfos(final ZYListener.getChargeInfoList listener){
        // Fetches the available charge packages for devices. The list is passed only on a 200 code
        // with a List payload.
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version","3.0.0");
            jSONObject.put("token",sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+"getChargeInfos";
        httpClient.enqueueJson(url, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String json) {
                // parseChargeDevs reads the device charge packages; getSMSChargeInfos uses
                // parseChargeSms for its SMS packages.
                JsonResultParser.ParseResult result = responseParser.parseChargeDevs(json);
                int retCode = result.retCode;
                Object data = result.payload;
                List chargeInfoList = null;
                // Both conditions must hold; otherwise the listener gets null with the code.
                if(retCode == 200&&data instanceof  List){
                    chargeInfoList = (List) data;
                }

                sdk.handleLoginCode(retCode);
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
        // Fetches the SMS charge packages. The body has no token, and the code is not passed to
        // handleLoginCode.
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
                JsonResultParser.ParseResult result = responseParser.parseChargeSms(json);
                int retCode = result.retCode;
                Object data = result.payload;
                List chargeInfoList = null;
                // The list is only kept on 200 with a List payload.
                if(retCode == 200&&data instanceof List){
                    chargeInfoList = (List) data;
                }
                if(listener != null){
                    listener.callBackChargeInfoSMSList(chargeInfoList,retCode,result.errorMessage);
                }
            }
        });
    }


    /**
     * Fetches the device list from "getDevList". On success it clears and refills the authority
     * cache with the same rule as listDevices, but does not refresh online state or save devices,
     * unlike getDeviceList.
     */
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
                JsonResultParser.ParseResult result = responseParser.parseDeviceList(json);
                int retCode = result.retCode;
                Object data = result.payload;
                // Failure leaves the cache as it was and reports a null list.
                if(retCode == 200&&data instanceof List){
                    // Cleared before the loop, so the cache afterwards holds only the devices in
                    // this reply.
                    sdk.clearAuthorities();
                    list = (List<DeviceInfoEntity>) data;
                    int length = list.size();
                    for(int i = 0 ; i< length; i++){
                        DeviceInfoEntity itemEntity = list.get(i);
                        AuthorityEntity authorityEntity = itemEntity.getAuthority();
                        //如果是分组节点，设置授权
                        boolean isNode = false;
                        // A level-1 entry with no authority is treated as a group node and gets
                        // the default.
                        if(itemEntity.getLevel()==1 && authorityEntity==null){
                            authorityEntity = new AuthorityEntity(0);
                            isNode = true;
                        }else if(itemEntity.getNodeType()==1){
                            authorityEntity = new AuthorityEntity(0);
                            isNode = true;
                        }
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
        // Fetches the linkage list. The list is passed only on 200 with a List payload.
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
                JsonResultParser.ParseResult result = responseParser.parseLinkages(json);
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


    /**
     * Fetches the scene list, with the same 200 and List check as the other list fetches.
     */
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
                JsonResultParser.ParseResult result = responseParser.parseSceneList(json);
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
        // Fetches the URL of a QR code image from the reply's "weURL" field; null unless the code
        // is 200 and the field is a String.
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
                JsonResultParser.ParseResult result = responseParser.parseJsonField("weURL", json);
                int retCode = result.retCode;
                Object data = result.payload;
                String URL = null;
                // A non-string "weURL" value is treated as missing, giving null with the code.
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

    /**
     * Fetches the trigger list, with the same 200 and List check as the other list fetches.
     */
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
                JsonResultParser.ParseResult result = responseParser.parseTriggers(json);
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
        // The "getUserInfo" counterpart of getUserInfo, which posts to "openGetUserInfo". It also
        // stores the user id on success.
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
                JsonResultParser.ParseResult result = responseParser.parseUserInfo(json);
                int retCode = result.retCode;
                Object data = result.payload;
                ZYUser zyUser = null;
                if(retCode == 200&&data instanceof ZYUser){
                    zyUser = (ZYUser) data;
                    // Stored before handleLoginCode and the listener, so both see the new id.
                    sdk.setUserId(zyUser.getUserId());
                }
                sdk.handleLoginCode(retCode);
                if(listener != null){
                    listener.callBackUserInfo(zyUser,result.retCode,result.errorMessage);
                }
            }
        });
    }

    /**
     * Removes a WeChat binding through "openWechatRemovePublic". Unlike removeWechatOauth it sends
     * no follow-up 203, whatever the login way.
     */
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
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(json);
                int retCode = result.retCode;
                sdk.handleLoginCode(retCode);
                if(listener != null){
                    listener.callBackRetcode(retCode,result.errorMessage);
                }
            }
        });
    }

    /**
     * addLevelTree 添加分组节点
     */
    protected final void addLevelTree(CategoryLevelTreeNode categoryLevelTreeNode,final ZYListener listener){
        // Adds a tree node, with the path taken from the node's own level as in deleteLevelTree.
        // Example: a level-3 node sends level, level1, level2 and level3.
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version","3.0.0");
            jSONObject.put("token",sdk.getZotToken());
            if(categoryLevelTreeNode != null){
                int level = categoryLevelTreeNode.getLevel();
                jSONObject.put("level",level);
                // Level 0 sends only "level"; values above 4 still send four path fields.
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
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(json);
                int retCode = result.retCode;
                sdk.handleLoginCode(retCode);
                if(listener != null){
                    listener.callBackRetcode(retCode,result.errorMessage);
                }
            }
        });
    }


    /**
     * Renews the session with the stored refresh credentials. The login way picks the endpoint:
     * "1" goes to "wechatOauthAutoLogin" with the open id and the refresh token; "2" goes to
     * "facebookOauthAutoLogin". Any other value, null included, goes to "loginAuto" with the
     * refresh token alone. The caller's callback receives the raw reply.
     */
    protected final void autoLogin(final HttpRequestManager.ResponseCallback callback){

        // Read once, so the endpoint and the fields stay consistent even if the stored login way
        // changes during the call.
        String loginWay = sdk.getLoginWay();
        JSONObject jSONObject = new JSONObject();
        // Set inside each branch of the chain below, before that branch's fields are added.
        String url = null;
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version", "3.0.0");
            jSONObject.put("keyhash", sdk.getPhoneKeyhash());
            // "1".equals(loginWay) is false for null, so a missing login way falls through to the
            // default endpoint.
            if("1".equals(loginWay)){
                url = sdk.getZotUrlBaseStr()+"wechatOauthAutoLogin";
                jSONObject.put("wechatOauthOpenId", sdk.getOpenId());
                String refresh_token = sdk.getZotRefreshToken();
                jSONObject.put("refreshToken", refresh_token);
            }else if("2".equals(loginWay)){
                url = sdk.getZotUrlBaseStr()+"facebookOauthAutoLogin";
                // For way "2" the stored open id is sent as the user id, and the stored refresh
                // token is sent as "facebookToken".
                jSONObject.put("facebookOauthUserId", sdk.getOpenId());
                jSONObject.put("facebookToken", sdk.getZotRefreshToken());
            }else{
                url = sdk.getZotUrlBaseStr()+"loginAuto";
                String refresh_token = sdk.getZotRefreshToken();
                jSONObject.put("refreshToken", refresh_token);
            }
            // Signing runs after the branch-specific fields are added, so they are included in
            // what signJson sees.
            sdk.signJson(jSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No token is sent and nothing is parsed here; storing the renewed token is up to the
        // callback.
        httpClient.enqueueJson(url, jSONObject, callback);
    }


    /**
     * registDeviceToB 将设备注册到B端
     */
    protected final void registDeviceToB(final String keyhash,int devTypeId, final ZYListener listener){
        // Registers a device with the tenant. On 200 it grants the default authority in the cache
        // and requests the device's attributes, both before the listener runs, so the listener can
        // use the device at once.
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version", "3.0.0");
            jSONObject.put("keyhash", keyhash);
            jSONObject.put("token", sdk.getZotToken());
            // The device type id is sent as a JSON number.
            jSONObject.put("devTypeId", devTypeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr()+"registDevToB";
        httpClient.enqueueJson(url, jSONObject, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String json) {
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(json);
                int retCode = result.retCode;
                // The code is handled before the cache is touched and before the listener runs.
                sdk.handleLoginCode(retCode);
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
        // Same path rule as setDevLevelRelation (mountLevel 3 sends level1 and level2), posted to
        // "setDevLevelRelation" instead of the "ToB" endpoint.
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version", "3.0.0");
            jSONObject.put("token", sdk.getZotToken());
            jSONObject.put("keyhash", keyhash);
            jSONObject.put("mountLevel", mountLevel);
            // A null node, or mountLevel 1 or below, sends only keyhash and mountLevel.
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
                JsonResultParser.ParseResult result = responseParser.parseJsonObject(json);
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
        // Fetches device log entries between two timestamps. The limit and both timestamps are
        // sent as decimal strings. Example: size 50 goes in as "50".
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("tenantId", sdk.tenantId+"");
            jSONObject.put("version", "3.0.0");
            jSONObject.put("keyhash", keyhash);
            jSONObject.put("token", sdk.getZotToken());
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
                JsonResultParser.ParseResult result = responseParser.parseDeviceLogs(json);
                int retCode = result.retCode;
                Object data = result.payload;
                List list = null;
                // The list is passed only on 200 with a List payload.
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



    /**
     * Fetches app entries for an app code with a signed GET on the FMS base URL. The signing
     * secret read here is handed to parseAppList. The result list is passed to the listener after
     * each secret in it has been replaced. The reply is not passed to handleLoginCode.
     */
    public final void getAppList(String appCode, final ZYListener.getAppInfoList listener) {
        JSONObject jsonObject = new JSONObject();
        String appSecret = null;
        try {
            // String.valueOf turns a null code into the text "null", so the key is always present.
            jsonObject.put("code", String.valueOf(appCode));
            sdk.signJson(jsonObject);

            // The secret is read after signJson and is the one later handed to parseAppList for
            // this reply. If put throws, it stays null and the request is still sent.
            appSecret = sdk.getSignSecret();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getNewFMSNewtonBaseUrlWithDNSDomain() + "app/list?";

        // Copied to a final local so the anonymous callback can use it; it is the value read
        // before sending, not whatever the SDK holds when the reply arrives.
        final String finalAppSecret = appSecret;
        httpClient.enqueueGet(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                com.alnolor.sdk.utils.JsonResultParser.ParseResult result =
                        responseParser.parseAppList(finalAppSecret, response);
                int retCode = result.retCode;
                Object payload = result.payload;

                if (listener != null) {
                    ArrayList<ZYITAppInfoEntity> dataList = null;
                    // The list is used whenever the payload is an ArrayList, without checking the
                    // code.
                    if (payload != null && payload instanceof ArrayList) {
                        @SuppressWarnings("unchecked")
                        ArrayList<ZYITAppInfoEntity> tempList = (ArrayList<ZYITAppInfoEntity>) payload;
                        dataList = tempList;
                        // transform each app secret with its app id before handing it out
                        final int size = tempList.size();
                        for (int i = 0; i < size; i++) {
                            ZYITAppInfoEntity appInfoEntity = tempList.get(i);
                            // Entries without a secret are left unchanged.
                            if (null != appInfoEntity.getAppSecret()) {
                                appInfoEntity.setAppSecret(ZYBaseSDK.xorTransform(appInfoEntity.getAppId(), appInfoEntity.getAppSecret()));
                            }
                        }

                    }

                    // The listener gets null when the payload was not an ArrayList.
                    listener.callback(dataList, retCode, result.errorMessage);
                }
            }
        });
    }

    /**
     * Fetches the operations defined for a device type, with the same 200 and List check as the
     * other list fetches.
     */
    protected final void getAttrOperationList(String devTypeId, final ZYListener.getAttrOperationList listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tenantId", sdk.tenantId + "");
            jsonObject.put("version", "3.0.0");
            // The type id is sent as the string the caller gives; a null id drops the key.
            jsonObject.put("devTypeId", devTypeId);
            jsonObject.put("token", sdk.getZotToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "getAttrOperation";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                com.alnolor.sdk.utils.JsonResultParser.ParseResult result =
                        responseParser.parseOperations(response);
                int retCode = result.retCode;
                Object payload = result.payload;

                List dataList = null;
                if (retCode == 200 && payload instanceof List) {
                    dataList = (List) payload;
                }

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    listener.callBackAttrOperationList(dataList, retCode, result.errorMessage);
                }
            }
        });
    }

    /**
     * Fetches the multi-control tasks of a scene. The scene id is passed to the parser too, so it
     * can attach it to the parsed tasks.
     */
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
                com.alnolor.sdk.utils.JsonResultParser.ParseResult result =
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

    /**
     * Fetches a device's custom triggers. The keyhash is passed to the parser as well as sent in
     * the body.
     */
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
                com.alnolor.sdk.utils.JsonResultParser.ParseResult result =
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

    /**
     * Fetches a device's attributes from "getDevAttrAll" and refreshes its cached online state on
     * success; getDevAttrs does the same with "getDevAttrAllNoGlobal".
     */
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
                com.alnolor.sdk.utils.JsonResultParser.ParseResult result =
                        responseParser.parseDeviceInfo(response);
                int retCode = result.retCode;
                Object payload = result.payload;

                DeviceInfoEntity deviceInfo = null;
                if (retCode == 200 && payload instanceof DeviceInfoEntity) {
                    deviceInfo = (DeviceInfoEntity) payload;
                    // On 200 with a DeviceInfoEntity payload, the cached online attribute and the
                    // merged device are updated before the listener is called.
                    if (deviceInfo != null) {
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

    /**
     * Fetches a session key and its encrypted form for a device. It uses submitAsync with a
     * leading integer of 1300 instead of enqueueJson. A missing keyhash reports 202 at once.
     */
    public final void getEncryptSessionKey(String keyhash, final ZYListener.getEncryptSessionKey listener) {
        if (keyhash == null || keyhash.length() == 0) {
            if (listener != null) {
                // The local check reports two nulls with 202 and sends nothing.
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
        httpClient.submitAsync(1300, url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                // parseRawJson hands the reply back as a JSONObject payload when it can.
                com.alnolor.sdk.utils.JsonResultParser.ParseResult result =
                        responseParser.parseRawJson(response);
                int retCode = result.retCode;
                Object payload = result.payload;
                JSONObject json = payload instanceof JSONObject ? (JSONObject) payload : null;
                String sessionKey = null;
                String encryptValue = null;

                // The code is handled before the listener in both branches.
                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    if (retCode == 200) {
                        // A 200 reply whose payload is not a JSONObject still reports 200, with
                        // both values null.
                        if (json != null) {
                            // optString with a fallback returns the fallback when the key is
                            // missing, so a missing "sessionKey" gives null.
                            sessionKey = json.optString("sessionKey", null);
                            // Tries three names in order: "AES(sessionKey)", then
                            // "sessionKeyEncrypt", then "result". Example: a reply holding only
                            // "sessionKeyEncrypt":"X" gives "X". The inner lookups are evaluated
                            // first because they are arguments.
                            encryptValue = json.optString("AES(sessionKey)", 
                                    json.optString("sessionKeyEncrypt", 
                                            json.optString("result", null)));
                        }
                        // On success the raw response is passed as the message.
                        listener.callBack(sessionKey, encryptValue, retCode, response);
                    } else {
                        listener.callBack(null, null, retCode,
                                result.errorMessage != null ? result.errorMessage : String.valueOf(payload));
                    }
                }
            }
        });
    }

    /**
     * Fetches the devices of a group through createParams. An empty or null group id reports 202
     * at once. On success the raw response is passed as the message.
     */
    public final void getGroupMemberOfDevList(String groupId, final ZYListener.getGroupMemberOfDevList listener) {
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
        String url = sdk.getZotUrlBaseStr() + "getDeviceGroupMemberList";
        httpClient.enqueueJson(url, jsonObject, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                com.alnolor.sdk.utils.JsonResultParser.ParseResult result =
                        responseParser.parseGroupDevs(response);
                int retCode = result.retCode;
                Object payload = result.payload;
                // The list is kept only on a 200 code with a List payload; everything else is a
                // failure below.
                List dataList = retCode == 200 && payload instanceof List
                        ? (List) payload : null;

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    if (dataList != null) {
                        // A non-null list means success here, so an empty list is still reported
                        // with the raw response.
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
     * Same flow as getGroupMemberOfDevList, but it fetches the users of a group and reads them
     * with parseGroupUsers.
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
                com.alnolor.sdk.utils.JsonResultParser.ParseResult result =
                        responseParser.parseGroupUsers(response);
                int retCode = result.retCode;
                Object payload = result.payload;
                // The same 200 and List rule as the device variant.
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
     * Fetches the message types for a language as a form post, with the same 200 and List check as
     * the other list fetches.
     */
    public final void getMsgTypeList(String language, final ZYListener.getMsgTypeList listener) {
        // A typed map of strings, unlike the raw map used in listMessages.
        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("tenantId", sdk.tenantId + "");
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
            params.put("language", language);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "Message/getMsgTypeListForLanguage?";
        httpClient.enqueueForm(url, params, new com.alnolor.sdk.utils.HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String response) {
                com.alnolor.sdk.utils.JsonResultParser.ParseResult result =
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

    /**
     * Fetches the price of a device charge package. The package id is sent and also given to the
     * parser.
     */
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
                com.alnolor.sdk.utils.JsonResultParser.ParseResult result =
                        responseParser.parseChargeInfo(chargeId, response);
                int retCode = result.retCode;
                Object payload = result.payload;
                // The info is kept only on 200 with a ChargeInfoDev payload.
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
     * Fetches the price of an SMS package. There is no token in the body, and the reply is not
     * passed to handleLoginCode.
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
                com.alnolor.sdk.utils.JsonResultParser.ParseResult result =
                        responseParser.parseSmsChargeInfo(chargeId, response);
                int retCode = result.retCode;
                Object payload = result.payload;
                // The info is kept only on 200 with a ChargeInfoSMS payload.
                ChargeInfoSMS dataInfo = retCode == 200 && payload instanceof ChargeInfoSMS
                        ? (ChargeInfoSMS) payload : null;

                if (listener != null) {
                    listener.callBackPriceInfoSMS(dataInfo, retCode, result.errorMessage);
                }
            }
        });
    }

    /**
     * Fetches the purchases for a device. The reply is parsed into a Map, which is passed only on
     * a 200 code.
     */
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
                com.alnolor.sdk.utils.JsonResultParser.ParseResult result =
                        responseParser.parsePurchases(response);
                int retCode = result.retCode;
                Object payload = result.payload;

                Map dataList = null;
                // Any Map type is accepted; other payloads give null.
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

    /**
     * Fetches one scene. The info is kept only on 200 with a DeviceSceneInfo payload.
     */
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
                com.alnolor.sdk.utils.JsonResultParser.ParseResult result =
                        responseParser.parseScenes(response);
                int retCode = result.retCode;
                Object payload = result.payload;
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
     * Fetches one value from "getDevCheckAeskeyValue" through submitAsync with a leading integer
     * of 6000. The "result" field of the reply is passed on as text. A missing keyhash reports 202
     * at once.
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
                com.alnolor.sdk.utils.JsonResultParser.ParseResult result =
                        responseParser.parseJsonField("result", response);
                int retCode = result.retCode;

                sdk.handleLoginCode(retCode);
                if (listener != null) {
                    // Concatenation turns a null payload into "null", so the listener never
                    // receives a null string here, even on failure; callers must check the code.
                    listener.callBackString("" + result.payload, retCode, result.errorMessage);
                }
            }
        });
    }
// Request methods for sharing users, device attributes, multi-control, login and registration,
// timed tasks and linkages.




    protected final void shareTempUser(String keyhash, String authority, String remark, final ZYListener.getStringInfo callback) {
        // Creates a temporary share of a device and returns its id from the reply's "tempShareId"
        // field. The id is null unless the code is 200 and the field is a String.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", ""+ sdk.tenantId);
            params.put("version", "3.0.0");
            params.put("keyhash", keyhash);
            params.put("token", sdk.getZotToken());
            // The authority is sent as the caller gives it; unlike authorizeUser, no shareTime is
            // added here.
            params.put("authority", authority);
            params.put("remark", remark);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = sdk.getZotUrlBaseStr()+"shareTempUser";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult parseResult = responseParser.parseJsonField("tempShareId", result);
                int retcode = parseResult.retCode;
                String tempShareId = null;
                if (parseResult.retCode == 200 && parseResult.payload != null && parseResult.payload instanceof String)
                    tempShareId = (String) parseResult.payload;
                sdk.handleLoginCode(retcode);
                if (callback != null)
                    callback.callBackString(tempShareId, retcode, parseResult.errorMessage);
            }
        });
    }

    /**
     * Sets one named attribute of a device on the server. The shared attribute cache is not
     * updated here; setDeviceAttr above handles only the online entry.
     */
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
                JsonResultParser.ParseResult parseResult = responseParser.parseJsonObject(result);
                int retcode = parseResult.retCode;
                sdk.handleLoginCode(retcode);
                if(callback!=null){
                    callback.callBackRetcode(retcode,parseResult.errorMessage);
                }
            }
        });
    }

    /**
     * Updates a multi-control entry. interval goes in as a JSON number and the other fields as
     * strings; null strings drop their keys.
     */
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
            params.put("interval", interval);
            params.put("remark", remark);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = sdk.getZotUrlBaseStr()+"modifyDevMultiControl";
        httpClient.enqueueJson(url,params,new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult parseResult = responseParser.parseJsonObject(result);
                int retcode = parseResult.retCode;
                sdk.handleLoginCode(retcode);
                if(callback!=null){
                    callback.callBackRetcode(retcode,parseResult.errorMessage);
                }
            }
        });
    }

    /**
     * Grants a user access to a device. It first makes sure the authority text carries a shareTime
     * in seconds. Example: null, blank or text without "{" becomes
     * {"type":"0","shareTime":"<seconds>"}; {"type":"1"} becomes
     * {"type":"1","shareTime":"<seconds>"}. The parser gets the final authority and the remark to
     * build the returned user.
     */
    protected final void authorizeUser(String keyhash, String account, String authority, final String remark, final ZYListener.authToUser callback) {
        JSONObject params = new JSONObject();
        try {
            // trim() makes an all-space string count as blank.
            if(authority==null||authority.trim().length()==0||!authority.contains("{")){
                authority = "{\"type\":\"0\",\"shareTime\":\""+(System.currentTimeMillis()/1000L)+ "\"}";
            }else{
                // Text that already names shareTime is sent unchanged.
                if(!authority.contains("shareTime")){
                    try {
                        // The cut is made at the last "}", so anything after it is dropped before
                        // the shareTime pair and a closing brace are appended.
                        int lastS  = authority.lastIndexOf("}");
                        // lastIndexOf returns -1 or a valid index, so this comparison is true for
                        // any string.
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

        // Copied to a final local for the callback, so the parser sees the normalized text that
        // was sent.
        final String finalAuthority = authority;
        String url = sdk.getZotUrlBaseStr()+"authorizeUser";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult parseResult = responseParser.parseAuthUser(finalAuthority, remark, result);
                int retcode = parseResult.retCode;
                ZYAuthUser authUser = null;
                // The user is passed whenever the payload is a ZYAuthUser, without a code check.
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
        // Sets a device's three notification switches in one request. Each is sent as the caller's
        // string, and a null switch drops its key.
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

        String url = sdk.getZotUrlBaseStr() + "setDevPushSwitch";
        httpClient.enqueueJson(url, params, new HttpRequestManager.ResponseCallback() {
            @Override
            public void onResult(String result) {
                JsonResultParser.ParseResult parseResult = responseParser.parseJsonObject(result);
                int retcode = parseResult.retCode;
                sdk.handleLoginCode(retcode);
                if (callback != null) {
                    callback.callBackRetcode(retcode, parseResult.errorMessage);
                }
            }
        });
    }

    protected final void openAutoLogin(String appId, String appSecret, String appToken, String refreshToken,
                                       HttpRequestManager.ResponseCallback callback) {
        // Renews an app-credential session. Unlike openLogin it takes the tenant id from the sdk
        // field and also sends a refresh token. The body is signed last, and the raw reply goes to
        // the caller's callback.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", "" + sdk.tenantId);
            params.put("version", "3.0.0");
            params.put("appId", appId);
            params.put("appSecret", appSecret);
            params.put("appToken", appToken);
            params.put("keyhash", sdk.getPhoneKeyhash());
            params.put("refreshToken", refreshToken);
            // Signing runs after every field is put.
            sdk.signJson(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = sdk.getZotUrlBaseStr() + "openAutoLogin";
        httpClient.enqueueJson(url, params, callback);
    }


    public final void login(String account, String password, String phonePush, String channelId, String language,
                      HttpRequestManager.ResponseCallback callback) {
        // Logs in with account and password. No token is sent, and the body is signed after all
        // fields are put. The raw reply goes to the caller's callback, which must store any token
        // itself.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", "" + sdk.tenantId);
            params.put("version", "3.0.0");
            params.put("account", account);
            params.put("password", password);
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

    public final void wechatGetBindAccountVerify(final String refreshToken, String account, String password, String phonePush,
                                           String channelId, String language, final ZYListener.getThirdBindVerifyResult callback) {
        // Binds an account to a WeChat login and reads the reply as raw JSON. When the reply
        // carries a token, it stores the token, marks the login way as "1", keeps the refresh
        // token and sets the login state. The callback then gets a send flag, the user id and the
        // code. This method does not call handleLoginCode.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", "" + sdk.tenantId);
            params.put("version", "3.0.0");
            // The refresh token is also captured by the callback below, where it is stored only
            // when the bind yields a token.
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
                JsonResultParser.ParseResult parseResult = responseParser.parseRawJson(result);
                int retcode = parseResult.retCode;
                // A ZYUserToken payload with a token is stored as well, without touching the
                // refresh token or the login state.
                if (parseResult.payload != null && parseResult.payload instanceof ZYUserToken) {
                    ZYUserToken token = (ZYUserToken) parseResult.payload;
                    if (token.getToken() != null) {
                        sdk.setZotToken(token.getToken());
                        // The login way "1" is what autoLogin maps to "wechatOauthAutoLogin".
                        sdk.setLoginInfo("1", sdk.getOpenId());
                    }
                }

                {
                    boolean sendOK = false;
                    String userId = null;
                    // This branch runs whether or not a callback is given, so the token and login
                    // state it stores are kept either way.
                    if (parseResult.payload instanceof JSONObject) {
                        JSONObject object = (JSONObject) parseResult.payload;
                        // A missing "sendMode" reads as -1, which gives false; 0 or more gives
                        // true. Example: sendMode 0 gives sendOK true.
                        sendOK = object.optInt("sendMode", -1) >= 0;
                        userId = object.optString("userId", null);

                        // optString without a fallback returns an empty string for a missing key,
                        // so the length check below rejects it.
                        String token = object.optString("token");
                        // A token of two characters or fewer is not stored.
                        if (token != null && token.length() > 2){
                            sdk.setZotToken(token);
                            sdk.setLoginInfo("1", sdk.getOpenId());
                            sdk.setZotRefreshToken(refreshToken);
                            // The login state is set with whatever code the reply carried, once a
                            // token is stored.
                            sdk.setLoginState(true, retcode, "wechat oauth bind account");
                        }
                    }
                    if (callback != null)
                        callback.callBackVerify(sendOK, userId, retcode, parseResult.errorMessage);
                }
            }
        });
    }

    public final void regist(String account, String password, String verifyCode, String phonePush, String channelId,
                       String language, HttpRequestManager.ResponseCallback callback) {
        // Registers an account with a verification code. Unlike login, it sends the current token
        // too. The body is signed after all fields are put, and the raw reply goes to the caller's
        // callback.
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", "" + sdk.tenantId);
            params.put("version", "3.0.0");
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


    /**
     * Adds a timed task and returns its id from the reply's "timedTaskId" field. The id is null
     * unless the code is 200 and the field is a String.
     */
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
                JsonResultParser.ParseResult parseResult = responseParser.parseJsonField("timedTaskId", result);
                int retcode = parseResult.retCode;
                String timedTaskId = null;
                if (parseResult.retCode == 200&&parseResult.payload!=null&&parseResult.payload instanceof String)
                    timedTaskId = (String) parseResult.payload;
                sdk.handleLoginCode(retcode);
                if(callback!=null){
                    callback.callBackString(timedTaskId,retcode,parseResult.errorMessage);
                }
            }
        });
    }

    /**
     * Updates a timed task. It has the same fields as addTimedTask plus "timedTaskId", and it
     * reports only a code and a message.
     */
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
                JsonResultParser.ParseResult parseResult = responseParser.parseJsonObject(result);
                int retcode = parseResult.retCode;
                sdk.handleLoginCode(retcode);
                if(callback!=null){
                    callback.callBackRetcode(retcode,parseResult.errorMessage);
                }
            }
        });
    }

    /**
     * Adds a linkage between two devices and returns its id from the reply's "linkageId" field.
     * Several parameters go under other key names: value becomes "condition", attrValue becomes
     * "attrValue2" and delayTime becomes "timeLimit".
     */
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
            // The first device's value is sent as the trigger condition.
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
                JsonResultParser.ParseResult parseResult = responseParser.parseJsonField("linkageId", result);
                int retcode = parseResult.retCode;
                String linkageId = null;
                if (parseResult.retCode == 200&&parseResult.payload!=null&&parseResult.payload instanceof String)
                    linkageId = (String) parseResult.payload;
                sdk.handleLoginCode(retcode);
                if(callback!=null){
                    callback.callBackString(linkageId,retcode,parseResult.errorMessage);
                }
            }
        });
    }



    /**
     * Updates the user's settings. Null arguments drop their keys, so only the settings given are
     * sent. fontSize is sent only when positive, as a string. Example: 0 leaves it out; 14 sends
     * "14".
     */
    protected final void openSetUserInfo(String msgSwitch,String pushSwitch,String emailSwitch,String wechatSwitch,
                                         String phonePush,String channelId,String noDisturbTime,String headProtrait,
                                         String ring,String language, int fontSize, String personalInfo,
                                         final ZYListener callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("tenantId", ""+ sdk.tenantId);
            params.put("version", "3.0.0");
            params.put("token", sdk.getZotToken());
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
            // A font size of zero or below means "not changing" and is left out.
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
                JsonResultParser.ParseResult parseResult = responseParser.parseJsonObject(result);
                int retcode = parseResult.retCode;
                sdk.handleLoginCode(retcode);
                if(callback!=null){
                    callback.callBackRetcode(retcode,parseResult.errorMessage);
                }
            }
        });
    }


    /**
     * Updates a linkage. It has the same key renaming as addDevLinkage plus "linkageId", and it
     * reports only a code and a message.
     */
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
                JsonResultParser.ParseResult parseResult = responseParser.parseJsonObject(result);
                int retcode = parseResult.retCode;
                sdk.handleLoginCode(retcode);
                if(callback!=null){
                    callback.callBackRetcode(retcode,parseResult.errorMessage);
                }
            }
        });
    }



	
	/**
	 * The "ToB" counterpart of getUserList. It parses the reply twice, for authority shares and
	 * for temporary shares, passes the lists only on 200, and calls the listener before
	 * handleLoginCode.
	 */
	protected final void queryUserList(String keyhash, final ZYListener.getUserList listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("token", sdk.getZotToken());
			jsonObject.put("keyhash", keyhash);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "getUserListToB";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				JsonResultParser.ParseResult result1 = responseParser.parseAuthorityShare(content);
				JsonResultParser.ParseResult result2 = responseParser.parseTempShares(content);
				int retcode = result1.retCode;
				List shareList = null;
				List tempShareList = null;
				// Both payloads are read only when the authority-share parse reports 200.
				if (retcode == 200) {
					Object o1 = result1.payload;
					Object o2 = result2.payload;
					if (o1 instanceof List) {
						shareList = (List) o1;
					}
					if (o2 instanceof List) {
						tempShareList = (List) o2;
					}
				}
				if (listener != null) {
					listener.callBackUserList(shareList, tempShareList, retcode, result1.errorMessage);
				}
				sdk.handleLoginCode(retcode);
			}
		});
	}


	
	/**
	 * Deletes a temporary share by its id, reporting only the code and the message.
	 */
	protected final void deleteTempUser(String tempShareId, final ZYListener listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("tempShareId", tempShareId);
			jsonObject.put("token", sdk.getZotToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "deleteTempUser";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				JsonResultParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}

	/**
	 * Sends feedback as a token-bearing JSON body to the sdk's base URL through submitAsync, with
	 * a leading integer of 3000. sendFeedback instead posts through NetUtil with a user id.
	 */
	protected final void sendFeedback3(String msg, String contact, final ZYListener listener) {
		 
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("contact", contact); 	//String	联系方式
			jsonObject.put("content", msg);   	    //String	反馈内容
			jsonObject.put("token", sdk.getZotToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "feedback";
		// The leading integer 3000 is passed to submitAsync as it stands.
		httpClient.submitAsync( 3000,url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				JsonResultParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}

	
	/**
	 * Turns a trigger on or off. The switch value is sent as the caller's string.
	 */
	protected final void setTriggerSwitch(String keyhash, String triggerId, String triggerSwitch, final ZYListener listener) {
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("keyhash", keyhash);
			jsonObject.put("token", sdk.getZotToken());
			jsonObject.put("triggerId", triggerId);
			jsonObject.put("triggerSwitch", triggerSwitch);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "setTriggerSwitch";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				JsonResultParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}

	/**
	 * Changes a user's authority on a device through "openModifyAuthUser". It first adds a
	 * shareTime in seconds to the authority text with the same rules as authorizeUser: blank or
	 * brace-less text gets the default, and text lacking shareTime has it appended before the last
	 * "}".
	 */
	protected final void openModifyAuthUser(String keyhash, String authUserId, String authority, String remark, final ZYListener listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			if ((authority == null)
					|| (authority.trim().length() == 0)
					|| (!authority.contains("{"))) {
				authority = "{\"type\":\"0\",\"shareTime\":\""
						+ System.currentTimeMillis() / 1000L + "\"}";
			} else if (!authority.contains("shareTime")) {
				try {
					// A missing "}" gives -1, and the substring below then throws; the empty catch
					// keeps the text as it was.
					int lastIndexOf = authority.lastIndexOf("}");
					// Always true for an index from lastIndexOf, so the append runs whenever a "}"
					// exists.
					if (lastIndexOf < authority.length()) {
						authority = authority.substring(0, lastIndexOf);
						authority += ",\"shareTime\":\""
								+ System.currentTimeMillis() / 1000L + "\"}";
					}
				} catch (Exception e) {
				}
			}
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("token", sdk.getZotToken());
			jsonObject.put("authority", authority);
			jsonObject.put("authUserId", authUserId);
			jsonObject.put("remark", remark);
			jsonObject.put("keyhash", keyhash);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "openModifyAuthUser";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				
				JsonResultParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}



	/**
	 * Logs in with a Facebook access token. The body is signed after all fields are put, and the
	 * raw reply goes to the caller's callback.
	 */
	public final void facebookOauthLogin(String fbAccessToken, String phonePush, String channelId, String language, final HttpRequestManager.ResponseCallback listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("facebookToken", fbAccessToken);
			jsonObject.put("phonePush", phonePush);
			jsonObject.put("channelId", channelId);
			jsonObject.put("language", language);
			jsonObject.put("keyhash", sdk.getPhoneKeyhash());
			sdk.signJson(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "facebookOauthLogin";
		httpClient.enqueueJson(url, jsonObject, listener);
	}

	/**
	 * Binds an account to a Facebook login. The reply is parsed as a token. A non-null token is
	 * stored before handleLoginCode runs, and the listener gets the user id, or null when the
	 * payload was not a token.
	 */
	public final void facebookBindAccount(String fbAccessToken, String account, String password, String verifyCode,  String phonePush, String channelId, String language, final ZYListener.getStringInfo listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("facebookToken", fbAccessToken);
			jsonObject.put("account", account);
			jsonObject.put("password", password);
			jsonObject.put("verifyCode", verifyCode);
			jsonObject.put("phonePush", phonePush);
			jsonObject.put("channelId", channelId);
			jsonObject.put("language", language);
			jsonObject.put("keyhash", sdk.getPhoneKeyhash());
			sdk.signJson(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "facebookBindAccount";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				JsonResultParser.ParseResult result = responseParser.parseToken(content);
				Object payload = result.payload;
				int retcode = result.retCode;
				String userId = null;
				if (payload != null && payload instanceof ZYUserToken) {

					ZYUserToken userToken = (ZYUserToken) payload;
					// The user id is taken even when the token inside is null.
					userId = userToken.getUserId();
					// Only a non-null token replaces the stored one; the login way and the refresh
					// token are not changed here.
					if (userToken.getToken() != null) {
						sdk.setZotToken(userToken.getToken());
					}
				}
				sdk.handleLoginCode(retcode);

				if (listener != null)
					listener.callBackString(userId, retcode, result.errorMessage);
			}
		});
	}

	
	/**
	 * Removes the Facebook binding. After a 200 reply while the login way is "2", the SDK also
	 * gets code 203; the listener still receives 200.
	 */
	public final void facebookRemoveOauth(final ZYListener listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("token", sdk.getZotToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "facebookRemoveOauth";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				JsonResultParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				// The login way "2" is the one autoLogin maps to "facebookOauthAutoLogin".
				if (retcode == 200 && "2".equals(sdk.getLoginWay())) {
					sdk.handleLoginCode(203);
				}
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}

	
	/**
	 * Deletes a custom trigger by id, reporting only the code and the message.
	 */
	protected final void deleteCustomerTrigger(String triggerId, final ZYListener listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("triggerId", triggerId);
			jsonObject.put("token", sdk.getZotToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "deleteCustomerTrigger";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				
				JsonResultParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}



	/**
	 * Revokes a user's access to a device through "openUnAuthorizeUser". unAuthorizeUserToB sends
	 * the same body to the "ToB" endpoint.
	 */
	protected final void openUnAuthorizeUser(String keyhash, String authUserId, final ZYListener listener) {
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("token", sdk.getZotToken());
			jsonObject.put("authUserId", authUserId);
			jsonObject.put("keyhash", keyhash);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "openUnAuthorizeUser";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				JsonResultParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}

	
	/**
	 * Renames a scene and updates its remark; null values drop their keys from the body.
	 */
	protected final void modifyScene(String sceneId, String sceneName, String remark, final ZYListener listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("sceneId", sceneId);
			jsonObject.put("sceneName", sceneName);
			jsonObject.put("remark", remark);
			jsonObject.put("token", sdk.getZotToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "modifyScene";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				JsonResultParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}

	
	/**
	 * Same as openModifyAuthUser, including the shareTime rules, but posted to "modifyAuthUser".
	 */
	protected final void modifyAuthUser(String keyhash, String authUserId, String authority, String remark, final ZYListener listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			if ((authority == null)
					|| (authority.trim().length() == 0)
					|| (!authority.contains("{"))) {
				authority = "{\"type\":\"0\",\"shareTime\":\""
						+ System.currentTimeMillis() / 1000L + "\"}";
			} else if (!authority.contains("shareTime")) {
				try {
					// Missing braces end in the empty catch below with the text unchanged, as in
					// openModifyAuthUser.
					int lastIndexOf = authority.lastIndexOf("}");
					if (lastIndexOf < authority.length()) {
						authority = authority.substring(0, lastIndexOf);
						authority += ",\"shareTime\":\""
								+ System.currentTimeMillis() / 1000L + "\"}";
					}
				} catch (Exception e) {
				}
			}
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("token", sdk.getZotToken());
			jsonObject.put("authority", authority);
			jsonObject.put("authUserId", authUserId);
			jsonObject.put("remark", remark);
			jsonObject.put("keyhash", keyhash);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "modifyAuthUser";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				JsonResultParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}


	/**
	 * Invites an account into a user group through createParams. An empty or null group id reports
	 * 202 at once. When the parser gives no message, the payload's text form is reported.
	 */
	public final void inviteUserToGroup(String groupId, String account, final ZYListener listener) {
		if ((groupId == null) || (groupId.length() == 0)) {

			if (listener != null) listener.callBackRetcode(202, "invalid params");

			return;
		}
		// A null account is left out of the body, as createParams puts a null value, which removes
		// the key.
		JSONObject jsonObject = createParams(new String[]{"groupId", "account"}, new String[]{groupId, account});
		String url = sdk.getZotUrlBaseStr() + "inviteUserJoinUserGroup";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				
				JsonResultParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				Object payload = result.payload;
				sdk.handleLoginCode(retcode);
				if (listener != null) {
					listener.callBackRetcode(retcode, result.errorMessage == null ? String.valueOf(payload): result.errorMessage);
				}
			}
		});
	}

	
	/**
	 * Revokes a user's access to a device through the "ToB" endpoint, reporting only the code and
	 * the message.
	 */
	protected final void unAuthorizeUserToB(String keyhash, String authUserId, final ZYListener listener) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tenantId", sdk.tenantId + "");
			jsonObject.put("version", "3.0.0");
			jsonObject.put("token", sdk.getZotToken());
			jsonObject.put("authUserId", authUserId);
			jsonObject.put("keyhash", keyhash);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = sdk.getZotUrlBaseStr() + "unAuthorizeUserToB";
		httpClient.enqueueJson(url, jsonObject, new HttpRequestManager.ResponseCallback() {
			@Override
			public void onResult(String content) {
				
				
				JsonResultParser.ParseResult result = responseParser.parseJsonObject(content);
				int retcode = result.retCode;
				sdk.handleLoginCode(retcode);
				if (listener != null)
					listener.callBackRetcode(retcode, result.errorMessage);
			}
		});
	}
}
