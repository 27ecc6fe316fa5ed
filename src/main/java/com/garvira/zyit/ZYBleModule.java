/*
 * Exposes a BLE device SDK to React Native JavaScript as promise-based methods: scanning and scan
 * filters, finding a scanned device by address or key hash, connecting and disconnecting, fetching
 * pairing passwords, and sending commands and data to the connected device. The constructor binds
 * the account SDK and BLE SDK kept in static fields. It also registers one static BleMsgListener
 * for scan results, connection state and device messages, so results that arrive later come
 * through that listener, not through these promises. Most send methods pass the SDK's returned
 * string to callback, where null resolves "200" and any text rejects with code "201". Scanning and
 * connecting first pass checkBleScanPermission, which on Android 12+ may start a permission
 * request that fires at most once every 20 minutes.
 */
package com.garvira.zyit;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.PermissionChecker;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.PermissionListener;
import com.garvira.MainActivity;
import com.garvira.MainApplication;
import com.garvira.zyit.view.MyAlertDialog;
import com.alnolor.sdk.ZYAccountSDK;
import com.alnolor.sdk.ZYBaseSDK;
import com.alnolor.sdk.dao.ZYListener;
import com.norterix.ble.BleUtil;
import com.norterix.ble.ClsUtils;
import com.norterix.ble.base.ExtendedBluetoothDevice;
import com.norterix.ble.base.PermissionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class ZYBleModule extends ReactContextBaseJavaModule {
    /**
     * Returned by getName, so JavaScript reaches this module under this name.
     */
    public static final String NAME = "ZYBleModule";
    /**
     * Static, so every instance shares one SDK pair, and each new instance overwrites both in its
     * constructor.
     */
    protected static ZYBaseSDK zySdk;
    protected static BleUtil bleSdk;
    /**
     * Created only once per process and reused by later instances, so a rebuilt module hands the
     * same listener object to the SDK again.
     */
    private static BleMsgListener bleMsgListener;
    private boolean isConnected = false;
    /**
     * Only logs scan callbacks under the "BleModuleTest" tag and forwards nothing to JavaScript.
     */
    private ScanCallback testScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.w("BleModuleTest", "test...onScan:" + callbackType + ":" + result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.w("BleModuleTest", "test...onBatchScanResults:" + results);

        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w("BleModuleTest", "test...onScanFailed:" + errorCode);

        }
    };

    public ZYBleModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // The account SDK is obtained first because initSDK takes it as its second argument.
        zySdk = ZYAccountSDK.getZYAccountSDKInstance(reactContext.getApplicationContext());
        System.out.println(("new ZYBleModule.....start,bleSdk=" + bleSdk + ",bleMsgListener=" + bleMsgListener));
        bleSdk = BleUtil.initSDK(MainApplication.getInstance(), zySdk);
        if (bleMsgListener == null) {
            System.out.println(("new ZYBleModule.........ing."));
            bleMsgListener = new BleMsgListener();
        }
        // The single listener is registered for all three callback kinds, so scan results,
        // connection changes and device messages all reach one object.
        bleSdk.addScanBleDeviceResultListener(bleMsgListener);
        bleSdk.addConnectStateListener(bleMsgListener);
        bleSdk.addBleMsgListener(bleMsgListener);

        // Turns off the SDK's authority check before any scan or connect method can be called.
        bleSdk.setShouldCheckAuthority(false);
        System.out.println(("new ZYBleModule.....end"));
    }

    protected ZYBaseSDK getZySdk() {
        return zySdk;
    }

    /**
     * Returns at once below Android 6.0, with no adapter, or with Bluetooth off. Otherwise it uses
     * reflection on the system Bluetooth manager to ask isBleAppPresent, and when that is false it
     * reads the adapter's mToken and looks up updateBleAppCount. The signature depends on the API
     * level: three parameters from 26, and for 23–25 the two-parameter form, falling back to the
     * three-parameter one if that lookup throws. The results are only logged, and every reflective
     * failure is caught and printed.
     */
    private void refreshBleAppFromSystem(Context context,String packageName){

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //sdk小于23(<Android6.0)
            return ;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            //没有蓝牙适配器
            return ;
        }
        if (!bluetoothAdapter.isEnabled()) {
            //这时间尚未启动蓝牙
            return ;
        }

        try {
            Object mIBluetoothManager = ClsUtils.getIBluetoothManager(bluetoothAdapter);
            Method mt = mIBluetoothManager.getClass().getDeclaredMethod("isBleAppPresent");
            mt.setAccessible(true);

            Boolean isBlePkgPresent=(Boolean)mt.invoke(mIBluetoothManager);
            if(!isBlePkgPresent){
                // mToken is a private field, so setAccessible is needed before get can read it.
                Field mTokenField=BluetoothAdapter.class.getDeclaredField("mToken");
                mTokenField.setAccessible(true);
                Object mToken=mTokenField.get(bluetoothAdapter);
                Log.d("BleModuleTest",packageName+", isBleAppPresent="+isBlePkgPresent+", mToken:"+mToken+" ,mt="+mt);
                if (Build.VERSION.SDK_INT>=26){
                    Method mt2 = mIBluetoothManager.getClass().getDeclaredMethod("updateBleAppCount", IBinder.class,boolean.class,String.class);
                    mt2.setAccessible(true);
                    Log.d("BleModuleTest",".isBleAppPresent="+isBlePkgPresent+", mToken:"+mToken+" ,updateBleAppCount.mt="+mt2);
                }else if (Build.VERSION.SDK_INT>=23){
                    try {
                        // If this two-parameter lookup throws, the catch below retries with the
                        // three-parameter signature.
                        Method mt3 = mIBluetoothManager.getClass().getDeclaredMethod("updateBleAppCount", new Class[]{IBinder.class,boolean.class});
                        mt3.setAccessible(true);
                        Log.d("BleModuleTest","----isBleAppPresent="+isBlePkgPresent+", mToken:"+mToken+" ,updateBleAppCount.mt="+mt3);
                    }catch (Exception ex){
                        ex.printStackTrace();
                        Method mt4 = mIBluetoothManager.getClass().getDeclaredMethod("updateBleAppCount", new Class[]{IBinder.class,boolean.class,String.class});
                        mt4.setAccessible(true);
                        Log.d("BleModuleTest","....isBleAppPresent="+isBlePkgPresent+", mToken:"+mToken+" ,updateBleAppCount.mt="+mt4);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        return super.getConstants();
    }

    @Override
    public String getName() {
        return NAME;
    }


    /**
     * Lets JavaScript get the connection-state event name from native code instead of writing the
     * string itself.
     */
    @ReactMethod
    public void getBleConnectedStateChangeEventName(Promise promise) {
        promise.resolve(Contants.BleConnectedStateEvent);
    }

    /**
     * Builds the JavaScript view of one device; isSuccess is always true here, and callers only
     * pass non-null devices. keyhash, devTypeId and tenantId are left out of the map when they are
     * empty, so JavaScript must treat those keys as optional.
     */
    public static WritableMap createBleDevMap(ExtendedBluetoothDevice dev){
        final WritableMap map = Arguments.createMap();;
        map.putBoolean("isSuccess", true);
        map.putString("desc", "had dev");
        map.putString("dev",dev.getName());
        map.putString("id",dev.getAddress());
        map.putString("manufacture",dev.getManufacture());
        if (dev.getKeyhash()!=null){
            map.putString("keyhash", dev.getKeyhash());
        }

        if (dev.getDevTypeId()>0){
            // The type id goes through int and is sent as a decimal string, not as a number.
            map.putString("devTypeId", ""+(int)dev.getDevTypeId());
        }
        // Only the low 8 bits count: a tenant id of 0x1FF is sent as "255", while 256 masks to 0
        // and the key is left out.
        if ((dev.getTenantId()&0xFF)>0){
            map.putString("tenantId", ""+(dev.getTenantId()&0xFF));
        }
        map.putString("keyhash5", dev.getKeyhash5());
        map.putInt("rssi", dev.getRssi());

        map.putBoolean("online", dev.isIotOnline());
        map.putBoolean("ota",dev.isSupportedBleOTA());
        map.putBoolean("password",dev.hadBlePairPassword());
        map.putBoolean("maybeNeedPair",dev.maybeNeedPair());

        map.putInt("connectType",dev.getConnectType());

        return map;
    }
    /**
     * A null list gives an empty array. Otherwise the given list is sorted in place, which changes
     * the caller's order as well.
     */
    public static WritableArray createBleDevsArray(List<ExtendedBluetoothDevice> devs){
        final WritableArray array = Arguments.createArray();;
        if(devs!=null){
            Collections.sort(devs, new Comparator<ExtendedBluetoothDevice>(){

                @Override
                public int compare(ExtendedBluetoothDevice o1, ExtendedBluetoothDevice o2) {
                    // Ascending by RSSI: as RSSI values are normally negative, -90 comes before
                    // -40, so the weakest signal is listed first.
                    return o1.getRssi()-o2.getRssi();
                }
            });

            for (ExtendedBluetoothDevice dev: devs) {
                array.pushMap(createBleDevMap(dev));
            }
        }

        return array;
    }

    @ReactMethod
    public void startScanBleDevice(Promise promise){
        //with android12+ need permissions<String>={BLUETOOTH_SCAN,BLUETOOTH_CONNECT,}
        if (!checkBleScanPermission()){
           Log.w("Ble","can't scan ble, 请授权蓝牙扫描");
            callback("can't scan ble", promise);
            return;
        }
        bleSdk.startScanBleDevice();
        callback(null, promise);
    }
    @ReactMethod
    public void stopScanBleDevice(Promise promise){
        bleSdk.stopScanBleDevice();
        callback(null, promise);
    }

    @ReactMethod
    public ExtendedBluetoothDevice findBleDevice(String keyhash,Promise promise){
        if (keyhash==null){
            promise.reject("202","device invalid");
            return null;
        }
        ExtendedBluetoothDevice bluetoothDevice=null;
        List<ExtendedBluetoothDevice> devices  = bleSdk.getLastScanResult();
        if (devices==null || devices.size()==0){
            promise.reject("201","device not found,pls scan");
            return null;
        }
        // The input is matched three ways: as a MAC address, as a full key hash, or by its
        // keyhash5 form worked out by the account SDK.
        String keyhash5=zySdk.getKeyhash5FromKeyhash(keyhash);
        // The loop has no break, so when several devices match, the last match in the scan list is
        // the one chosen.
        for (ExtendedBluetoothDevice dev: devices) {
            if (keyhash.equals(dev.getAddress()) || keyhash.equals(dev.getKeyhash()) || keyhash5.equals(dev.getKeyhash5())){
                bluetoothDevice =dev;
            }
        }
        if (bluetoothDevice==null){
            promise.reject("201","device not found");
            return null;
        }
        promise.resolve(createBleDevMap(bluetoothDevice));
        return bluetoothDevice;
    }
    @ReactMethod
    public void connectToBleDevice(String keyhash, String pwd,Promise promise){
        if (keyhash==null){
            promise.reject("202",".device invalid");
            return;
        }
        ExtendedBluetoothDevice bluetoothDevice=null;
        List<ExtendedBluetoothDevice> devices  = bleSdk.getLastScanResult();
        if (devices==null || devices.size()==0){
            promise.reject("201",".device not found,pls scan");
            return;
        }
        String keyhash5=zySdk.getKeyhash5FromKeyhash(keyhash);
        for (ExtendedBluetoothDevice dev: devices) {
            if (keyhash.equals(dev.getAddress()) || keyhash.equals(dev.getKeyhash()) || keyhash5.equals(dev.getKeyhash5())){
                bluetoothDevice =dev;
            }
        }
        if (bluetoothDevice==null){
            promise.reject("201",".device not found");
            return;
        }

        // The same Android 12+ scan-permission check also guards connecting, and it may start the
        // permission request.
        if (!checkBleScanPermission()){
            Log.w("Ble","....can't scan ble, 请授权蓝牙扫描");
            promise.reject("201",".can't scan..can't connect");
            return;
        }
        bleSdk.connectToBleDevice(bluetoothDevice,pwd);
        promise.resolve("connecting");
    }
    @ReactMethod
    public void disconnectBleConnect(Promise promise){
        bleSdk.disconnectBleConnect();
        callback(null, promise);
    }
    @ReactMethod
    public void  getCurrentConnectedDevice(Promise promise){
        ExtendedBluetoothDevice current = bleSdk.getCurrentConnectedDevice();
        // Resolves null rather than rejecting when no device is connected.
        promise.resolve(current ==null?null:createBleDevMap(current));
    }
    @ReactMethod
    public void getConnectState(Promise promise){
        // The state integer is sent as the SDK gives it, alongside desc and, when a device is
        // connected, a dev map built like the scan entries.
        int state = bleSdk.getConnectState();
        ExtendedBluetoothDevice current = bleSdk.getCurrentConnectedDevice();
        WritableMap map= Arguments.createMap();
        if (current!=null){
            map.putString("desc", "had dev");
            map.putMap("dev",createBleDevMap(current));
        }else{
            map.putString("desc", "current no dev");
        }
        map.putInt("state",state);
        promise.resolve(map);
    }
    //BlePwd
    @ReactMethod
    public void getDevDefaultBlePwdFromCache(String keyhash,Promise promise){
       // A missing cached password rejects with "201" rather than resolving null, so callers can
       // catch it and fall back to getDevBlePairPwdFromAPI.
       String pwd=  bleSdk.getDevDefaultBlePwdFromCache(keyhash);
       WritableMap map=Arguments.createMap();
       if (pwd!=null){
            promise.resolve(pwd);
       }else{
           promise.reject("201","无缓存");
       }

    }
    @ReactMethod
    public void getDevBlePairPwdFromAPI(boolean isref,String keyhash,Promise promise){
        // Key hashes shorter than 28 characters, or null, are rejected with "202" before any
        // request is made.
        if (keyhash==null || keyhash.length()<28){
            promise.reject("202","参数错误");
            return;
        }
        // The promise settles inside the SDK callback: code 200 resolves the password, and any
        // other code rejects with that code as a string and the SDK's description.
        bleSdk.getDevBlePairPwdFromAPI(isref, keyhash, new ZYListener.getStringInfo() {
            @Override
            public void callBackString(String pwd, int code, String desc) {
                WritableMap map=Arguments.createMap();
                if (code==200){
                    promise.resolve(pwd);
                }else{
                    promise.reject(""+code, desc);
                }
            }
        });
    }

    //data
    @ReactMethod
    public void getDeviceWriteReady(Promise promise){
        promise.resolve(bleSdk.getDeviceWriteReady());
    }
    @ReactMethod
    public void getLastScanResult(Promise promise){
        List<ExtendedBluetoothDevice> devices  = bleSdk.getLastScanResult();
        // Goes through createBleDevsArray, so the list comes back ordered by RSSI, weakest first.
        promise.resolve(createBleDevsArray(devices));
    }
    @ReactMethod
    public void isScanning(Promise promise){
        promise.resolve(bleSdk.isScanning());
    }
    @ReactMethod
    public void addScanFilterServiceUuid(String serviceUUID,Promise promise){
        // A null UUID adds no filter and still resolves "200".
        if (serviceUUID!=null){
            try {
                // A malformed UUID string is printed, the filter is not added and the call rejects.
                bleSdk.addScanFilterServiceUuid(UUID.fromString(serviceUUID));
            } catch (Exception e) {
                e.printStackTrace();
                callback(e.toString(), promise);
                return;
            }
        }
        callback(null, promise);
    }
    @ReactMethod
    public void setScanFilterServiceUuids(ReadableArray serviceUUIDs,Promise promise){
        try {
            if(serviceUUIDs !=null && serviceUUIDs.size()>0){
                List<UUID> uuidFilter=new ArrayList<>();
                int l=serviceUUIDs.size();
                for(int i=0;i<l;i++){
                    uuidFilter.add(UUID.fromString(serviceUUIDs.getString(i)));
                }
                bleSdk.setScanFilterServiceUuids(uuidFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback(e.toString(), promise);
            return;
        }
        callback(null, promise);
    }


    //发送指令到 ble
    private void callback(String res,Promise promise){
        if (res==null){
            if (promise!=null){
                promise.resolve("200");
            }
        }else{
            if (promise!=null){
                promise.reject("201",res);
            }
        }
    }

    @ReactMethod
    public void sendBleToGetDevInfo(int reqId,Promise promise){
        // Like the other send methods below, this passes the SDK's returned string straight to
        // callback, so a null return is success.
        String res=bleSdk.sendBleToGetDevInfo(reqId);
        callback(res,promise);
    }
    @ReactMethod
    public void sendBleToConfigWifi(int reqId, String ssid, String pwd,Promise promise){
        String res=bleSdk.sendBleToConfigWifi(reqId,ssid,pwd);
        callback(res,promise);
    }
    @ReactMethod
    public void sendBleToGetBinVersionAboutFota(int reqId,String keyhash,Promise promise){
        String res=bleSdk.sendBleToGetBinVersionAboutFota(reqId,keyhash);
        callback(res,promise);
    }
    @ReactMethod
    public void sendBleToGetProfileAboutFota(int reqId,String keyhash,Promise promise){
        String res=bleSdk.sendBleToGetProfileAboutFota(reqId, keyhash);
        callback(res,promise);
    }
    @ReactMethod
    public void sendBleToSetProfileAboutFota(int reqId,String keyhash,String str,Promise promise){
        String res=bleSdk.sendBleToSetProfileAboutFota(reqId,keyhash,str);
        callback(res,promise);
    }
    @ReactMethod
    public void sendBleToGetRefreshBlePwd(int reqId,String keyhash, Promise promise){
        String res=bleSdk.sendBleToGetRefreshBlePwd(reqId,keyhash);
        callback(res,promise);
    }
    @ReactMethod
    public void sendBleToNotifyBlePwdValid(int reqId, boolean notifyOrNo,String keyhash, Promise promise){
        String res=bleSdk.sendBleToNotifyBlePwdValid(reqId,notifyOrNo,keyhash);
        callback(res,promise);
    }
    @ReactMethod
    public void sendStringAttrToBle(int reqId, String sendStrType, String sendStr,Promise promise){
        String res=bleSdk.sendStringAttrToBle(reqId,sendStrType,sendStr);
        callback(res,promise);
    }
    @ReactMethod
    public void sendIntAttrToBle(int reqId, String sendIntType, int sendParamInt,Promise promise){
        String res=bleSdk.sendIntAttrToBle(reqId,sendIntType,sendParamInt);
        callback(res,promise);
    }
    @ReactMethod
    public void sendTransmitDataToBle(int reqId, String requestDataBase64,Promise promise){
        // The payload comes from JavaScript as Base64 and is decoded to raw bytes before it goes
        // to the SDK; Base64.decode throws IllegalArgumentException on malformed input, and
        // nothing here catches it.
        byte[] requestData = Base64.decode(requestDataBase64,Base64.DEFAULT);
        String res=bleSdk.sendTransmitDataToBle(reqId,requestData);
        callback(res,promise);
    }
    @ReactMethod
    public void sendEventStrByBleDev(int reqId, String eventStrType, String eventStr,String keyhash, Promise promise){

        String strReqId=bleSdk.sendEventStrByBleDev(reqId,eventStrType,eventStr,keyhash);
        // The SDK returns the request id as a string when the send succeeds, and an error text
        // otherwise. A result that parses back to reqId counts as success. For example, reqId 7
        // with "7" resolves "200", while "timeout" parses to the default, which never equals
        // reqId, and is rejected with "timeout".
        int num=StrParseToNum.parseToInt(strReqId,~reqId);
        String res=null;
        if (reqId!=num){
            res=strReqId;
        }
        callback(res,promise);
    }
    @ReactMethod
    public void sendEventIntByBleDev(int reqId, String eventIntType,int eventInt,String keyhash, Promise promise){

        String strReqId=bleSdk.sendEventIntByBleDev(reqId,eventIntType,eventInt,keyhash);
        // Same id check as sendEventStrByBleDev. ~reqId can never equal reqId, so unparseable text
        // is always treated as an error: with reqId 5 the default is -6.
        int num=StrParseToNum.parseToInt(strReqId,~reqId);
        String res=null;
        if (reqId!=num){
            res=strReqId;
        }
        callback(res,promise);
    }

    @ReactMethod
    public void checkLocationPermission(Promise promise){
        boolean boo=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int state = getReactApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (state != PackageManager.PERMISSION_GRANTED) {
                boo=false;
                Log.e(ZYBleModule.NAME,"请先授权位置信息权限");
                promise.resolve(false);
            } else {
                promise.resolve(true);
            }
        }else{
            promise.resolve(boo);
        }

    }
    @ReactMethod
    public void checkLocationService(Promise promise){
        boolean boo=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtils.isLocationEnabled(getReactApplicationContext())) {
                boo=false;
                Log.e(ZYBleModule.NAME,"请先打开定位服务");
                promise.reject("201","请授权位置信息权限和开启定位(GPS)服务（无定位功能，可能无法正常扫描蓝牙设备）");
            } else {
                promise.resolve(true);
            }
        }else{
            promise.resolve(boo);
        }

    }
    @ReactMethod
    public void checkBleService(Promise promise){
        boolean boo=true;

        // Bluetooth off rejects with "201" and a missing scan permission with "-201", so callers
        // can tell the two cases apart.
        if (!PermissionUtils.isBleEnabled()) {
            Log.e(ZYBleModule.NAME,"请先打开蓝牙服务");
            promise.reject("201","请打开蓝牙");
        }else{
            //with android12+ need permissions<String>={BLUETOOTH_SCAN,BLUETOOTH_CONNECT,}
            if (!checkBleScanPermission()){
                promise.reject("-201","请授权蓝牙扫描附近设备");
                return;
            }
            promise.resolve(true);
        }
    }
    /**
     * Below Android 12 no check is made and it returns true. From Android 12 it reads
     * BLUETOOTH_SCAN twice: through the context and through PermissionChecker, which can also deny
     * when the platform's app-op check fails. A PermissionChecker denial starts the request and
     * returns false. Otherwise the context result is returned.
     */
    private boolean checkBleScanPermission(){
        boolean boo=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //Build.VERSION_CODES.S = 31
            int grantState = getReactApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
            boo =(grantState==PackageManager.PERMISSION_GRANTED);

            int grantState2 = PermissionChecker.checkSelfPermission(getReactApplicationContext(), Manifest.permission.BLUETOOTH_SCAN);
            Log.d("Ble",grantState2+"...BLUETOOTH_SCAN.grantState="+grantState+", boo="+boo);
            if (grantState2!=PermissionChecker.PERMISSION_GRANTED){
                requestPermissionBleScan();
                return false;
            }
        }
        return boo;
    }

    /**
     * Starts at 0, so the first request in a process always goes ahead.
     */
    private long lastRequestPermissionScanTime=0;
    // asks at most once every 20 minutes
    private void requestPermissionBleScan(){
        long now=System.currentTimeMillis();
        // 1000*60*20 = 1,200,000 ms. The time is stored before the request is made, so a prompt
        // that is dismissed still blocks further prompts for the rest of that window.
        if (now-lastRequestPermissionScanTime<1000*60*20){
            return;
        }
        lastRequestPermissionScanTime=now;
        // BLUETOOTH_SCAN is listed first, so grantResults[0] in the listener below is its result.
        String[] permissions={Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT,};
        // Request code 10 is the one the listener checks for.
        MainActivity.getInstance().requestPermissions(permissions, 10, new PermissionListener() {
            @Override
            public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                if (requestCode == 10) {
                    int scanState = PermissionChecker.checkSelfPermission(
                            getReactApplicationContext(),
                            Manifest.permission.BLUETOOTH_SCAN);
                    // 0 is PackageManager.PERMISSION_GRANTED. The dialog that leads to the app's
                    // settings opens only when the prompt reported the scan permission as granted
                    // but PermissionChecker still refuses it.
                    if (grantResults.length > 0 && grantResults[0] == 0) {
                        if (scanState != PermissionChecker.PERMISSION_GRANTED) {
                            Log.w("Ble_SCAN", "android.permission.BLUETOOTH_SCAN 请授权附近设备！才可以正常使用蓝牙");
                            Activity activity=getCurrentActivity();
                            new MyAlertDialog(activity).setAllText("",
                                    "若要正常使用蓝牙，请授权\"附近设备\"权限！",()->{
                                        NotificationsUtils.toPermissionSetting(MainActivity.getInstance());
                                        return null;
                                    }, null);
                        }
                    }
                    Log.d("Ble","Ble SCAN: onRequestPermissionsResult:"+Arrays.toString(permissions)+".."+Arrays.toString(grantResults));
                    // Both branches return false.
                    return false;
                }
                return false;
            }
        });
    }
}
