/*
 * Bridges React Native calls to the account SDK. Most exposed methods pass their arguments to the
 * SDK, turning ReadableMap input into SDK entity objects, and give it a listener whose callback
 * settles the JS Promise. On retcode 200 the promise resolves with 200, a new id, or entity
 * jsonDetail turned into maps by AllEntityRN.createWritableMap; any other retcode rejects with the
 * retcode as a string code and the SDK message. The constructor registers one static
 * IOTStateListener for online, login, client-state and event callbacks, and Wi-Fi setup progress
 * goes to JS as events through ZYIT.emitEvent. getDevListWithSomeAttrs fills a keyhash-to-Bundle
 * cache that findZYITDevice reads, so lookups return null until that list has been fetched.
 */
package com.garvira.zyit;

import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.garvira.MainApplication;
import com.garvira.ZYIT;
import com.garvira.zyit.entity.AllEntityRN;
import com.alnolor.sdk.ZYAccountSDK;
import com.alnolor.sdk.ZYBaseSDK;
import com.alnolor.sdk.dao.APConfigWifiListener;
import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.AuthorityTempEntity;
import com.alnolor.sdk.entity.CategoryLevelTree;
import com.alnolor.sdk.entity.CategoryLevelTreeNode;
import com.alnolor.sdk.entity.DevAttrOperation;
import com.alnolor.sdk.entity.DevCustomerTrigger;
import com.alnolor.sdk.entity.DevTrigger;
import com.alnolor.sdk.entity.DeviceAttr;
import com.alnolor.sdk.entity.DeviceCameraInfo;
import com.alnolor.sdk.entity.DeviceControlTask;
import com.alnolor.sdk.entity.DeviceControlTaskRetOB;
import com.alnolor.sdk.entity.DeviceInfoEntity;
import com.alnolor.sdk.entity.DeviceLinkage;
import com.alnolor.sdk.entity.DeviceLogEntity;
import com.alnolor.sdk.entity.DeviceSceneInfo;
import com.alnolor.sdk.entity.DeviceTimedTask;
import com.alnolor.sdk.entity.HttpDNSInfo;
import com.alnolor.sdk.entity.MessageCenterMsg;
import com.alnolor.sdk.entity.MessageCenterMsgDelete;
import com.alnolor.sdk.entity.MessageType;
import com.alnolor.sdk.entity.ZYUser;
import com.alnolor.sdk.entity.ZYUserToken;
import com.alnolor.sdk.utils.WifiAdmin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Abstract, so it is only used through a subclass. Each instance holds its own SDK reference,
 * Wi-Fi helper and device cache, but all instances share the one static state listener.
 */
public abstract class IOTSDKModule extends ReactContextBaseJavaModule implements ZYBaseSDKDaoRN {
    public static final String NAME = "IOTSDKModule";
    /**
     * Protected so subclasses can reach the SDK. It is typed as ZYBaseSDK, but the constructor
     * assigns a ZYAccountSDK, and commandRequest relies on that when it casts back to call login.
     */
    protected ZYBaseSDK zySdk;
    /**
     * Static, so the listener outlives any one module instance. setIOTClient and isIOTConnect read
     * this same field, so client callbacks and the connected flag come from the object registered
     * in the constructor.
     */
    private static IOTStateListener sdkListener;//在RN中不赋值null，确保SDK基础状态只监听一次即可
    /**
     * Built once in the constructor from the React context. getCurrentWifi, getTargetWifiScanInfo
     * and connectWifi all refresh and read through this one helper.
     */
    private WifiAdmin wifiAdmin;

    /**
     * Lets other native code use the same SDK object this module calls, so settings made from JS,
     * such as the tenant or domain, are the ones those callers see.
     */
    public ZYBaseSDK getZySdk() {
        return zySdk;
    }

    /**
     * The SDK object is fetched before the listener is created, because the listener constructor
     * takes it. The listener is created only when the static field is still null, but the four
     * registration calls below run on every construction, each time with that shared listener.
     */
    public IOTSDKModule(ReactApplicationContext reactContext) {
        super(reactContext);
        zySdk = ZYAccountSDK.getZYAccountSDKInstance(reactContext.getApplicationContext());
        if (sdkListener == null) {
            // The cast relies on the assignment just above, which stores a ZYAccountSDK in zySdk.
            sdkListener = new IOTStateListener((ZYAccountSDK) zySdk);
        }
        //增加状态监听器，支持多个不同的监听器
        Log.d("IOTModule", "20230804 js:" + Thread.currentThread() + zySdk);
        // All four registrations use the same listener object, so online, login, client-state and
        // event-response callbacks arrive in one place. JS reaches them through the event names
        // returned by the getters below.
        zySdk.addZYClientOnlineListener(sdkListener);
        zySdk.setSDKLoginStateListener(sdkListener);
        zySdk.setIOTClientStateListener(sdkListener);
        zySdk.addZYEventResponseListener(sdkListener);
        // The helper is created last. Nothing earlier in the constructor needs it, and the Wi-Fi
        // methods assume it is set.
        wifiAdmin = new WifiAdmin(reactContext);
    }

    /**
     * Hands JS the event-name constant, so the JS side subscribes under exactly the name the
     * native side emits on. If the constant changes, listeners still match without editing JS.
     */
    @Override
    @ReactMethod
    public void getIOTStateChangeEventName(Promise promise) {
        promise.resolve(Contants.IOTStateEvent);
    }

    /**
     * Same pattern for login-state events: the name comes from Contants, so both sides stay in
     * step.
     */
    @Override
    @ReactMethod
    public void getSDKLoginStateChangeEventName(Promise promise) {
        promise.resolve(Contants.ZYSDKLoginStateEvent);
    }

    /**
     * Event-name getter for IoT event changes; it resolves the constant, not any live state.
     */
    @Override
    @ReactMethod
    public void getIOTEventChangeEventName(Promise promise) {
        promise.resolve(Contants.IOTEventChange);
    }

    /**
     * Returns the default when the key is null, the map is null, the key is absent, or the stored
     * value is null. Example: for the map {"level1":"A"}, key "level2" gives the default null,
     * while key "level1" gives "A". When the value is present, getString is read twice.
     */
    private String getStrValueFromMap(ReadableMap data, String key, String defaultValue) {
        if (key == null) {
            return defaultValue;
        }
        // The checks run left to right, so a null map never reaches hasKey or getString.
        return (data == null || (!data.hasKey(key)) || (data.getString(key) == null)) ?
                defaultValue : data.getString(key);
    }

    /**
     * Unlike the string helper, this one has no null-value check, so it only covers a missing map
     * or a missing key. Example: a map without "level" gives 0 when the caller passes 0 as the
     * default.
     */
    private int getIntValueFromMap(ReadableMap data, String key, int defaultValue) {
        if (key == null) {
            return defaultValue;
        }
        // A null map short-circuits before hasKey, the same as in the string helper.
        return (data == null || (!data.hasKey(key))) ? defaultValue : data.getInt(key);
    }

    /**
     * Returns the nested ReadableMap itself, or the default when the key or the map is missing.
     * Callers then read fields from it with the string and int helpers, which accept a null map.
     */
    private ReadableMap getMapValueFromMap(ReadableMap data, String key, ReadableMap defaultValue) {
        if (key == null) {
            return defaultValue;
        }
        return (data == null || (!data.hasKey(key))) ? defaultValue : data.getMap(key);
    }

