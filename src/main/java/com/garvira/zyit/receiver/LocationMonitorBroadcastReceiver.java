/*
 * Tracks region enter and leave broadcasts per device keyhash and posts a notification for each.
 * It then starts a BLE scan with this receiver as listener, creating the account SDK and BLE
 * helper on first use. Scan results are matched back to the stored entries by keyhash. A device
 * whose entry is in the entered state and is reported closer than 2 gets one automatic-control
 * attribute write.
 */
package com.garvira.zyit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.garvira.MainApplication;
import com.garvira.zyit.utils.location.LocationMonitorInfo;
import com.alnolor.sdk.ZYAccountSDK;
import com.norterix.ble.BleUtil;
import com.norterix.ble.base.ExtendedBluetoothDevice;
import com.norterix.ble.dao.ScanBleResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 区域监控 广播
 */
public class LocationMonitorBroadcastReceiver extends BroadcastReceiver implements ScanBleResultListener {
    /**
     * Used both as the intent action to accept and as the key of the nested bundle that carries
     * the monitored device's details.
     */
    public static String Action="action.location.monitor";
    ZYAccountSDK zySdk;
    private final String TAG="LocationMonitor";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, intent.getAction()+ " 接收："+intent.getExtras());
        String action=intent.getAction();
        // Broadcasts with another action or without extras are ignored entirely, so no scan is
        // started for them.
        if (Action.equals(action) && intent.getExtras()!=null){
            Bundle bundle=intent.getExtras();
            ArrayList<String> list = new ArrayList();
            list.addAll(bundle.keySet());
            Log.d(TAG, Action+ "  状态变化："+list);
            for (int i=0;i<list.size();i++){
                String key= list.get(i);
                Object value = bundle.get(key);
                Log.d(TAG, key+"="+ value+", "+(value==null?null:value.getClass()));
                if (value!=null&&value instanceof Location) {
                    Location location= ((Location) value);
                    Log.d(TAG,location.getProvider()+", 纬度="+location.getLatitude()
                            +", 经度="+location.getLongitude()
                            +", 海拔="+location.getAltitude()+", hasAltitude= "+location.hasAltitude()+"::"+location);
                }
            }
            // -1 means the broadcast said nothing about entering; 1 is entering and 0 is leaving,
            // and only 0 or 1 lets a device entry be stored below.
            int  enterOrLeave= -1;
            String info = "->";
            if (bundle.containsKey("entering")){
                boolean enter = bundle.getBoolean("entering");
                enterOrLeave=enter?1:0;
                info= enterOrLeave==1?"靠近":"离开";
            }
            String content = null;
            String devName= null;
            int requestCode= 0;
            // A top-level address gives the notification text; a valid nested device bundle below
            // overrides it along with the request code.
            if (bundle.containsKey("address")){
                content = bundle.getString("address");
                requestCode = bundle.getInt("requestCode");
            }

            if (bundle.containsKey(Action)){
                Bundle devInfoBundle = bundle.getBundle(Action);
                LocationMonitorInfo s=new LocationMonitorInfo(devInfoBundle);
                String keyhash=null;
                if (s.keyhash!=null&&enterOrLeave>=0){
                    content=s.address;
                    requestCode=s.requestCode;
                    devName=s.devName;
                    keyhash=s.keyhash;
                    // An entry already holding 1 or 4 keeps that flag even on a leave event, so a
                    // device already auto-controlled (4) is not controlled again by a repeated
                    // enter.
                    if (map.containsKey(keyhash) && map.get(keyhash).flag>0){
                        s.flag=map.get(keyhash).flag;//设置为上次数据
                        Log.w(TAG+"2",keyhash + "  状态变化：   "+s.devName+" 已处理");
                    }else {
                        s.flag=enterOrLeave;
                    }
                    map.put(keyhash,s);
                }else {
                    Log.w(TAG+"2",keyhash + "  状态变化：keyhash invalid "+s);
                    devName=null;
                }
                Log.d(TAG+"2",keyhash + "  状态变化："+s);
            }
            if (content != null) {
                Log.w(TAG,content);
                MainApplication.getInstance().sendNotificationLocationMonitor("区域"+requestCode, info+content+" "+devName);
            }
            // The SDK and BLE helper are created once per receiver instance, the first time a
            // valid broadcast arrives; onScanBleResult relies on the SDK being set here.
            if (zySdk==null){
                zySdk= ZYAccountSDK.getZYAccountSDKInstance(context.getApplicationContext());
                bleUtil= BleUtil.initSDK(MainApplication.getInstance(),zySdk);
            }
            bleUtil.startScanBleDevice();
            bleUtil.addScanBleDeviceResultListener(this);
        }
    }

    BleUtil bleUtil;
    /**
     * Keyhash to the latest monitor info; flag 0 is left, 1 is entered and waiting for proximity,
     * and 4 means auto-control was already sent.
     */
    HashMap<String,LocationMonitorInfo> map=new HashMap<>();

    @Override
    public int fileterScanResult(String name, ExtendedBluetoothDevice device) {
        return 0;
    }

    @Override
    public void onScanBleResult(List<ExtendedBluetoothDevice> list) {
        if (list!=null && map!=null){
            //遍历
            for (int i=0,s=list.size();i<s;i++){
                //比对 靠近的keyhash
                ExtendedBluetoothDevice exBleDev=list.get(i);

                String keyhash;
                // Devices without a full keyhash are resolved from their keyhash5 value through
                // the account SDK; a null result is skipped.
                if (exBleDev.hadKeyhash()) keyhash=exBleDev.getKeyhash();
                else keyhash=zySdk.getKeyhashFromList(exBleDev.getKeyhash5());

                LocationMonitorInfo monitorInfo = null;
                if (keyhash!=null && map.containsKey(keyhash))
                    monitorInfo=map.get(keyhash);

                //发通知，给keyhash设备发送自动控制指令
                if (monitorInfo!=null && monitorInfo.flag==1 ){
                    if (exBleDev.getDistance() <2){
                        // Marking the entry 4 before the asynchronous request means later scans
                        // skip this device whatever the request outcome.
                        monitorInfo.flag=4;
                        map.put(keyhash,monitorInfo);
                        LocationMonitorInfo  finalMonitorInfo = monitorInfo;
                        String finalKeyhash = keyhash;
                        // The result notification reports success only for return code 200;
                        // otherwise it includes the code and description.
                        zySdk.setDevAttrs(keyhash, "devname@zot", "自动控制", (retcode, desc) -> {
                            Log.w(TAG,"设备自动控制");
                            MainApplication.getInstance().sendNotificationLocationMonitor("自动控制", (retcode==200?"成功":retcode+desc+"，无法")+"自动控制"+finalMonitorInfo.devName+"设备"+ finalKeyhash);
                        });
                    }else {
                        Log.w(TAG,"已靠近设备周边区域，但是距离蓝牙设备不够近. "+keyhash);

                    }
                }
            }
        }
    }

}
