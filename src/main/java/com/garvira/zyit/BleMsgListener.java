/*
 * Receives callbacks from the Bluetooth SDK for connection state, scan results and device
 * messages, and forwards each one to the JavaScript side by packing its arguments into a
 * WritableMap and passing it to ZYIT.emitEvent under an event name from Contants. Most payloads
 * carry "desc" for the message kind, "reqId" to match a request, "retcode" (200 for success and
 * 201 for failure in most handlers) and "isSuccess". Several callbacks share one event name, so
 * listeners must tell them apart by "desc", "type" and "valueType". The only state kept between
 * calls is devInfoCounter.
 */
package com.garvira.zyit;

import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.garvira.ZYIT;
import com.norterix.ble.base.ExtendedBluetoothDevice;
import com.norterix.ble.dao.BleConnectedStateListener;
import com.norterix.ble.dao.ScanBleResultListener;
import com.norterix.ble.dao.ZYBleMsgListener;

import java.util.List;

public class BleMsgListener implements ZYBleMsgListener, BleConnectedStateListener, ScanBleResultListener {
    /**
     * Counts device-info responses since this listener was created; only used to tag each
     * payload's desc2 with a running number.
     */
    int devInfoCounter = 0;

    @Override
    public void bleConnectedStateChange(boolean isConnectSuccess, int stateCode, String stateDesc) {
        WritableMap resultData = Arguments.createMap();
        resultData.putString("desc", stateDesc);
        resultData.putInt("state", stateCode);
        resultData.putBoolean("isConnected", isConnectSuccess);
        resultData.putString("func", "connect");

        // The device is read from the shared SDK instance in ZYBleModule when the callback runs;
        // with no device connected the payload has no "dev" key.
        ExtendedBluetoothDevice leado = ZYBleModule.bleSdk.getCurrentConnectedDevice();
        if (leado != null) {
            resultData.putMap("dev", ZYBleModule.createBleDevMap(leado));
        }

        System.out.println(Contants.BleConnectedStateEvent + "  ZYBleModule.....bleConnectedStateChange:" + stateCode + ";" + resultData + stateDesc);
        ZYIT.emitEvent(Contants.BleConnectedStateEvent, resultData);
    }


    @Override
    public void onScanBleResult(List<ExtendedBluetoothDevice> scanResultList) {
        // The list from this callback is converted and sent as one array per event.
        ZYIT.emitEvent(Contants.BleScanResultEvent, ZYBleModule.createBleDevsArray(scanResultList));
    }

    @Override
    public int fileterScanResult(String filterReg, ExtendedBluetoothDevice dev) {
        // Returns 0 for every device, whatever filterReg holds.
        return 0;
    }

    @Override
    public void onBleGetDeviceBaseInfoResp(int reqId, String keyhash, int devTypeId, int tenantId) {
        WritableMap resultData = Arguments.createMap();
        resultData.putString("desc", "devInfo");
        // Post-increment, so the first response is tagged devInfo0, the next devInfo1.
        resultData.putString("desc2", "devInfo" + devInfoCounter++);
        resultData.putInt("reqId", reqId);
        resultData.putString("keyhash", keyhash);
        resultData.putInt("devTypeId", devTypeId);
        resultData.putInt("tenantId", tenantId);
        // A null keyhash counts as a failed read.
        resultData.putBoolean("isSuccess", keyhash != null);

        System.out.println(reqId + " onBleGetDeviceBaseInfoResp:" + keyhash);
        ZYIT.emitEvent(Contants.BleMsgEventGetDevInfo, resultData);
    }

    @Override
    public void onBleConfigWifiResp(int type, boolean isSendSuccess) {
        WritableMap resultData = Arguments.createMap();
        resultData.putString("desc", "bleConfigWifi");
        resultData.putString("by","ble");
        // The SDK's type value is sent as reqId; type 255 is the one that reports finished
        // provisioning.
        resultData.putInt("reqId", type);
        resultData.putBoolean("isSuccess", isSendSuccess);

        // Three outcomes: sent with type 255 gives retcode 200 and a success text, sent with any
        // other type gives retcode 2 while the device is still joining the network, and a failed
        // send gives 201; each branch overwrites the desc set above.
        if (isSendSuccess) {
            if (type == 255) {
                resultData.putInt("retcode",200);
                resultData.putString("desc","配网成功");
            } else {
                resultData.putInt("retcode",2);
                resultData.putString("desc","设备正在联网");
            }
        } else {
            resultData.putInt("retcode",201);
            resultData.putString("desc","蓝牙发送Wi-Fi信息失败");
        }
        ZYIT.emitEvent(Contants.ConfigWifiProgress, resultData);
    }