    /**
     * Converts a JS array under the key into a Java list with Arguments.toList. It falls back to
     * the default when the key is null, absent, holds no array, or the conversion yields null.
     */
    private List<Object> getArrayValueFromMap(ReadableMap data, String key, List<Object> defaultValue) {
        if (key == null) {
            return defaultValue;
        }
        // hasKey is called on data directly, so this helper expects a non-null map.
        if (data.hasKey(key)) {
            ReadableArray tmpOis = data.getArray(key);
            if (tmpOis != null) {
                ArrayList<Object> tmp = Arguments.toList(tmpOis);
                if (tmp != null) {
                    return tmp;
                }
            }
        }
        return defaultValue;
    }

/**
 * Cache of device snapshots keyed by keyhash. Each getDevListWithSomeAttrs callback clears and
 * rebuilds it, and findZYITDevice reads from it; nothing else writes to it.
 */
private HashMap<String,Bundle> devDatas=new HashMap<String,Bundle>();
    /**
     * Single string-dispatched entry point. JS passes a command name and one parameter map, and
     * each case pulls its arguments out of the map with the helpers and calls the matching method
     * with the same promise.
     */
    @ReactMethod
    public void commandRequest(String commandName, ReadableMap data, Promise promise) {


        String tempStr;
        ReadableMap tempMap;
        if(commandName==null){
            return;
        }
        // When the SDK reports no login, a login is started with a fixed account and push type. It
        // runs asynchronously and its result is only logged; the switch below runs straight away
        // without waiting for it.
        boolean isSDKLogin=this.zySdk.isSDKLogin();
        if(!isSDKLogin){
            ((ZYAccountSDK)this.zySdk).login(1, "10000000000", "PASSWORD_PLACEHOLDER",
                    ZYUser.PhonePushEnum.BaiDuCloud,null,
                    null, new ZYListener.loginStateListener() {
                @Override
                public void loginState(ZYUserToken token, int retcode, String errDescription) {
                    Log.i("IOTSDKModule",""+retcode + ":login result=" + (token != null) + "," + errDescription);
                }
            });
        }
        // The log calls data.hasKey, so data must be non-null from this point on.
        Log.w("IOTSDKModule",commandName + "：hasKey="+data.hasKey("name0")+","+data+" promise="+promise);
        switch(commandName){
            case "getCategoryLevelTreeCorresponding":
                tempStr=getStrValueFromMap(data,"level1",null);
                tempStr=getStrValueFromMap(data,"level2",null);
                tempStr=getStrValueFromMap(data,"level3",null);
                tempStr=getStrValueFromMap(data,"level4",null);
                this.getCategoryLevelTreeCorresponding(promise);
                break;
            case "addCategoryLevelTreeNode":
                this.addCategoryLevelTreeNode(data,promise);
                break;
            case "getDevList":
                this.getDevList(promise);
                break;
            // The node-names call takes the level number and at most the first three level names.
            // level defaults to 0 when the map lacks it.
            case "getCategoryLevelTreeNodeNames":
                String level1=getStrValueFromMap(data,"level1",null);
                String level2=getStrValueFromMap(data,"level2",null);
                String level3=getStrValueFromMap(data,"level3",null);
                String level4=getStrValueFromMap(data,"level4",null);
                int level=getIntValueFromMap(data,"level",0);
                this.getCategoryLevelTreeNodeNames(level,level1,level2,level3,promise);
                break;
            // keyhash is required here. Without it the promise rejects with code "202" and no SDK
            // call is made; getDevBindState and getDevAttrListForNoGlobal follow the same rule.
            case "getDevAttrList":
                tempStr=getStrValueFromMap(data,"keyhash",null);
                if(tempStr==null){
                    promise.reject("202", "keyhash is null");
                    return;
                }else{
                    this.getDevAttrList(tempStr,promise);
                }
                break;
            case "setCategoryLevelTreeCorresponding":
                level1=getStrValueFromMap(data,"level1",null);
                level2=getStrValueFromMap(data,"level2",null);
                level3=getStrValueFromMap(data,"level3",null);
                level4=getStrValueFromMap(data,"level4",null);
                this.setCategoryLevelTreeCorresponding(level1,level2,level3,level4,promise);
                break;
            case "getDevBindState":
                tempStr=getStrValueFromMap(data,"keyhash",null);
                // devTypeId is optional, and a missing one is passed on as null.
                String tempStr2=getStrValueFromMap(data,"devTypeId",null);
                if(tempStr==null){
                    promise.reject("202", "keyhash is null");
                    return;
                }else{
                    this.getDevBindState(tempStr,tempStr2,promise);
                }
                break;
            case "getHttpDNSInfo":
                this.getHttpDNSInfo(promise);
                break;
            case "deleteCategoryLevelTreeCorresponding":
                this.deleteCategoryLevelTreeCorresponding(promise);
                break;
            // node may be absent, in which case tempMap is null and every level field of the built
            // node comes out null. The top-level "level" is passed separately and overrides the
            // node's own level.
            case "setCategoryLevelTreeNodeName":
                tempStr=getStrValueFromMap(data,"name",null);
                tempMap=getMapValueFromMap(data,"node",null);
                int level0 = getIntValueFromMap(data, "level", 0);
                setCategoryLevelTreeNodeName(level0,tempMap, tempStr, promise);
                break;
            case "getDevAttrListForNoGlobal":
                String keyhash=getStrValueFromMap(data,"keyhash",null);
                if(keyhash==null){
                    promise.reject("202", "keyhash is null");
                    return;
                }else{
                    this.getDevAttrListForNoGlobal(keyhash,promise);
                }
                break;
            case "getDevListWithSomeAttrs":
                this.getDevListWithSomeAttrs(promise);
                break;
        }

    }

    /**
     * Resolves with the SDK's boolean login flag as it stands; it does not trigger a login.
     */
    @Override
    @ReactMethod
    public void isSDKLogin(Promise promise) {
        promise.resolve(this.zySdk.isSDKLogin());
    }

    /**
     * Synchronous setter. The promise resolves with null right after the SDK call returns, with no
     * validation of either value.
     */
    @ReactMethod
    public void setAppIdAndSecret(String appId, String appSecret, Promise promise){
        this.zySdk.setAppIdAndSecret(appId, appSecret);
        promise.resolve(null);
    }

    /**
     * Stores the device access-point credentials in the SDK and resolves null at once.
     * getDevAPInfoSSID and getDevAPInfoPwd read them back.
     */
    @Override
    @ReactMethod
    public void setDevAPInfo(String ssid,String pwd,Promise promise){
        this.zySdk.setDevAPInfo(ssid,pwd);
        promise.resolve(null);
    }

    /**
     * Resolves with whatever SSID the SDK currently holds, possibly null if none was set.
     */
    @Override
    @ReactMethod
    public void getDevAPInfoSSID(Promise promise){
        promise.resolve(this.zySdk.getDevAPInfoSSID());
    }

    /**
     * Counterpart of getDevAPInfoSSID for the stored password.
     */
    @Override
    @ReactMethod
    public void getDevAPInfoPwd(Promise promise){
        promise.resolve(this.zySdk.getDevAPInfoPwd());
    }

    /**
     * One call can produce many progress events but settles its promise once on the paths shown.
     * shouldWaitKeyhashFromAP decides whether retcode 1 is enough to succeed or whether the
     * promise waits for onSuccess with the device's keyhash.
     */
    @Override
    @ReactMethod
    public void startAPConfigWifi0(String ssid,String pwd,boolean shouldWaitKeyhashFromAP,Promise promise){
        System.out.println("startAPConfigWifi0.shouldWaitKeyhashFromAP:"+shouldWaitKeyhashFromAP);
        // Every progress callback is forwarded as a ConfigWifiProgress event. The promise settles
        // on success (retcode 1 when not waiting for the keyhash) or on the timeout retcode 40.
        this.zySdk.startAPConfigWifi(ssid, pwd,shouldWaitKeyhashFromAP, new APConfigWifiListener() {
            @Override
            public void on(int retcode, String msg) {
                // The event map is built fresh on each callback, carrying the SDK message and the
                // mapped retcode.
                WritableMap sonPromiseRet= Arguments.createMap();
                sonPromiseRet.putString("desc",msg);
                // Retcode 1 is reported to JS as 200 and any other retcode is passed through
                // unchanged. Example: progress retcode 1 emits retcode 200, and retcode 40 emits
                // 40 before the rejection below.
                sonPromiseRet.putInt("retcode",retcode==1?200:retcode);
                ZYIT.emitEvent(Contants.ConfigWifiProgress,sonPromiseRet);
                // Retcode 40 rejects with a timeout message, after its progress event has already
                // been emitted.
                if (retcode == 40) {
                    promise.reject("4", "超时");
                } else if (retcode == 1 && !shouldWaitKeyhashFromAP) {
                    // A second map is built for the promise because a WritableMap handed to the
                    // bridge by emitEvent cannot be reused. It repeats desc and fixes retcode at
                    // 200.
                    sonPromiseRet = Arguments.createMap();
                    sonPromiseRet.putString("desc", msg);
                    sonPromiseRet.putInt("retcode", 200);
                    promise.resolve(sonPromiseRet);
                }
            }

            // Final success callback with the device identity. In waiting mode this is where the
            // promise resolves; the same data is also emitted as a progress event with retcode
            // 200.
            @Override
            public void onSuccess(String keyhash,int devTypeId,int tenantId) {
                WritableMap sonPromiseRet= Arguments.createMap();
                sonPromiseRet.putString("keyhash",keyhash);
                sonPromiseRet.putInt("devTypeId",devTypeId);
                sonPromiseRet.putInt("tenantId",tenantId);
                sonPromiseRet.putString("desc","配网成功");
                sonPromiseRet.putInt("retcode",200);
                ZYIT.emitEvent(Contants.ConfigWifiProgress,sonPromiseRet);

                // Rebuilt for the same reason as in on(): the map above was already passed to
                // emitEvent.
                sonPromiseRet= Arguments.createMap();
                sonPromiseRet.putString("keyhash",keyhash);
                sonPromiseRet.putInt("devTypeId",devTypeId);
                sonPromiseRet.putInt("tenantId",tenantId);
                sonPromiseRet.putString("desc","配网成功");
                sonPromiseRet.putInt("retcode",200);
                promise.resolve(sonPromiseRet);
            }
        });
    }

    /**
     * Fire-and-forget: it tells the SDK to stop configuration and takes no promise, so JS gets no
     * confirmation.
     */
    @Override
    @ReactMethod
    public void stopAPConfigWifi() {
        this.zySdk.stopAPConfigWifi();
    }

    /**
     * Refreshes the helper's connection info before reading the SSID, so the value reflects the
     * current connection rather than one cached at construction. Any exception rejects with "201"
     * and the exception text.
     */
    @ReactMethod
    public void getCurrentWifi(Promise promise) {
        try {
            // Without this refresh getSSID could return the network from an earlier read.
            this.wifiAdmin.updateWifiInfo();
            promise.resolve(this.wifiAdmin.getSSID());
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("201", "getCurrentWifi exp:" + e);
        }
    }

