/*
 * Holds the string names under which native events are emitted to the JavaScript side, plus WeChat
 * payment and app identifiers. The fields are static but not final, so code that can reach them
 * can reassign them while the app runs, and the emitting code and the JavaScript listeners must
 * agree on each value. Fields marked protected are visible only in this package and to subclasses.
 */
package com.garvira.zyit;

public class Contants {

    public static String API_KEY_wei = "YOUR_WECHAT_PAY_API_KEY";

    public static String MCH_ID_wei = "YOUR_WECHAT_MCH_ID";

    public static String APPID_weiChat = "YOUR_WECHAT_APP_ID";


    /**
     * Event names for SDK login state, IoT client state and events, and firmware update progress.
     */
    protected static String ZYSDKLoginStateEvent = "sdkLoginStateChange";
    protected static String IOTStateEvent = "iotClientStateChange";
    protected static String IOTEventChange = "IOTEventChange";
    protected static String ZYFotaEventChange = "ZYFotaEventChange";
    protected static String ZYFotaEventChange_APP = "ZYFotaEventChange_APP";

    public static String ScreenPropsEvent = "ScreenPropsEvent";
    public static String NotificationClickEvent = "NotificationClickEvent";
    public static String WattEventVideoUIIsMiniStatus = "WattEventVideoUIIsMiniStatus";   //小窗播放状态
    public static String WattEventProgress = "WattEventProgress";   //时长、进度状态
    public static String WattAudioEventStatus = "WattAudioEventStatus";   //播放状态
    public static String WattEventStatus = "WattEventStatus";   //播放状态
    public static String WattPlayRecordStatus = "WattPlayRecordStatus";   //播放状态

    public static String WechatEventOauth = "WechatEventOauth";   //微信授权回调
    public static String WechatEventPay = "WechatEventPay";   //微信支付回调


    //蓝牙部分
    protected static String BleMsgEventNeedSetPwd = "BleMsgEventNeedSetPwd";
    /**
     * Carries both the refreshed-password and the password-valid responses.
     */
    protected static String BleMsgEventResetPwd = "BleMsgEventResetPwd";
    protected static String BleMsgEventResponseErr = "BleMsgEventResponseErr";
    protected static String BleMsgEventGetDevInfo = "BleMsgEventGetDevInfo";
    protected static String BleMsgEventGetBinVer = "BleMsgEventGetBinVer";
    /**
     * The emitted value differs from the field name: JavaScript must subscribe to
     * "BleMsgEventGetProfile", which carries both profile get and set responses.
     */
    protected static String BleMsgEventAboutProfile = "BleMsgEventGetProfile";
    protected static String BleMsgEventAttr = "BleMsgEventAttr";
    protected static String BleMsgEventTransmit = "BleMsgEventTransmit";
    protected static String ConfigWifiProgress = "ConfigWifiProgress";

    /**
     * Scan result lists go out under BleScanResultEvent and connection changes under
     * BleConnectedStateEvent.
     */
    protected static String BleScanResultEvent = "BleScanResultEvent";
    protected static String BleScanResultEventFindOne = "BleScanResultEventFindOne";
    protected static String BleConnectedStateEvent = "BleConnectedStateEvent";
}