    @Override
    public void onNeedSetBlePassword(int reqId, boolean isNoPwd) {
        WritableMap resultData = Arguments.createMap();
        resultData.putString("desc", "needPwd");
        // retcode -1 sets this password prompt apart from the 200/201 results, and isSuccess is
        // always true here.
        resultData.putInt("retcode",-1);
        resultData.putInt("reqId", reqId);
        resultData.putBoolean("isNoPwd", isNoPwd);
        resultData.putBoolean("isSuccess", true);

        ZYIT.emitEvent(Contants.BleMsgEventNeedSetPwd, resultData);
    }

    @Override
    public void onBleRefreshPasswordResp(int reqId, String password) {
        WritableMap resultData = Arguments.createMap();
        resultData.putString("desc", "newPwd");
        // Shares BleMsgEventResetPwd with the password-valid response below; receivers tell them
        // apart by desc "newPwd" or "validPwd".
        resultData.putInt("retcode",1);
        resultData.putInt("reqId", reqId);
        resultData.putString("password", password);

        resultData.putBoolean("isSuccess", password != null);

        ZYIT.emitEvent(Contants.BleMsgEventResetPwd, resultData);
    }

    @Override
    public void onBleNotifyPasswordValidResp(int reqId, boolean isSendSuccess) {
        WritableMap resultData = Arguments.createMap();
        resultData.putString("desc", "validPwd");
        resultData.putInt("retcode",isSendSuccess ? 200 : 201);
        resultData.putInt("reqId", reqId);
        resultData.putBoolean("isSuccess", isSendSuccess);
        ZYIT.emitEvent(Contants.BleMsgEventResetPwd, resultData);
    }


    @Override
    public void onBleGetDeviceBinVersionResp(int reqId, String binVersion, int mcuType) {
        WritableMap resultData = Arguments.createMap();
        resultData.putString("desc", "binVersion");
        resultData.putInt("retcode",200);
        resultData.putInt("reqId", reqId);
        // "success" is always true while "isSuccess" depends on a non-null binVersion, so the two
        // can disagree.
        resultData.putBoolean("success", true);
        resultData.putString("version", binVersion);
        resultData.putInt("mcuType", mcuType);

        resultData.putBoolean("isSuccess", binVersion != null);

        ZYIT.emitEvent(Contants.BleMsgEventGetBinVer, resultData);
    }

    @Override
    public void onBleGetDeviceProfileInfoResp(int reqId, String keyhash,
                                              int devTypeId, int tenantId,
                                              int fotaRemotePort,
                                              String fotaRemoteAddr0, String fotaRemoteAddr1, String fotaRemoteAddr2,
                                              String profileVersion) {

        WritableMap resultData = Arguments.createMap();
        resultData.putString("desc", "profile");
        // Profile reads and writes share BleMsgEventAboutProfile; "type" is "get" here and "set"
        // in onBleSetProfileResp.
        resultData.putString("type", "get");
        resultData.putInt("retcode",200);
        resultData.putInt("reqId", reqId);
        resultData.putBoolean("success", true);
        resultData.putString("keyhash", keyhash);
        resultData.putInt("devTypeId", devTypeId);
        resultData.putInt("tenantId", tenantId);
        resultData.putInt("fotaPort", fotaRemotePort);
        resultData.putString("fotaAddr0", fotaRemoteAddr0);
        resultData.putString("fotaAddr1", fotaRemoteAddr1);
        resultData.putString("fotaAddr2", fotaRemoteAddr2);
        resultData.putString("profileVersion", profileVersion);

        // As with the version response, "success" is fixed at true and "isSuccess" follows
        // keyhash.
        resultData.putBoolean("isSuccess", keyhash != null);

        ZYIT.emitEvent(Contants.BleMsgEventAboutProfile, resultData);
    }

    @Override
    public void onBleSendStringAttrResp(int reqId, boolean isSuccess) {
        WritableMap resultData = Arguments.createMap();
        resultData.putString("desc", "attr");
        resultData.putString("type", "response");
        resultData.putString("valueType", "string");
        resultData.putInt("retcode",isSuccess ? 200 : 201);
        resultData.putInt("reqId", reqId);
        resultData.putBoolean("isSuccess", isSuccess);
        // WritableMap has no long setter, so epoch millis go in as a double; values below 2^53
        // stay exact, so current timestamps lose no precision.
        resultData.putDouble("timestamp", System.currentTimeMillis());

        // String and int attribute responses and received attributes all share BleMsgEventAttr,
        // split by "type" and "valueType".
        ZYIT.emitEvent(Contants.BleMsgEventAttr, resultData);
    }