    /**
     * Refreshes the scan list and returns the first scan entry whose SSID matches, as a map of
     * ssid, bssid and signal level. A null target skips the scan and is rejected as not found.
     */
    @ReactMethod
    public void getTargetWifiScanInfo(String targetSSID, Promise promise) {
        ScanResult targetWifi = null;
        // Guards the equals call below, which is made on targetSSID.
        if(targetSSID!=null) {
            try {
                // Scan results come from this refresh, so a network the latest scan did not see is
                // not found.
                this.wifiAdmin.updateScanList();
                List<ScanResult> wifiList = this.wifiAdmin.getWifiList();
                for (ScanResult temp : wifiList) {
                    String wifiSsid = temp.SSID;
                    if (wifiSsid == null) {
                        continue;
                    }
                    // SSIDs may be reported wrapped in double quotes
                    if (wifiSsid.length() >= 2 && wifiSsid.startsWith("\"") && wifiSsid.endsWith("\"")) {
                        wifiSsid = wifiSsid.substring(1, wifiSsid.length() - 1);
                    }

                    // Exact, case-sensitive match; the loop stops at the first hit, so duplicate
                    // SSIDs resolve to whichever comes first in the list.
                    if (targetSSID.equals(wifiSsid)) {
                        targetWifi = temp;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                promise.reject("201", "getTargetWifiScanInfo. can't find target wifi: " + targetSSID + ",exp:" + e);
            }
        }
        // The resolved ssid is the raw ScanResult.SSID, quotes included if the platform reported
        // them. level is the Android scan signal strength in dBm.
        WritableMap jsonMap = Arguments.createMap();
        if (targetWifi != null) {
            jsonMap.putString("ssid", targetWifi.SSID);
            jsonMap.putString("bssid", targetWifi.BSSID);
            jsonMap.putInt("level", targetWifi.level);
            promise.resolve(jsonMap);
        } else {
            // The rejection text includes the target, which may be null when none was given.
            promise.reject("201", "can't find target wifi: " + targetSSID);
        }

    }

    public void connectWifi(String ssid, String pwd, Promise promise) {
        try {
            this.wifiAdmin.connectZYNetwork(ssid, pwd);
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("201", "connectWifi exp:" + e);
        }
    }

    /**
     * Both resolves the promise and returns the URL. The promise may be null, so native callers
     * can use just the return value; the log then reads several SDK values for diagnostics.
     */
    @Override
    @ReactMethod
    public String getZotUrlBaseStr(Promise promise) {
        String url0=this.zySdk.getZotUrlBaseStr();
        // Only this getter and setTenantId's reject branch tolerate a null promise; the other
        // getters call resolve directly.
        if (promise != null) {
            promise.resolve(url0);
        }
        Log.d("IOTSDK","20230727  //1129 test."
                +"url="+url0
                +", zot:"+this.zySdk.getZotServer()
                +" ,zySdk:"+this.zySdk
                +" ...:"+this.zySdk.getZotUrlBaseStr()
                +", app:"+ MainApplication.getInstance()+" "+Thread.currentThread());
        return url0;
    }

    /**
     * isUseIP is passed straight to the SDK to choose the form of the base URL. The promise must
     * be non-null here.
     */
    @Override
    @ReactMethod
    public String getDNSUrlBaseStr(boolean isUseIP, Promise promise){
        String url0=this.zySdk.getDNSUrlBaseStr(isUseIP);
        promise.resolve(url0);
        return url0;
    }

    /**
     * Only 0 is treated as invalid and rejected with "202". Any other value, negative included, is
     * stored and resolves null.
     */
    @Override
    @ReactMethod
    public void setTenantId(int tenantId, Promise promise) {
        // The null-promise check exists only in the reject branch; the resolve branch assumes a
        // promise.
        if (tenantId != 0) {
            this.zySdk.setTenantId(tenantId);
            promise.resolve(null);
        } else {
            if (promise != null) {
                promise.reject("202", "tenant ID invalid :" + tenantId);
            }
        }
    }

    /**
     * The SDK is queried twice, once for the promise and once for the return value.
     */
    @Override
    @ReactMethod
    public int getZotTenantId(Promise promise) {
        promise.resolve(this.zySdk.getZotTenantId());
        return this.zySdk.getZotTenantId();
    }

    @Override
    @ReactMethod
    public String getZotServer(Promise promise) {
        promise.resolve(this.zySdk.getZotServer());
        return this.zySdk.getZotServer();
    }

    /**
     * 恢复token
     *
     * @param mToken 需要恢复到SDK中的存储的token
     */
    @Override
    @ReactMethod
    public void setZotToken(String mToken, Promise promise) {
        this.zySdk.setZotToken(mToken);
        promise.resolve(null);
    }

    /**
     * Returns the shared static listener, the one registered in the constructor, so native code
     * can query connection state through it.
     */
    public IOTStateListener getSdkListener() {
        return sdkListener;
    }

    /**
     * 设置zot服务域名
     *
     * @param domain 域名
     */
    @Override
    @ReactMethod
    public void setZotDomain(String domain, Promise promise) {
        // domain is tested for null first, so contains never runs on null.
        if (domain == null || !domain.contains(".")) {
            promise.reject("202", "server domain invalid :" + domain);
        } else {
            this.zySdk.setZotDomain(domain);
            promise.resolve(null);
        }
    }

    /**
     * 设置zot服务端口号
     *
     * @param port 端口号
     */
    @Override
    @ReactMethod
    public void setZotPort(int port, Promise promise) {
        if (port == 0) {
            promise.reject("202", "server port invalid :" + port);
        } else {
            this.zySdk.setZotPort(port);
            promise.resolve(null);
        }
    }

    /**
     * 获取DNS的key
     *
     * @return DNS server key
     */
    @ReactMethod
    @Override
    public String getDNSKey(Promise promise) {
        String dnsKey=this.zySdk.getDNSKey();
        promise.resolve(dnsKey);
        return dnsKey;
    }

    /**
     * 设置DNS的key
     *
     * @param dnsKey DNS server key
     */
    @Override
    @ReactMethod
    public void setDNSKey(String dnsKey) {
        this.zySdk.setDNSKey(dnsKey);
        Log.d("IOTSDKModule","setDNSKey");
    }

    /**
     * 设置http DNS服务域名
     *
     * @param domain http DNS域名
     */
    @Override
    @ReactMethod
    public void setHttpDNSServerDomain(String domain, Promise promise) {
        if (domain == null || !domain.contains(".")) {
            promise.reject("202", "server domain invalid :" + domain);
        } else {
            this.zySdk.setHttpDNSServerDomain(domain);
            promise.resolve(null);
        }
    }

    /**
     * 设置http DNS服务IP
     *
     * @param ip http DNS IP
     */
    @Override
    @ReactMethod
    public void setHttpDNSServerIP(String ip, Promise promise) {
        if (ip == null || !ip.contains(".")) {
            promise.reject("202", "server ip invalid :" + ip);
        } else {
            this.zySdk.setHttpDNSServerIP(ip);
            promise.resolve(null);
        }
    }

    /**
     * 设置http DNS服务端口号
     *
     * @param port http DNS port
     */
    @Override
    @ReactMethod
    public void setHttpDNSServerNewPort(int port, Promise promise) {
        this.zySdk.setHttpDNSServerNewPort(port);
        promise.resolve(null);
    }

    /**
     * 获取当前账号的授权码
     *
     * @return 授权码token
     */
    @Override
    @ReactMethod
    public String getZotToken(Promise promise) {
        String str=this.zySdk.getZotToken();
        promise.resolve(str);
        return str;
    }

    /**
     * Reads the refresh token from the SDK twice, once for the promise and once for the return.
     */
    @Override
    @ReactMethod
    public String getZotRefreshToken(Promise promise) {
        promise.resolve(this.zySdk.getZotRefreshToken());
        return this.zySdk.getZotRefreshToken();
    }

    /**
     * Stores a refresh token as given and resolves null; no check is made on its content.
     */
    @ReactMethod
    public void setZotRefreshToken(String mToken, Promise promise) {
        this.zySdk.setZotRefreshToken(mToken);
        promise.resolve(null);
    }

    /**
     * 获取httpDns 服务器的信息列表
     */
    @ReactMethod
    public void getHttpDNSInfo(Promise promise) {
        getHttpDNSInfoNew(null, null, promise);
    }
    /**
     *
     * @param companyCodeInfo 公司签名
     * @param promise
     */
    @ReactMethod
    public void getHttpDNSInfoWithCompanyCodeInfo(String companyCodeInfo, Promise promise) {
        getHttpDNSInfoNew(companyCodeInfo, null, promise);
    }

    /**
     *
     * @param appId 平台分配的应用id
     * @param promise
     */
    @ReactMethod
    public void getHttpDNSInfoWithAppId(String appId, Promise promise) {
        getHttpDNSInfoNew(null, appId, promise);
    }

    /**
     * Shared worker for the three HTTP DNS getters, not exposed to JS directly. It builds one
     * callback that turns the server list into a JS array, then picks the SDK query by which
     * selector is non-empty.
     */
    public void getHttpDNSInfoNew(String companyCodeInfo, String appId, Promise promise) {
        Log.d("IOTSDKModule","zySdk.getDNSInfoCacheExpireTime()....."+this.zySdk.getDNSInfoCacheExpireTime()+", now:"+System.currentTimeMillis());
            ZYListener.getHttpDNSInfoList callback = new ZYListener.getHttpDNSInfoList() {
                @Override
                public void on(List<HttpDNSInfo> list, int retcode, String errDesc) {
                    // Success needs retcode 200 and at least one entry. A 200 with an empty or
                    // null list is rejected with code "200" and the SDK description.
                    if (retcode == 200 && list != null && list.size() > 0) {
                        int len = list.size();
                        // Server names are localized by the app language flag: "zh" when it
                        // reports Chinese, otherwise "en".
                        String langType = MainApplication.getInstance().getIsChineseWithLanguage() ? "zh" : "en";
                        WritableArray hArr = Arguments.createArray();
                        for (int i = 0; i < len; i++) {
                            HttpDNSInfo httpDNSInfo = list.get(i);
                            String version = httpDNSInfo.getVersion();

                            WritableMap values = Arguments.createMap();
                            values.putString("version",version);
                            // Stringified by concatenation, whatever type getRefreshTime returns,
                            // so JS receives text rather than a number.
                            values.putString("refreshTime",""+httpDNSInfo.getRefreshTime());

                            List<HttpDNSInfo.ServerInfo> servers = httpDNSInfo.getServers();
                            // When an entry has no server list, its map has no "servers" key at
                            // all rather than an empty array.
                            if(servers!=null){
                                WritableArray hArr2 = Arguments.createArray();
                                for (HttpDNSInfo.ServerInfo serverInfo : servers) {
                                    WritableMap hArrServerInfo = Arguments.createMap();
                                    hArrServerInfo.putString("json", serverInfo.jsonDetail);
                                    hArrServerInfo.putString("name", serverInfo.getServerName(langType));
                                    hArrServerInfo.putString("xot", serverInfo.getXot());
                                    hArrServerInfo.putString("zot", serverInfo.getZotIp());
                                    hArrServerInfo.putInt("id", serverInfo.getId());
                                    hArrServerInfo.putString("zotDomain", serverInfo.getZotDomain());
                                    hArrServerInfo.putInt("tenantId", serverInfo.getTenantId());
                                    hArrServerInfo.putString("appId", serverInfo.getAppId());
                                    hArrServerInfo.putString("fota", serverInfo.getFotaAddr());
                                    // Only this subclass carries an app update address, so
                                    // "appUpdateAddr" is present on some server maps and absent on
                                    // others.
                                    if (serverInfo instanceof HttpDNSInfo.ServerInfoRNUpdate) {
                                        hArrServerInfo.putString("appUpdateAddr", (((HttpDNSInfo.ServerInfoRNUpdate) serverInfo).getAppUpdateAddr()));
                                    }
                                    hArr2.pushMap(hArrServerInfo);
                                }
                                values.putArray("servers", hArr2);
                            }
                            hArr.pushMap(values);//每一个服务数据
                        }
                        promise.resolve(hArr);
                    } else {
                        // The reject code is the numeric retcode as text, for example "500".
                        promise.reject(retcode + "", errDesc);
                    }
                }
            };

            // Precedence: a non-empty company code wins, then a non-empty app id, then the plain
            // query. Example: ("", "app1") queries by app id; (null, "") uses the plain query.
            if (companyCodeInfo != null && companyCodeInfo.length() > 0) {
                this.zySdk.getHttpDNSInfoByCompanyCodeInfo(companyCodeInfo, callback);
            } else if (appId != null && appId.length() > 0) {
                this.zySdk.getHttpDNSInfoByAppId(appId, callback);
            } else {
                this.zySdk.getHttpDNSInfo(callback);
            }
    }

    /**
     * Resolves a map with isBound, isOnline, myselfIsAdmin and account on 200. The SDK's other
     * values are not forwarded.
     */
    @Override
    @ReactMethod
    public void getDevBindState(String keyhash, String devTypeId, Promise promise) {
        this.zySdk.getDevBindState(keyhash, devTypeId, new ZYListener.getDevBindStateListener() {
            @Override
            public void on(boolean isBound, boolean isOnline,boolean myselfIsAdmin,String account,int retcode, String msg) {
                if (retcode == 200) {
                    WritableMap values = Arguments.createMap();
                    values.putBoolean("isBound",isBound);
                    values.putBoolean("isOnline",isOnline);
                    values.putBoolean("myselfIsAdmin",myselfIsAdmin);
                    values.putString("account",account);
                    promise.resolve(values);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Sends the four level names as given, nulls included, and resolves the number 200 on success.
     */
    @Override
    @ReactMethod
    public void setCategoryLevelTreeCorresponding(String level1, String level2, String level3, String level4, Promise promise) {
        this.zySdk.setCategoryLevelTreeCorresponding(level1, level2, level3, level4,
                new ZYListener.onListener() {
                    @Override
                    public void on(int error, String msg) {
                        if (error == 200) {
                            // Resolves the fixed number 200 rather than anything from the SDK, the
                            // same as the other write operations in this module.
                            promise.resolve(200);
                        } else {
                            promise.reject(error + "", msg);
                        }
                    }
                });
    }

    /**
     * On 200 the tree's jsonDetail becomes a map, so the tree object is expected to be non-null
     * whenever the retcode is 200.
     */
    @Override
    @ReactMethod
    public void getCategoryLevelTreeCorresponding(Promise promise) {
        this.zySdk.getCategoryLevelTreeCorresponding(new ZYListener.HttpDNSInfoCategoryLevelListener() {
            @Override
            public void on(CategoryLevelTree tree, int retcode, String msg) {
                if (retcode == 200) {

                    // The JS shape follows the raw JSON detail, not the tree object's Java fields.
                    WritableMap hArr = AllEntityRN.createWritableMap(tree.jsonDetail);
                    promise.resolve(hArr);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Takes no arguments beyond the promise and resolves 200 on success.
     */
    @Override
    @ReactMethod
    public void deleteCategoryLevelTreeCorresponding(Promise promise) {
        this.zySdk.deleteCategoryLevelTreeCorresponding(new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * 添加分类节点
     *
     * @param categoryLevelTreeNode 只有level1,level2,level3,level4，level
     */
    @Override
    @ReactMethod
    public void addCategoryLevelTreeNode(ReadableMap categoryLevelTreeNode, Promise promise) {
        CategoryLevelTreeNode node = new CategoryLevelTreeNode();
        node.setLevel1(getStrValueFromMap(categoryLevelTreeNode, "level1", null));
        node.setLevel2(getStrValueFromMap(categoryLevelTreeNode, "level2", null));
        node.setLevel3(getStrValueFromMap(categoryLevelTreeNode, "level3", null));
        node.setLevel4(getStrValueFromMap(categoryLevelTreeNode, "level4", null));
        // The int helper has no null-value check, so "level" should hold a number when present.
        node.setLevel(getIntValueFromMap(categoryLevelTreeNode, "level", 0));
        this.zySdk.addCategoryLevelTreeNode(node, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * 获取某级分类下，所有这一级节点名称的集合
     *
     * @param level       树的层级(级别)
     * @param level1forGet 一级分类
     * @param level2forGet 二级分类
     * @param level3forGet 三级分类
     */
    @Override
    public void getCategoryLevelTreeNodeNames(int level, String level1forGet, String level2forGet, String level3forGet, Promise promise) {
        this.zySdk.getCategoryLevelTreeNodeNames(level, level1forGet, level2forGet, level3forGet, new ZYListener.getCategoryLevelTreeNodeNamesListener() {
            @Override
            public void on(List<String> names, int retcode, String msg) {
                if (retcode == 200) {
                    // fromList is called on names directly, so a 200 is expected to carry a list.
                    WritableArray hArr = Arguments.fromList(names);
                    promise.resolve(hArr);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     *
     * @param level 树的层级(级别)
     * @param node  节点数据,只有level1,level2,level3,level4，level
     * @param modifyLevelName 修改后的名字
     */
    @Override
    @ReactMethod
    public void setCategoryLevelTreeNodeName(int level, ReadableMap node, String modifyLevelName, Promise promise) {
        CategoryLevelTreeNode categoryLevelTreeNode = new CategoryLevelTreeNode();
        categoryLevelTreeNode.setLevel1(getStrValueFromMap(node, "level1", null));
        categoryLevelTreeNode.setLevel2(getStrValueFromMap(node, "level2", null));
        categoryLevelTreeNode.setLevel3(getStrValueFromMap(node, "level3", null));
        categoryLevelTreeNode.setLevel4(getStrValueFromMap(node, "level4", null));
        categoryLevelTreeNode.setLevel(getIntValueFromMap(node, "level", 0));
        // Overrides the value set just above. Example: a node map with level 2 and an argument of
        // 3 sends a node with level 3.
        categoryLevelTreeNode.setLevel(level);
        this.zySdk.setCategoryLevelTreeNodeName(level, categoryLevelTreeNode, modifyLevelName, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Builds the node the same way as addCategoryLevelTreeNode and resolves 200 once the SDK
     * confirms the deletion.
     */
    @Override
    @ReactMethod
    public void deletCategoryLevelTreeNode(ReadableMap categoryLevelTreeNode, Promise promise) {
        CategoryLevelTreeNode node = new CategoryLevelTreeNode();
        node.setLevel1(getStrValueFromMap(categoryLevelTreeNode, "level1", null));
        node.setLevel2(getStrValueFromMap(categoryLevelTreeNode, "level2", null));
        node.setLevel3(getStrValueFromMap(categoryLevelTreeNode, "level3", null));
        node.setLevel4(getStrValueFromMap(categoryLevelTreeNode, "level4", null));
        node.setLevel(getIntValueFromMap(categoryLevelTreeNode, "level", 0));
        this.zySdk.deletCategoryLevelTreeNode(node, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Unlike setCategoryLevelTreeNodeName, the level argument is passed separately and the node
     * keeps the level read from the map, so the two may differ.
     */
    @Override
    @ReactMethod
    public void setDevCategoryLevelRelation(String keyhash, int level, ReadableMap node, Promise promise) {
        CategoryLevelTreeNode categoryLevelTreeNode = new CategoryLevelTreeNode();
        categoryLevelTreeNode.setLevel1(getStrValueFromMap(node, "level1", null));
        categoryLevelTreeNode.setLevel2(getStrValueFromMap(node, "level2", null));
        categoryLevelTreeNode.setLevel3(getStrValueFromMap(node, "level3", null));
        categoryLevelTreeNode.setLevel4(getStrValueFromMap(node, "level4", null));
        categoryLevelTreeNode.setLevel(getIntValueFromMap(node, "level", 0));
        // keyhash names the device being attached to the category node.
        this.zySdk.setDevCategoryLevelRelation(keyhash, level, categoryLevelTreeNode, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Passes nodeType through without checking it and resolves 200 on success.
     */
    @Override
    @ReactMethod
    public void setDevCategoryLevelNodeType(String keyhash, int nodeType, Promise promise) {
        this.zySdk.setDevCategoryLevelNodeType(keyhash, nodeType, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * On 200 the device's jsonDetail is converted wholesale, so the JS map mirrors the SDK's JSON
     * rather than the entity's getters.
     */
    @Override
    @ReactMethod
    public void getDevAttrList(String keyhash, Promise promise) {
        this.zySdk.getDevAttrList(keyhash,new ZYListener.getDeviceInfoListener() {
            @Override
            public void on(DeviceInfoEntity dev, int retcode, String msg) {
                if (retcode == 200) {
                    WritableMap hArr = AllEntityRN.createWritableMap(dev.jsonDetail);
                    promise.resolve(hArr);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Same conversion as getDevAttrList; only the SDK query differs.
     */
    @Override
    @ReactMethod
    public void getDevAttrListForNoGlobal(String keyhash, Promise promise) {
        this.zySdk.getDevAttrListForNoGlobal(keyhash,new ZYListener.getDeviceInfoListener() {
            @Override
            public void on(DeviceInfoEntity dev, int retcode, String msg) {
                if (retcode == 200) {
                    WritableMap hArr = AllEntityRN.createWritableMap(dev.jsonDetail);
                    promise.resolve(hArr);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Writes a single attribute, with key and value as plain strings; structured values must
     * already be encoded by the caller.
     */
    @Override
    @ReactMethod
    public void setDevAttrs(String keyhash, String attrKey, String attrVal, Promise promise) {
        this.zySdk.setDevAttrs(keyhash, attrKey, attrVal, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Stores camera data as one attribute: the JS map becomes JSON text under the key "camera@zot"
     * through setDevAttrs. A null map is rejected with "202" and any conversion exception with
     * "201".
     */
    @Override
    @ReactMethod
    public void devBindCamera2(String keyhash,
                               ReadableMap attrVal,
                               Promise promise) {
        if (attrVal == null) {
            promise.reject("202", "no camera info");
            return;
        }
        try {
            // toHashMap yields plain Java types, which JSONObject.wrap can turn into JSON.
            HashMap<String, Object> map = attrVal.toHashMap();
            // wrap returns a JSONObject for a Map argument, which is what the cast relies on. Key
            // order in the text follows the HashMap and is not fixed.
            JSONObject jsonObject = (JSONObject) JSONObject.wrap(map);
            // Example: {type:"x", cameraId:"1"} is stored as JSON text holding those two pairs, in
            // some order.
            this.zySdk.setDevAttrs(keyhash, "camera@zot", jsonObject.toString(), new ZYListener.onListener() {
                @Override
                public void on(int retcode, String desc) {
                    if (retcode == 200) {
                        promise.resolve(200);
                    } else {
                        promise.reject(retcode + "", desc);
                    }
                }
            });
        } catch (Exception e) {
            // Only failures raised while building or sending the JSON land here; SDK errors
            // reported later arrive in the listener above.
            e.printStackTrace();
            promise.reject("201", "invalid camera info");
        }
    }

    /**
     * Structured alternative to devBindCamera2: each camera field is copied into a
     * DeviceCameraInfo. A missing field, or a null camera map, leaves the matching fields null
     * instead of rejecting.
     */
    @Override
    @ReactMethod
    public void devBindCamera(String keyhash, ReadableMap camera, Promise promise) {
        DeviceCameraInfo cameraInfo = new DeviceCameraInfo();
        cameraInfo.setAccessToken(getStrValueFromMap(camera, "accessToken", null));
        cameraInfo.setCameraId(getStrValueFromMap(camera, "cameraId", null));
        cameraInfo.setDevName(getStrValueFromMap(camera, "devName", null));
        cameraInfo.setOriginalPassword(getStrValueFromMap(camera, "originalPassword", null));
        cameraInfo.setPassword(getStrValueFromMap(camera, "password", null));
        cameraInfo.setType(getStrValueFromMap(camera, "type", null));
        cameraInfo.setOther(getStrValueFromMap(camera, "other", null));
        this.zySdk.devBindCamera(keyhash, cameraInfo, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Removes the camera binding for the device and resolves 200 on success.
     */
    @Override
    @ReactMethod
    public void devDeleteCamera(String keyhash, Promise promise) {
        this.zySdk.devDeleteCamera(keyhash, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }


    /**
     * Requests a device reset by keyhash and resolves 200 once the SDK reports success.
     */
    @Override
    @ReactMethod
    public void devResetDev(String keyhash, Promise promise) {
        this.zySdk.devResetDev(keyhash, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * JS numbers arrive as double and are cast to long, so any fraction is dropped. Example:
     * 1500.9 becomes 1500. limit is passed through unchecked.
     */
    @Override
    @ReactMethod
    public void getDevLogs(String keyhash, double timestamp1, double timestamp2, int limit, Promise promise) {
        // Both bounds are truncated the same way, so JS should send whole-millisecond or
        // whole-second values matching what the SDK expects.
        this.zySdk.getDevLogs(keyhash, (long) timestamp1, (long) timestamp2, limit, new ZYListener.getDevLogsListener() {
            @Override
            public void on(List<DeviceLogEntity> logs, int retcode, String msg) {
                if (retcode == 200) {
                    WritableArray hArr = Arguments.createArray();
                    // The loop runs on logs directly, so a 200 is expected to come with a list.
                    for (DeviceLogEntity log : logs) {
                        WritableMap map = AllEntityRN.createWritableMap(log.jsonDetail);
                        hArr.pushMap(map);
                    }
                    promise.resolve(hArr);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * devTypeId is a string here, unlike the int devTypeId reported by configuration success.
     */
    @Override
    @ReactMethod
    public void bindDev(String keyhash, String devTypeId, Promise promise) {
        this.zySdk.bindDev(keyhash, devTypeId, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Deletes the device by keyhash and resolves 200 on success.
     */
    @Override
    @ReactMethod
    public void deleteDevice(String keyhash, Promise promise) {
        this.zySdk.deleteDevice(keyhash, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * The array is built from whatever list arrives, then the retcode decides whether it is
     * resolved or the call rejects. With a non-200 code the built array is discarded.
     */
    @Override
    @ReactMethod
    public void getDevList(Promise promise) {
        this.zySdk.getDevList(new ZYListener.getDeviceInfoListListener() {
            @Override
            public void on(List<DeviceInfoEntity> devs, int error, String msg) {
                // A null or empty device list resolves as an empty array when the retcode is 200.
                WritableArray hArr = Arguments.createArray();
                try {
                    if (devs != null && devs.size() > 0) {
                        for (DeviceInfoEntity deviceInfoEntity : devs) {
                            WritableMap map = AllEntityRN.createWritableMap(deviceInfoEntity.jsonDetail);
                            hArr.pushMap(map);
                        }
                    }
                    // The retcode name here is error, but 200 still means success, the same as
                    // elsewhere in the module.
                    if (error == 200) {
                        promise.resolve(hArr);
                    } else {
                        promise.reject(error + "", msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Besides resolving the device array, each callback rebuilds the devDatas cache, so this is
     * the method that findZYITDevice depends on. promise may be null, which lets native code
     * refresh the cache without a JS caller.
     */
    @Override
    @ReactMethod
    public void getDevListWithSomeAttrs(Promise promise) {
        this.zySdk.getDevListWithSomeAttrs(new ZYListener.getDeviceInfoListListener() {
            @Override
            public void on(List<DeviceInfoEntity> devs, int error, String msg) {
                WritableArray hArr = Arguments.createArray();
                try {
                    // Cleared before any check, so a callback with no devices or an error code
                    // leaves the cache empty.
                    devDatas.clear();
                    if (devs != null && devs.size() > 0) {
                        for (DeviceInfoEntity deviceInfoEntity : devs) {
                            WritableMap map = AllEntityRN.createWritableMap(deviceInfoEntity.jsonDetail);
                            hArr.pushMap(map);
                            // Fixed keys are written first and attribute values after, so an
                            // attribute with the same name replaces them. Example: an attribute
                            // named "devName" overwrites the devName taken from
                            // getDevNameAttrValue.
                            Bundle bundle=new Bundle();
                            bundle.putString("keyhash", deviceInfoEntity.getKeyhash());
                            bundle.putInt("devTypeId", deviceInfoEntity.getDevTypeId());
                            bundle.putString("devName", deviceInfoEntity.getDevNameAttrValue());
                            bundle.putBoolean("online", deviceInfoEntity.getOnline());
                            bundle.putInt("level", deviceInfoEntity.getLevel());
                            // The expiry value is copied under its attribute name; the attribute
                            // loop below writes the same key again if that attribute is present.
                            bundle.putString("expire_time@zot", deviceInfoEntity.getOneAttrValue("expire_time@zot"));

                            // Each attribute is stored as its string value under its attribute
                            // name, so the Bundle gives name-to-value lookup.
                            HashMap<String, DeviceAttr> attrs= deviceInfoEntity.getAttrs();
                            if(attrs!=null){
                                Iterator<Map.Entry<String, DeviceAttr>> it = attrs.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<String, DeviceAttr> entry = it.next();
                                    // Entries with a null name or null attribute object are
                                    // skipped rather than stored.
                                    if(entry.getKey()!=null&&entry.getValue()!=null){
                                        bundle.putString(entry.getKey(),entry.getValue().getValue());
                                    }
                                }
                            }
                            // Keyed by keyhash, so two devices with the same keyhash leave only
                            // the later one in the cache.
                            devDatas.put(deviceInfoEntity.getKeyhash(),bundle);

                        }
                    }
                    if (error == 200) {
                        // Checking promise here, not at entry, means the cache is rebuilt even
                        // when nobody is waiting for the result.
                        if (promise != null) {
                            promise.resolve(hArr);
                        }
                    } else {
                        if (promise != null) {
                            promise.reject(error + "", msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the cached Bundle object itself, not a copy, so a caller that changes it changes the
     * cache. A null keyhash, or one not seen by the last device-list fetch, gives null.
     */
    public Bundle findZYITDevice(String keyhash){

        try {
            // containsKey first keeps the null result for unknown keys separate from the try
            // block's exception path.
            if(keyhash!=null&&devDatas.containsKey(keyhash)){
                return devDatas.get(keyhash);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
public void findZYITDevice(String keyhash,Promise promise){

    if(promise!=null){
        Bundle deviceInfo=this.findZYITDevice(keyhash);
        if(deviceInfo!=null){
            // fromBundle turns the cached Bundle into a JS map, including every attribute key
            // copied from the device.
            promise.resolve(Arguments.fromBundle(deviceInfo));
        }else{
            // Resolving null lets callers test for absence without catching a rejection.
            promise.resolve(null);
        }
    }


    }
    /**
     * The permission map becomes text with Java's Map.toString and is then parsed by
     * AuthorityTempEntity. Example: a map holding a → 1 is passed as the text {a=1}. On 200 the
     * new temporary user id resolves.
     */
    @Override
    @ReactMethod
    public void shareTempUser(String keyhash, ReadableMap authorityTemp, String remark, Promise promise) {
        // authorityTemp is used without a null check, so JS must always send a map.
        AuthorityTempEntity authorityTemp0 = new AuthorityTempEntity(authorityTemp.toHashMap().toString());
        this.zySdk.shareTempUser(keyhash, authorityTemp0, remark, new ZYListener.shareTempUserListener() {
            @Override
            public void on(String tempUserId, int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(tempUserId);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Builds the permission entity the same way as shareTempUser, addressing the share by
     * tempShareId.
     */
    @Override
    @ReactMethod
    public void modifyTempUser(String tempShareId, ReadableMap authorityTemp, String remark, Promise promise) {
        AuthorityTempEntity authorityTemp0 = new AuthorityTempEntity(authorityTemp.toHashMap().toString());
        this.zySdk.modifyTempUser(tempShareId, authorityTemp0, remark, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Removes a temporary share by its id and resolves 200 on success.
     */
    @Override
    @ReactMethod
    public void deleteTempUser(String tempShareId, Promise promise) {
        this.zySdk.deleteTempUser(tempShareId, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * The three switch values are strings passed as given; their format is defined by the SDK, not
     * checked here.
     */
    @Override
    @ReactMethod
    public void setDevPushSwitch(String keyhash, String statusPushInfo, String switchEmailInfo, String switchWeChatInfo, Promise promise) {
        this.zySdk.setDevPushSwitch(keyhash, statusPushInfo, switchEmailInfo, switchWeChatInfo, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * A null or empty trigger list still resolves, as an empty array.
     */
    @Override
    @ReactMethod
    public void getDevTriggerList(Promise promise) {
        this.zySdk.getDevTriggerList(new ZYListener.getDevTriggerListListener() {
            @Override
            public void on(List<DevTrigger> devTriggers, int retcode, String msg) {
                if (retcode == 200) {
                    WritableArray hArr = Arguments.createArray();
                    // Unlike most list methods here, this one also checks for emptiness; the
                    // result for an empty list is the same either way.
                    if (devTriggers != null && devTriggers.size() > 0) {
                        for (DevTrigger deviceTrigger : devTriggers) {
                            WritableMap map = AllEntityRN.createWritableMap(deviceTrigger.jsonDetail);
                            hArr.pushMap(map);
                        }
                    }
                    promise.resolve(hArr);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Resolves triggerSwitch and triggerId, taking the id from the callback rather than the
     * argument.
     */
    @Override
    @ReactMethod
    public void getDevTriggerSwitch(String keyhash, String triggerId, Promise promise) {
        this.zySdk.getDevTriggerSwitch(keyhash, triggerId, new ZYListener.getDevTriggerSwitchListener() {
            @Override
            public void on(String devTriggerId, boolean state, int retcode, String msg) {
                if (retcode == 200) {
                    WritableMap values = Arguments.createMap();
                    values.putBoolean("triggerSwitch",state);
                    values.putString("triggerId",devTriggerId);
                    promise.resolve(values);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * willState is the desired on or off value; the promise resolves 200 once the SDK accepts it.
     */
    @Override
    @ReactMethod
    public void setDevTriggerSwitch(String keyhash, String triggerId, boolean willState, Promise promise) {
        this.zySdk.setDevTriggerSwitch(keyhash, triggerId, willState, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * A null list on 200 resolves as an empty array rather than rejecting.
     */
    @Override
    @ReactMethod
    public void getDevCustomTriggerList(String keyhash, Promise promise) {
        this.zySdk.getDevCustomTriggerList(keyhash, new ZYListener.getDevCustomTriggerListListener() {
            @Override
            public void on(List<DevCustomerTrigger> customTriggers, int retcode, String msg) {
                if (retcode == 200) {
                    WritableArray hArr = Arguments.createArray();
                    if (customTriggers != null) {
                        for (DevCustomerTrigger customTrigger : customTriggers) {
                            WritableMap map = AllEntityRN.createWritableMap(customTrigger.jsonDetail);
                            hArr.pushMap(map);
                        }
                    }
                    promise.resolve(hArr);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * On 200 the promise resolves with the new trigger id string, which the modify and delete
     * calls take later.
     */
    @Override
    @ReactMethod
    public void addDevCustomTrigger(String keyhash, String attrName, String condition, String timeLimit, boolean status, String remark, Promise promise) {
        this.zySdk.addDevCustomTrigger(keyhash, attrName, condition, timeLimit, status, remark, new ZYListener.addDevCustomTriggerListener() {
            @Override
            public void on(String triggerId, int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(triggerId);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * The trigger id comes first, then the same fields as addDevCustomTrigger, all forwarded
     * unchanged.
     */
    @Override
    @ReactMethod
    public void modifyDevCustomTrigger(String triggerId, String keyhash, String attrName, String condition, String timeLimit, boolean status, String remark, Promise promise) {
        this.zySdk.modifyDevCustomTrigger(triggerId, keyhash, attrName, condition, timeLimit, status, remark, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Deletes a custom trigger by id and resolves 200 on success.
     */
    @Override
    @ReactMethod
    public void deleteDevCustomTrigger(String triggerId, Promise promise) {
        this.zySdk.deleteDevCustomTrigger(triggerId, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Each scene's jsonDetail becomes one array element; a null list gives an empty array.
     */
    @Override
    @ReactMethod
    public void getSceneList(Promise promise) {
        this.zySdk.getSceneList(new ZYListener.getSceneListListener() {
            @Override
            public void on(List<DeviceSceneInfo> scenes, int retcode, String msg) {
                if (retcode == 200) {
                    WritableArray hArr = Arguments.createArray();
                    if (scenes != null) {
                        for (DeviceSceneInfo scene : scenes) {
                            WritableMap map = AllEntityRN.createWritableMap(scene.jsonDetail);
                            hArr.pushMap(map);
                        }
                    }
                    promise.resolve(hArr);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * sceneType is passed through unchecked; on 200 the new scene id string resolves.
     */
    @Override
    @ReactMethod
    public void addScene(String sceneName, int sceneType, String remark, Promise promise) {
        this.zySdk.addScene(sceneName, sceneType, remark, new ZYListener.getSceneId() {
            @Override
            public void on(String sceneId, int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(sceneId);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Changes only the name and remark of the scene; the promise resolves 200 on success.
     */
    @Override
    @ReactMethod
    public void modifyScene(String sceneId, String sceneName, String remark, Promise promise) {
        this.zySdk.modifyScene(sceneId, sceneName, remark, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Deletes the scene by id and resolves 200 on success.
     */
    @Override
    @ReactMethod
    public void deleteScene(String sceneId, Promise promise) {
        this.zySdk.deleteScene(sceneId, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * On 200 the scene's jsonDetail is converted directly, so the scene object is expected to be
     * non-null whenever the retcode is 200.
     */
    @Override
    @ReactMethod
    public void getSceneInfo(String sceneId, Promise promise) {
        this.zySdk.getSceneInfo(sceneId, new ZYListener.getSceneInfo() {
            @Override
            public void on(DeviceSceneInfo sceneInfo, int retcode, String msg) {
                if (retcode == 200) {
                    WritableMap map = AllEntityRN.createWritableMap(sceneInfo.jsonDetail);
                    promise.resolve(map);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Lists the device's timed tasks as JSON-derived maps; a null list resolves as an empty array.
     */
    @Override
    @ReactMethod
    public void getDevTimedTaskList(String keyhash, Promise promise) {
        this.zySdk.getDevTimedTaskList(keyhash, new ZYListener.getDevTimedTaskListListener() {
            @Override
            public void on(List<DeviceTimedTask> timedTasks, int retcode, String msg) {
                if (retcode == 200) {
                    WritableArray hArr = Arguments.createArray();
                    if (timedTasks != null) {
                        for (DeviceTimedTask timedTask : timedTasks) {
                            WritableMap map = AllEntityRN.createWritableMap(timedTask.jsonDetail);
                            hArr.pushMap(map);
                        }
                    }
                    promise.resolve(hArr);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * time arrives from JS as a double and is cast to long, dropping any fraction. On 200 the new
     * task id resolves.
     */
    @Override
    @ReactMethod
    public void addDevTimedTask(String keyhash, double time, String attrName, String attrValue, String repeat, String remark, String sceneId, Promise promise) {
        // sceneId ties the task to a scene and is passed as given, null included.
        this.zySdk.addDevTimedTask(keyhash, (long) time, attrName, attrValue, repeat, remark, sceneId, new ZYListener.addDevTimedTaskListener() {
            @Override
            public void on(String taskId, int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(taskId);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Same truncation of time as addDevTimedTask; the task id comes first and is followed by the
     * full set of new values.
     */
    @Override
    @ReactMethod
    public void modifyDevTimedTask(String timedTaskId, String keyhash, double time, String attrName, String attrValue, String repeat, String remark, String sceneId, Promise promise) {
        this.zySdk.modifyDevTimedTask(timedTaskId, keyhash, (long) time, attrName, attrValue, repeat, remark, sceneId, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Deletes a timed task by id and resolves 200 on success.
     */
    @Override
    @ReactMethod
    public void deleteDevTimedTask(String timedTaskId, Promise promise) {
        this.zySdk.deleteDevTimedTask(timedTaskId, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Each linkage's jsonDetail becomes one array element; a null list gives an empty array.
     */
    @Override
    @ReactMethod
    public void getDevLinkageList(Promise promise) {
        this.zySdk.getDevLinkageList(new ZYListener.getDevLinkageListListener() {
            @Override
            public void on(List<DeviceLinkage> linkages, int retcode, String msg) {
                if (retcode == 200) {
                    WritableArray hArr = Arguments.createArray();
                    if (linkages != null) {
                        for (DeviceLinkage linkage : linkages) {
                            WritableMap map = AllEntityRN.createWritableMap(linkage.jsonDetail);
                            hArr.pushMap(map);
                        }
                    }
                    promise.resolve(hArr);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * The first keyhash, attrName and condition form one triple, and keyhash2, attrName2 and
     * attrValue2 form the second; all are forwarded unchanged. On 200 the new linkage id resolves.
     */
    @Override
    @ReactMethod
    public void addDevLinkage(String keyhash, String attrName, String condition, String keyhash2, String attrName2, String attrValue2, String timeLimit, String remark, String sceneId, Promise promise) {
        this.zySdk.addDevLinkage(keyhash, attrName, condition, keyhash2, attrName2, attrValue2, timeLimit, remark, sceneId, new ZYListener.addDevLinkageListener() {
            @Override
            public void on(String linkageId, int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(linkageId);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Takes the linkage id plus the full field set of addDevLinkage and resolves 200 on success.
     */
    @Override
    @ReactMethod
    public void modifyDevLinkage(String linkageId, String keyhash, String attrName, String condition, String keyhash2, String attrName2, String attrValue2, String timeLimit, String remark, String sceneId, Promise promise) {
        this.zySdk.modifyDevLinkage(linkageId, keyhash, attrName, condition, keyhash2, attrName2, attrValue2, timeLimit, remark, sceneId, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Deletes a linkage by id and resolves 200 on success.
     */
    @Override
    @ReactMethod
    public void deleteDevLinkage(String linkageId, Promise promise) {
        this.zySdk.deleteDevLinkage(linkageId, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Sends feedback text and contact as given, with no length or format check.
     */
    @Override
    @ReactMethod
    public void userFeedback(String content, String contact, Promise promise) {
        this.zySdk.userFeedback(content, contact, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * devTypeId is a string here. Each returned operation's jsonDetail becomes one array element.
     */
    @Override
    @ReactMethod
    public void getDevAttrOperation(String devTypeId, Promise promise) {
        this.zySdk.getDevAttrOperation(devTypeId, new ZYListener.getDevAttrOperationListener() {
            @Override
            public void on(List<DevAttrOperation> attrOperations, int retcode, String msg) {
                if (retcode == 200) {
                    WritableArray hArr = Arguments.createArray();
                    if (attrOperations != null) {
                        for (DevAttrOperation attrOperation : attrOperations) {
                            WritableMap map = AllEntityRN.createWritableMap(attrOperation.jsonDetail);
                            hArr.pushMap(map);
                        }
                    }
                    promise.resolve(hArr);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Resolves with the string the SDK returns for the QR code, unchanged.
     */
    @Override
    @ReactMethod
    public void getWechatPublicQRCode(Promise promise) {
        this.zySdk.getWechatPublicQRCode(new ZYListener.ZYWechatStrListener() {
            @Override
            public void on(String wechatStr, int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(wechatStr);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * language is passed through and the result is converted element by element; a null list gives
     * an empty array.
     */
    @Override
    @ReactMethod
    public void getMessageTypeListForLanguage(String language, Promise promise) {
        this.zySdk.getMessageTypeListForLanguage(language, new ZYListener.getMessageTypeListListener() {
            @Override
            public void on(List<MessageType> messageTypes, int retcode, String msg) {
                if (retcode == 200) {
                    WritableArray hArr = Arguments.createArray();
                    if (messageTypes != null) {
                        for (MessageType mType : messageTypes) {
                            WritableMap map = AllEntityRN.createWritableMap(mType.jsonDetail);
                            hArr.pushMap(map);
                        }
                    }
                    promise.resolve(hArr);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Fetches messages after timestamp and resolves {msgList, msgDeleteList}. Each kept message
     * gains three text times formatted in the device's default time zone.
     */
    @Override
    @ReactMethod
    public void getMessageListForLanguage(double timestamp, String devTypeId, String lang, Promise promise) {
        // Pattern yields minute precision; seconds are dropped from all three added strings.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // One Calendar is reused for all three conversions of every message, which is why
        // setTimeInMillis runs before each format.
        Calendar calendar = Calendar.getInstance();

        // timestamp is truncated to long for the SDK query, but the filter below compares against
        // the original double.
        this.zySdk.getMessageListForLanguage((long) timestamp, devTypeId, lang, new ZYListener.getMessageCenterMsgListener() {
            @Override
            public void on(List<MessageCenterMsg> messageCenterMsgs, List<MessageCenterMsgDelete> messageCenterMsgDeletes, int retcode, String msg) {
                if (retcode == 200) {
                    WritableArray hArr = Arguments.createArray();

                    if (messageCenterMsgs != null) {
                        for (MessageCenterMsg mMsg : messageCenterMsgs) {
                            //newstime > timestamp 有效的消息返回
                            if (mMsg.getNewstime() > timestamp) {
                                // The comparison is strict. Example: with timestamp 1000, a
                                // message whose newstime is 1000 is left out and one at 1001 is
                                // kept.
                                WritableMap map = AllEntityRN.createWritableMap(mMsg.jsonDetail);
                                calendar.setTimeInMillis(mMsg.getNewstime());
                                map.putString("newstimeStr", simpleDateFormat.format(calendar.getTime()));
                                calendar.setTimeInMillis(mMsg.getStartTime());
                                map.putString("start_timeStr", simpleDateFormat.format(calendar.getTime()));
                                calendar.setTimeInMillis(mMsg.getExpireTime());
                                map.putString("expire_timeStr", simpleDateFormat.format(calendar.getTime()));
                                hArr.pushMap(map);
                            }
                        }
                    }
                    // Deletion records are not filtered by timestamp and get no formatted time
                    // strings.
                    WritableArray hArrDel = Arguments.createArray();
                    if (messageCenterMsgDeletes != null) {
                        for (MessageCenterMsgDelete mMsgDel : messageCenterMsgDeletes) {
                            WritableMap map = AllEntityRN.createWritableMap(mMsgDel.jsonDetail);
                            hArrDel.pushMap(map);
                        }
                    }
                    // JS always receives both keys, each possibly an empty array.
                    WritableMap hArrRes = Arguments.createMap();
                    hArrRes.putArray("msgList", hArr);
                    hArrRes.putArray("msgDeleteList", hArrDel);
                    promise.resolve(hArrRes);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Passes the shared static listener, so client callbacks reach the object registered in the
     * constructor. Takes no promise.
     */
    @Override
    @ReactMethod
    public void setIOTClient(String servers, int hexTypeHeadSize) {
        this.zySdk.setIOTClient(servers, sdkListener, hexTypeHeadSize);
    }

    /**
     * Sets the size without a promise or any range check.
     */
    @Override
    @ReactMethod
    public void setIOTHexTypeSize(int hexSize) {
        this.zySdk.setIOTHexTypeSize(hexSize);
    }

    /**
     * Resolves with the SDK's current size, which setIOTHexTypeSize or setIOTClient may have
     * changed.
     */
    @Override
    @ReactMethod
    public void getIOTHexTypeSize(Promise promise) {
        promise.resolve(this.zySdk.getIOTHexTypeSize());
    }

    /**
     * Fire-and-forget server setting, passed through as given.
     */
    @Override
    @ReactMethod
    public void setIOTServer(String servers) {
        this.zySdk.setIOTServer(servers);
    }

    /**
     * state is passed through unchanged. The call itself takes no promise; any resulting change
     * shows up through the state listener and its events.
     */
    @Override
    @ReactMethod
    public void toASyncStartOrStopIOTClient(int state) {
        this.zySdk.toASyncStartOrStopIOTClient(state);
    }

    /**
     * Resolves with the SDK's keyhash for this phone as it stands.
     */
    @Override
    @ReactMethod
    public void getPhoneKeyhash(Promise promise) {
        promise.resolve(this.zySdk.getPhoneKeyhash());
    }

    /**
     * Resolves the SDK's client state value unchanged, without mapping it.
     */
    @Override
    @ReactMethod
    public void getIOTClientState(Promise promise) {
        promise.resolve(this.zySdk.getIOTClientState());
    }

    /**
     * Resolves 1 or 0 rather than a boolean, and 0 also when no listener exists.
     */
    @ReactMethod
    public void isIOTConnect(Promise promise) {
        promise.resolve(sdkListener != null && sdkListener.isIOTConnect() ? 1 : 0);
    }

    /**
     * The send methods return a callback id string, and success means it equals the decimal text
     * of the expected request id. Example: reqid 12 with "12" resolves 12; with "-3" it rejects
     * with code "12" and message "-3".
     */
    private void checkSendEventPromise(int reqid, String callBackID, Promise promise) {
        String string = reqid + "";
        // A null callback id fails this comparison and rejects with a null message rather than
        // throwing.
        if (string.equals(callBackID)) {
            promise.resolve(reqid);
        } else {
            promise.reject(string, callBackID);
        }
    }

    /**
     * sendEvent doubles as the request id, so the SDK is expected to echo it back on success.
     */
    @Override
    @ReactMethod
    public void sendEventIntFromApp(int sendEvent, String attrName, int value, String receiveKeyhash, int lv, Promise promise) {
        String callBackID = this.zySdk.sendEventIntFromApp(sendEvent, attrName, value, receiveKeyhash, lv);
        checkSendEventPromise(sendEvent, callBackID, promise);
    }

    /**
     * String-valued counterpart of sendEventIntFromApp, settled by the same echo check.
     */
    @Override
    @ReactMethod
    public void sendEventStrFromApp(int sendEvent, String attrName, String value, String receiveKeyhash, int lv, Promise promise) {
        String callBackID = this.zySdk.sendEventStrFromApp(sendEvent, attrName, value, receiveKeyhash, lv);
        checkSendEventPromise(sendEvent, callBackID, promise);
    }

    /**
     * Byte-array counterpart of sendEventIntFromApp; the echo check is unchanged.
     */
    @Override
    @ReactMethod
    public void sendEventHexFromApp(int sendEvent, String attrName, byte[] valueHexBytes, String receiveKeyhash, int lv, Promise promise) {
        String callBackID = this.zySdk.sendEventHexFromApp(sendEvent, attrName, valueHexBytes, receiveKeyhash, lv);
        checkSendEventPromise(sendEvent, callBackID, promise);
    }

    /**
     * senderKeyhash names the child device the event is sent for; success still depends on
     * sendEvent being echoed.
     */
    @Override
    @ReactMethod
    public void sendEventIntFromChildDev(int sendEvent, String attrName, int value, String receiveKeyhash, String senderKeyhash, int lv, Promise promise) {
        String callBackID = this.zySdk.sendEventIntFromChildDev(sendEvent, attrName, value, receiveKeyhash, senderKeyhash, lv);
        checkSendEventPromise(sendEvent, callBackID, promise);
    }

    /**
     * String-valued child-device send, settled by the same echo check.
     */
    @Override
    @ReactMethod
    public void sendEventStrFromChildDev(int sendEvent, String attrName, String value, String receiveKeyhash, String senderKeyhash, int lv, Promise promise) {
        String callBackID = this.zySdk.sendEventStrFromChildDev(sendEvent, attrName, value, receiveKeyhash, senderKeyhash, lv);
        checkSendEventPromise(sendEvent, callBackID, promise);
    }

    /**
     * Byte-array child-device send, settled by the same echo check.
     */
    @Override
    @ReactMethod
    public void sendEventHexFromChildDev(int sendEvent, String attrName, byte[] valueHexBytes, String receiveKeyhash, String senderKeyhash, int lv, Promise promise) {
        String callBackID = this.zySdk.sendEventHexFromChildDev(sendEvent, attrName, valueHexBytes, receiveKeyhash, senderKeyhash, lv);
        checkSendEventPromise(sendEvent, callBackID, promise);
    }

    /**
     * paramType picks which of valueStr, value or valueHexBytes the SDK uses; all three are
     * forwarded regardless.
     */
    @Override
    @ReactMethod
    public void sendEventFromApp(int sendEvent, int paramType, String attrName, String valueStr, int value, byte[] valueHexBytes, String receiveKeyhash, int lv, Promise promise) {
        String callBackID = this.zySdk.sendEventFromApp(sendEvent, paramType, attrName, valueStr, value, valueHexBytes, receiveKeyhash, lv);
        checkSendEventPromise(sendEvent, callBackID, promise);
    }

    /**
     * Child-device form of sendEventFromApp, adding senderKeyhash.
     */
    @Override
    @ReactMethod
    public void sendEventFromChildDev(int sendEvent, int paramType, String attrName, String valueStr, int value, byte[] valueHexBytes, String receiveKeyhash, String senderKeyhash, int lv, Promise promise) {
        String callBackID = this.zySdk.sendEventFromChildDev(sendEvent, paramType, attrName, valueStr, value, valueHexBytes, receiveKeyhash, senderKeyhash, lv);
        checkSendEventPromise(sendEvent, callBackID, promise);
    }

    /**
     * There is no caller-supplied id here, so success means the SDK returned "-1"; the promise
     * then resolves with -1.
     */
    @ReactMethod
    public void childDevLogin(String devType, String keyHash2, Promise promise) {
        String callBackID = this.zySdk.childDevLogin(devType, keyHash2);
        checkSendEventPromise(-1, callBackID, promise);
    }

    /**
     * Expected id is -2 for logout, so any other returned text rejects with code "-2".
     */
    @ReactMethod
    public void childDevLogout(String devType, String keyHash2, Promise promise) {
        String callBackID = this.zySdk.childDevLogout(devType, keyHash2);
        checkSendEventPromise(-2, callBackID, promise);
    }

    /**
     * Read request rather than write; it is settled by the same sendEvent echo check.
     */
    @Override
    @ReactMethod
    public void sendEventToReadDevAttrFromAPP(int sendEvent, String receiveKeyhash, String attrName, int lv, Promise promise) {
        String callBackID = this.zySdk.sendEventToReadDevAttrFromAPP(sendEvent, receiveKeyhash, attrName, lv);
        checkSendEventPromise(sendEvent, callBackID, promise);
    }

    /**
     * Child-device read request; senderKeyhash comes before attrName here, unlike in the send
     * methods.
     */
    @Override
    @ReactMethod
    public void sendEventToReadDevAttrFromChildDev(int sendEvent, String receiveKeyhash, String senderKeyhash, String attrName, int lv, Promise promise) {
        String callBackID = this.zySdk.sendEventToReadDevAttrFromChildDev(sendEvent, receiveKeyhash, senderKeyhash, attrName, lv);
        checkSendEventPromise(sendEvent, callBackID, promise);
    }

    /**
     * Lists the control tasks of a scene; a null list resolves as an empty array.
     */
    @Override
    @ReactMethod
    public void getDevControlTaskList(String sceneId, Promise promise) {
        this.zySdk.getDevControlTaskList(sceneId, new ZYListener.getDevControlTaskListListener() {
            @Override
            public void on(List<DeviceControlTask> controlTasks, int retcode, String msg) {
                if (retcode == 200) {
                    WritableArray hArr = Arguments.createArray();
                    if (controlTasks != null) {
                        for (DeviceControlTask controlTask : controlTasks) {
                            WritableMap map = AllEntityRN.createWritableMap(controlTask.jsonDetail);
                            hArr.pushMap(map);
                        }
                    }
                    promise.resolve(hArr);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * interval is passed through as an int; on 200 the new task id resolves.
     */
    @Override
    @ReactMethod
    public void addDevControlTask(String keyhash, String attr, String value, int interval, String remark, String sceneId, Promise promise) {
        this.zySdk.addDevControlTask(keyhash, attr, value, interval, remark, sceneId, new ZYListener.addDevControlTaskListener() {
            @Override
            public void on(String sonTaskId, int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(sonTaskId);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * No sceneId parameter here, unlike addDevControlTask, so the task's scene is not changed
     * through this call.
     */
    @Override
    @ReactMethod
    public void modifyDevControlTask(String sonTaskId, String keyhash, String attr, String value, int interval, String remark, Promise promise) {
        this.zySdk.modifyDevControlTask(sonTaskId, keyhash, attr, value, interval, remark, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Deletes a control task by id and resolves 200 on success.
     */
    @Override
    @ReactMethod
    public void deleteDevControlTask(String sonTaskId, Promise promise) {
        this.zySdk.deleteDevControlTask(sonTaskId, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    promise.resolve(200);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Runs the scene's control tasks and resolves one map per returned result object.
     */
    @Override
    @ReactMethod
    public void startMultiDevControl(String sceneId, Promise promise) {
        this.zySdk.startMultiDevControl(sceneId, new ZYListener.DeviceControlTaskRetListener() {
            @Override
            public void on(List<DeviceControlTaskRetOB> retOBS, int retcode, String msg) {
                if (retcode == 200) {
                    WritableArray hArr = Arguments.createArray();
                    if (retOBS != null) {
                        for (DeviceControlTaskRetOB rObj : retOBS) {
                            WritableMap map = AllEntityRN.createWritableMap(rObj.jsonDetail);
                            hArr.pushMap(map);
                        }
                    }
                    promise.resolve(hArr);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    @Override
    public void uploadDevAttrsWithTime(String keyhash, ReadableArray oldAttrs, Promise promise) {
        if (keyhash == null) {
            promise.reject("202", "no keyhash");
            return;
        }
        // A null or empty array is rejected with "202" before any SDK call.
        if (oldAttrs == null || oldAttrs.size() == 0) {
            promise.reject("202", "no attrs");
            return;
        }
        List<DeviceAttr> attrs = new ArrayList<>();
        int len = oldAttrs.size();
        for (int i = 0; i < len; i++){
            // Entries are read without checks, so each must be a map holding all three keys.
            ReadableMap oldAttr = oldAttrs.getMap(i);
            DeviceAttr attr = new DeviceAttr();
            attr.setName(oldAttr.getString("name"));
            attr.setValue(oldAttr.getString("value"));
            // Cast to long drops the fractional part of the JS number.
            attr.setTimestamp((long) oldAttr.getDouble("timestamp"));
            attrs.add(attr);
        }
        this.zySdk.uploadDevAttrsWithTime(keyhash, attrs, new ZYListener.onListener() {
            @Override
            public void on(int retcode, String msg) {
                if (retcode == 200) {
                    // Resolves with the retcode itself, which here can only be 200.
                    promise.resolve(retcode);
                } else {
                    promise.reject(retcode + "", msg);
                }
            }
        });
    }

    /**
     * Resolves with the string the SDK returns for this device's key check, passed through
     * unchanged, or rejects with the code and message.
     */
    @Override
    @ReactMethod
    public void getDevCheckAeskeyValue(final String keyhash, final Promise promise) {
        this.zySdk.getDevCheckAeskeyValue(keyhash,new ZYListener.getStringInfo() {
            @Override
            public void callBackString(String aeskeyValue, int code, String msg) {
                if (code == 200) {
                    promise.resolve(aeskeyValue);
                } else {
                    promise.reject((code) + "", msg);
                }
            }
        });
    }

    /**
     * Reads a description from the application object, not from the SDK.
     */
    @Override
    @ReactMethod
    public void getCurrentRNMainJSCodeDescWithApp(Promise promise) {
        // A null promise returns early, so native callers without a promise get nothing.
        if (promise == null) {
            return;
        }
        promise.resolve(MainApplication.getInstance().getCurrentRNMainJSCodeDesc());
    }
}