    @Override
    public void onBleSendIntAttrResp(int reqId, boolean isSuccess) {
        WritableMap resultData = Arguments.createMap();
        resultData.putString("desc", "attr");
        resultData.putString("type", "response");
        resultData.putString("valueType", "int");
        resultData.putInt("retcode",isSuccess ? 200 : 201);
        resultData.putInt("reqId", reqId);
        resultData.putBoolean("isSuccess", isSuccess);
        resultData.putDouble("timestamp", System.currentTimeMillis());

        ZYIT.emitEvent(Contants.BleMsgEventAttr, resultData);
    }

    @Override
    public void onBleReceivedZYStringAttr(int reqId, String attrName, String value, long timestamp) {
        WritableMap resultData = Arguments.createMap();
        resultData.putString("desc", "attr");
        resultData.putString("type", "received");       //从设备上接到的属性
        resultData.putString("valueType", "string");    //值类型
        resultData.putInt("retcode",200);
        resultData.putInt("reqId", reqId);
        resultData.putString("name", attrName);
        resultData.putString("value", value);
        // The device's own timestamp is sent, not the phone's receive time.
        resultData.putDouble("timestamp", timestamp);
        resultData.putBoolean("isSuccess", true);

        ZYIT.emitEvent(Contants.BleMsgEventAttr, resultData);
    }

    @Override
    public void onBleReceivedZYIntAttr(int reqId, String attrName, int value, long timestamp) {
        WritableMap resultData = Arguments.createMap();
        resultData.putString("desc", "attr");
        resultData.putString("type", "received");   //从设备上接到的属性
        resultData.putString("valueType", "int");   //值类型
        resultData.putInt("retcode",200);
        resultData.putInt("reqId", reqId);
        resultData.putString("name", attrName);
        resultData.putInt("value", value);
        resultData.putDouble("timestamp", timestamp);
        resultData.putBoolean("isSuccess", true);

        ZYIT.emitEvent(Contants.BleMsgEventAttr, resultData);
    }

    @Override
    public void onErrorBleMsg(int reqId, String message) {
        WritableMap resultData = Arguments.createMap();
        resultData.putString("desc", "errBleMsg");
        resultData.putInt("retcode",201);
        resultData.putInt("reqId", reqId);
        resultData.putBoolean("isSuccess", false);
        resultData.putString("message", message);

        ZYIT.emitEvent(Contants.BleMsgEventResponseErr, resultData);
    }

    @Override
    public void onBleReceivedTransmitData(int reqId, byte[] data) {
        WritableMap resultData = Arguments.createMap();
        resultData.putString("desc", "transmit");
        resultData.putString("type", "received");   //从设备上接到的数据
        resultData.putString("valueType", "bytes");   //值类型
        resultData.putInt("retcode",200);
        resultData.putBoolean("isSuccess", true);
        resultData.putInt("reqId", reqId);
        // Raw bytes cannot go into a WritableMap, so they are Base64-encoded; Base64.DEFAULT
        // inserts line breaks, so the JavaScript decoder has to accept them.
        resultData.putString("value", Base64.encodeToString(data, Base64.DEFAULT));

        ZYIT.emitEvent(Contants.BleMsgEventTransmit, resultData);
    }

    @Override
    public void onBleSendTransmitDataResp(int reqId, boolean isSuccess) {
        WritableMap resultData = Arguments.createMap();
        resultData.putString("desc", "transmit");
        resultData.putString("type", "response");
        resultData.putString("valueType", "bytes");   //值类型
        resultData.putInt("retcode", isSuccess ? 200 : 201);
        resultData.putBoolean("isSuccess", isSuccess);
        resultData.putInt("reqId", reqId);
        // Send results share BleMsgEventTransmit with received data but carry no "value" key.
        ZYIT.emitEvent(Contants.BleMsgEventTransmit, resultData);
    }

    @Override
    public void onBleSetProfileResp(int reqId, boolean isSuccess) {
        WritableMap resultData = Arguments.createMap();
        resultData.putString("desc", "profile");
        resultData.putString("type", "set");
        resultData.putInt("retcode",isSuccess ? 200 : 201);
        resultData.putBoolean("isSuccess", isSuccess);
        resultData.putInt("reqId", reqId);
        ZYIT.emitEvent(Contants.BleMsgEventAboutProfile, resultData);
    }

}
