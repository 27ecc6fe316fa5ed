/*
 * Singleton that runs recorded-video playback sessions and links the playback backends, the device
 * SDK and the React Native side. play picks a backend by media kind (device-local, cloud with
 * sign, cloud without sign), gives it myClientKeyhash and runnableToSendCMDControl, and reports
 * the outcome to onPlayRecorderListener. Incoming session messages reach onRecorderMsgListener
 * through transmitDataUtil, which setZySdk registers on the SDK; they update sessionId and are
 * forwarded to ReactNativeCMDUtil as SDP, ICE, media-info and close events. The protected onSend
 * methods relay locally generated SDP and ICE to the current peer. hadStopSession is set by stop
 * and by a received close, and is cleared by a successful play or a received SDP; it keeps stop
 * from sending a second close frame.
 */
package com.norterix.watt.ipcdev.recorder;

import android.util.Log;

import com.facebook.react.bridge.WritableNativeMap;
import com.alnolor.sdk.ZYBaseSDK;
import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.MediaInfoRecorderEntity;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes;
import com.norterix.watt.ZYITWatt;
import com.norterix.watt.ipcdev.ReactNativeCMDUtil;
import com.norterix.watt.ipcdev.dao.OnPlayRecorderListener;
import com.norterix.watt.ipcdev.dao.RunnableToSendCMDControl;
import com.norterix.watt.ipcdev.recorder.msg.MsgOfClose;
import com.norterix.watt.ipcdev.recorder.msg.MsgOfICE;
import com.norterix.watt.ipcdev.recorder.msg.MsgOfReceivedMediaInfo;
import com.norterix.watt.ipcdev.recorder.msg.MsgOfSDP;
import com.norterix.watt.ipcdev.recorder.msg.OnRecorderMsgListener;
import com.norterix.watt.ipcdev.recorder.msg.enums.SessionFuncType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回放录像 功能管理管理
 * 注意：由于 使用单例 与 使用者 依赖不同的 sdk中的 接口实例，容易出问题；<br/>
 *     使用前先初始化 setZySdk。（在 连接IOT后，才能使用时 注意）
 */
public class PlayRecorderManager {

    /**
     * Matches one or more decimal digits only, e.g. "202305" matches while "" or "1a" do not; a
     * numeric send result is read as a request id, meaning the send was accepted.
     */
    String regNumber = "^[\\d]+$";

    /**
     * Also assigned inside the constructor, so it is set even before getInstance returns.
     */
    private static PlayRecorderManager instance;
    /**
     * Active playback backend; play replaces it only when the media kind needs a different class,
     * so repeated plays of the same kind reuse one object.
     */
    private PlayRecordeApiDao playRecordeApi;
    private String currentKeyhash;//开始播放视频消息的 设备  或 摄像头
    private MediaInfoRecorderEntity currentMedia;
    /**
     * 0 means no session yet; setSessionId never stores 0, so a message carrying sid 0 does not
     * clear a known session.
     */
    int sessionId = 0;//初始sessionId=0
    private boolean hadStopSession;//处理 现有资源时，是否有关闭过？ 关闭过后，就不再处于 可关闭状态，只有在 新的 sessionId 建立后，才将此标记 置为 false
    private OnPlayRecorderListener onPlayRecorderListener;

    private String myClientKeyhash;

    private TransmitDataUtil transmitDataUtil;
    private ZYBaseSDK zySdk;
    /**
     * A sid of 0 is ignored, e.g. after sid 7, setSessionId(0) leaves 7 in place; a non-zero sid
     * is also pushed to the current backend, which stamps it into outgoing frames.
     */
    public void setSessionId(int sid){
        if(sid!=0) {
            sessionId = sid;
            if (playRecordeApi != null) {
                playRecordeApi.setSessionId(sid);
            }
        }
    }

    /**
     * transmitDataUtil must exist before setZySdk runs, because setZySdk registers it as the SDK
     * event listener.
     */
    private PlayRecorderManager(ZYBaseSDK zySdk){
        instance = this;
        transmitDataUtil = new TransmitDataUtil(onRecorderMsgListener);
        setZySdk(zySdk);
    }

    /**
     * Called by transmitDataUtil for each parsed incoming message; each handler wraps its fields
     * as {"info": {...}} before passing them to the React Native side.
     */
    private OnRecorderMsgListener onRecorderMsgListener = new OnRecorderMsgListener() {
        @Override
        public void onMsgOfReceivedMediaInfo(int sid, MsgOfReceivedMediaInfo msg) {
            setSessionId(sid);
            WritableNativeMap infoMedia = new WritableNativeMap();
            infoMedia.putInt("duration",msg.getDuration());
            infoMedia.putInt("playTime",msg.getPlayTime());
            infoMedia.putInt("mediaType",msg.getMediaType());
            infoMedia.putInt("frameRate",msg.getFrameRate());
            infoMedia.putInt("storeDay",msg.getStoreDay());
            infoMedia.putInt("videoFormat",msg.getVideoFormat());
            infoMedia.putBoolean("isStoreMongoDB",msg.isStoreMongoDB());

            WritableNativeMap result = new WritableNativeMap();
            result.putMap("info", infoMedia);
            // Media info is sent with the same OnInitSDP type used for an initial SDP offer.
            ReactNativeCMDUtil.getInstance().onPlayRecorderSessionInfo(SessionFuncType.OnInitSDP,result);

        }

        @Override
        public void onMsgOfClose(int sid, MsgOfClose msg) {
            setSessionId(sid);
            // The peer closed the session, so it is marked stopped and a later stop() will not
            // send a close frame back.
            hadStopSession = true;
            WritableNativeMap infoMedia = new WritableNativeMap();
            infoMedia.putString("statusDesc",msg.getStatusType()+"");
            infoMedia.putInt("status",msg.getStatus());
            // Reports the stored sessionId, which keeps the previous value if this message carried
            // sid 0.
            infoMedia.putInt("sid",sessionId);//关闭时，返回id

            WritableNativeMap result = new WritableNativeMap();
            result.putMap("info", infoMedia);
            ReactNativeCMDUtil.getInstance().onPlayRecorderSessionInfo(SessionFuncType.OnCLOSE,result);

            if(onPlayRecorderListener!=null) onPlayRecorderListener.onPlayRecorderStatus(false,msg.getStatus(),msg.getStatus()+":"+msg.getStatusType());
        }

        @Override
        public void onMsgOfSDP(int sid, MsgOfSDP msg) {
            // With no active playback (stop clears currentMedia) a late SDP is dropped and not
            // forwarded.
            if(null==currentMedia) return;
            setSessionId(sid);
            // A received SDP reopens the session, so a later stop() will send a close frame again.
            hadStopSession = false;
            Log.d("PlayRecord","sid="+sid+", start......onSDP:" + msg);
            WritableNativeMap infoMedia = new WritableNativeMap();
            infoMedia.putInt("duration",msg.getDuration());
            infoMedia.putInt("playTime",msg.getPlayTime());
            infoMedia.putInt("mediaType",msg.getMediaType());
            infoMedia.putInt("frameRate",msg.getFrameRate());
            infoMedia.putInt("storeDay",msg.getStoreDay());
            infoMedia.putInt("videoFormat",msg.getVideoFormat());
            infoMedia.putBoolean("isStoreMongoDB",msg.isStoreMongoDB());

            infoMedia.putString("id",currentKeyhash);
            infoMedia.putString("fileName",currentMedia.getAv());
            infoMedia.putString("av",currentMedia.getAv());

            infoMedia.putInt("sid",msg.getSid());

            infoMedia.putString("sdp",msg.getInfo());
            infoMedia.putBoolean("isInitSdp",msg.isInitSDP());
            // The message's coturn address is used only if it has a dot and more than 3
            // characters; otherwise the first ';'-separated entry of the SDK server string is
            // used, e.g. "a.b:3478;c.d" gives "a.b:3478"; with neither, the key is left out.
            if(msg.getCoturnAddr()!=null&&msg.getCoturnAddr().contains(".")&&msg.getCoturnAddr().length()>3){
                infoMedia.putString("coturn_addr",msg.getCoturnAddr());
            }else {
                if (zySdk != null) {
                    if (zySdk.getZotServer() != null) {
                        infoMedia.putString("coturn_addr",zySdk.getZotServer().split(";")[0]);
                    }
                }
            }

            /**
             * 收到offer sdp 信息后，需要处理 时长(视频时长)。
             */

            WritableNativeMap result = new WritableNativeMap();
            result.putMap("info", infoMedia);
            Log.d("PlayRecord","end .... onSDP:" + result);
            // The isInitSDP flag decides whether the JS side treats this as an offer (OnInitSDP)
            // or an answer (OnAcceptSDP).
            if(msg.isInitSDP()) {
                ReactNativeCMDUtil.getInstance().onPlayRecorderSessionInfo(SessionFuncType.OnInitSDP,result);
            }else{
                ReactNativeCMDUtil.getInstance().onPlayRecorderSessionInfo(SessionFuncType.OnAcceptSDP,result);
            }
            try {
                // Only a non-zero duration is reported, and onRecorderDuration also sends status 6
                // "init"; listener exceptions are caught so they do not reach the message dispatch
                // path.
                if(onPlayRecorderListener!=null&&msg.getDuration()!=0) onRecorderDuration(msg.getDuration());
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onMsgOfICE(int sid, MsgOfICE msg) {
            WritableNativeMap iceMedia = new WritableNativeMap();
            iceMedia.putString("ice", msg.getInfo());
            // Uses the stored sessionId rather than the sid argument, and does not update it.
            iceMedia.putInt("sid", sessionId);
            WritableNativeMap result = new WritableNativeMap();
            result.putMap("info", iceMedia);
            ReactNativeCMDUtil.getInstance().onPlayRecorderSessionInfo(SessionFuncType.OnICE,result);
        }
    };

    public void setOnPlayRecorderListener(OnPlayRecorderListener onPlayRecorderListener) {
        this.onPlayRecorderListener = onPlayRecorderListener;
    }

    public OnPlayRecorderListener getOnPlayRecorderListener() {
        return onPlayRecorderListener;
    }

    /**
     * A null SDK is ignored and the previous one kept; the client keyhash is overwritten only when
     * the SDK reports one, so a value from setMyClientKeyhash survives otherwise.
     */
    public void     setZySdk(ZYBaseSDK zySdk){
        if(zySdk!=null){
            this.zySdk =    zySdk;
            zySdk.addZYEventResponseListener(transmitDataUtil);
            if(zySdk.getPhoneKeyhash()!=null){
                myClientKeyhash = zySdk.getPhoneKeyhash();
            }
        }
    }

    public ZYBaseSDK getZySdk() {
        return zySdk;
    }

    /**
     * 设置 本机客户端的 keyhash
     *
     * @param clientKeyhash 本机客户端 keyhash
     */
    public void setMyClientKeyhash(String clientKeyhash) {
        this.myClientKeyhash = clientKeyhash;
    }

    public String getMyClientKeyhash() {
        return myClientKeyhash;
    }


    /**
     * Creates the instance without an SDK, so setZySdk must be called separately before commands
     * can go through the SDK.
     */
    public static PlayRecorderManager getInstance(ZYBaseSDK zySdk) {
        if(instance==null){
            instance = new PlayRecorderManager(null);
        }
        return instance;
    }

    /**
     * Fails with status 202 when media, its av or the keyhash is null; otherwise stores the
     * current target, picks a backend and reports 200 on a numeric result or 201 with the result
     * text.
     */
    public boolean play(String keyhash,MediaInfoRecorderEntity media){
        if(media==null||media.getAv()==null||keyhash==null){
            if(onPlayRecorderListener!=null) onPlayRecorderListener.onPlayRecorderStatus(false,202,"invalid media");
            return false;
        }
        currentMedia = media;
        currentKeyhash = keyhash;

        // Local playback is checked first, then the presence of a sign; the last branch is reached
        // only when sign is null, so one of the three backends is always set.
        if(media.isDevLocalVideo()) {//本地播放
            if (!(playRecordeApi instanceof PlayRecorderDevLocalService)) {
                playRecordeApi = new PlayRecorderDevLocalService();
            }
        }else if(media.getSign()!=null) {//有sign
            if (!(playRecordeApi instanceof PlayRecorderCloudXMPPService)) {
                playRecordeApi = new PlayRecorderCloudXMPPService();
            }
        }else if(media.getSign()==null) {//没有sign
            if (!(playRecordeApi instanceof PlayRecorderCloudXMPPOldService)) {
                playRecordeApi = new PlayRecorderCloudXMPPOldService();
            }
        }

        String result = null;
        if(playRecordeApi!=null) {
            // Passed on every play so a keyhash changed through setMyClientKeyhash or setZySdk
            // takes effect.
            playRecordeApi.setMySelfClientKeyhash(myClientKeyhash);
            result = playRecordeApi.play(keyhash, media, runnableToSendCMDControl);
        }
        boolean playSuccess = result!=null&&result.matches(regNumber);//正常时 为 数字 reqId
        System.out.println("play record:"+playSuccess+",  keyhash:"+keyhash+", client="+myClientKeyhash+", hadStop:"+hadStopSession);
        if(onPlayRecorderListener!=null) onPlayRecorderListener.onPlayRecorderStatus(playSuccess,playSuccess?200:201,result);
        if(playSuccess) {
            // Only a success reopens the session; a failed play leaves hadStopSession as it was.
            hadStopSession = false;
        }

        return playSuccess;
    }

    /**
     * 播放 录像
     * @param keyhash 设备keyhash
     * @param mediaInfo
     * @return
     */
    public boolean play(String keyhash,String mediaInfo){
        // Parses the JSON text; if it has "thumbnail_url" an extended entity built from the raw
        // string is played, otherwise the parsed entity, and both go through play(keyhash, media).
        MediaInfoRecorderEntity mediaObj = new MediaInfoRecorderEntity();
        JSONObject mediaJSON = mediaObj.parseStrMediaInfo(mediaInfo);
        System.out.println("play record keyhash:"+keyhash+mediaObj);
        if(mediaJSON.has("thumbnail_url")){
            PlayRecorderCloudXMPPOldService.MediaInfoRecorderWithExtend media = new PlayRecorderCloudXMPPOldService.MediaInfoRecorderWithExtend(mediaInfo);
            return play(keyhash,media);
        }else{
            return play(keyhash,mediaObj);
        }

    }



    /**
     * A close frame is sent only while the session is open, but the current target is always
     * cleared and the session marked stopped, so repeated calls send at most one close until a new
     * play or SDP.
     */
    public void stop(String keyhash,MediaInfoRecorderEntity media){
        if(playRecordeApi!=null && !hadStopSession){//已关闭，则无需 再关闭
            playRecordeApi.stop(keyhash,media,runnableToSendCMDControl);
        }
        currentKeyhash = null;
        currentMedia = null;
        hadStopSession = true;
    }

    /**
     * 关闭 当前 的播放
     * note:针对 此对象创建时使用的。
     */
    public void stopCurrent(){
        // Does nothing unless a backend, current media and current keyhash are all present, which
        // stop clears.
        if(playRecordeApi!=null&&currentMedia!=null&&currentKeyhash!=null) stop(currentKeyhash,currentMedia);
    }

    protected void onSendICE(String ice){
        onSendICE(currentKeyhash,ice);
    }

    /**
     * A null keyhash falls back to the current playback target.
     */
    protected void onSendICE(String keyhash,String ice){//将生成的 ice 发送给对方
        if(playRecordeApi!=null) {
            if(keyhash==null) keyhash = currentKeyhash;
            playRecordeApi.sendICE(keyhash,ice,runnableToSendCMDControl);
        }
    }

    protected void onSendSDP(boolean isInitSDP,String sdp){//将生成的 sdp 发送给对方
        onSendSDP(currentKeyhash,isInitSDP,sdp);
    }

    protected void onSendSDP(String keyhash,boolean isInitSDP,String sdp){//将生成的 sdp 发送给对方
        if(playRecordeApi!=null) {
            if(keyhash==null) keyhash = currentKeyhash;
            playRecordeApi.sendSDP(keyhash,isInitSDP,sdp,runnableToSendCMDControl);
        }
    }

    /**
     * If the session is still open it is stopped, and the listener gets a failure whose code is
     * the JSON "code" field (0 if absent or unparsable) and whose message is type, or the response
     * text when type is blank, e.g. type "" and {"code":404} give (false, 404, that text); if
     * already stopped only the flag is kept set.
     */
    protected void onSendClose(String type,String responseToClose){//有对方关闭时，需要知道
        Log.d("PlayRecord","hadStop="+hadStopSession+", to onClose:" + type+", desc="+responseToClose + " ,listener="+onPlayRecorderListener);
        if(!hadStopSession) {
            stopCurrent();
            if (onPlayRecorderListener != null) {
                int code = 0;
                // A cheap text check before parsing; plain non-JSON text skips parsing and leaves
                // code 0.
                if(responseToClose!=null&&responseToClose.contains("{")&&responseToClose.contains("}")&&responseToClose.contains("\"")){//包含正常的报文
                    try {
                        JSONObject respToClose = new JSONObject(responseToClose);
                        if(respToClose.has("code")){
                            code = respToClose.optInt("code");//无法解码，取 0
                        }
                        String action = null;
                        if(respToClose.has("action")){
                            action = respToClose.optString("action");
                        }
                        String desc = null;
                        if(respToClose.has("desc")){//专为 error 类型的 准备的
                           desc = respToClose.optString("desc");
                        }

                        if("result".equals(action)){

                        }else if("error".equals(action)){
                            Log.e("PlayRecord"," error onClose:" + type+", desc="+responseToClose);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String currentType;
                if(type!=null&&type.trim().length()>0) {
                    currentType = type;
                }else{
                    currentType = responseToClose;
                }
                onPlayRecorderListener.onPlayRecorderStatus(false,code,currentType);
            }
        }else{
            hadStopSession = true;
        }
    }

    /**
     * 回调 视频时长，并通知 初始化 状态
     * @param duration
     */
    protected void onRecorderDuration(int duration){
        if(onPlayRecorderListener!=null) onPlayRecorderListener.onRecorderDuration(duration);//时长返回

        if(onPlayRecorderListener!=null) onPlayRecorderListener.onPlayRecorderStatus(true,6,"init");
    }

    /**
     * Reported as a failure status with code 0 and the given message.
     */
    protected void onPlayEnd(String msg){
        Log.d("PlayRecord","onPlayEnd:"+msg);
        if(onPlayRecorderListener!=null) onPlayRecorderListener.onPlayRecorderStatus(false,0,msg);//播放结束状态
    }

    /**
     * Bridges the backends' send requests to the SDK, or to the runnable held by ZYITWatt when no
     * SDK is set; with neither it returns null, which play treats as failure.
     */
    private RunnableToSendCMDControl runnableToSendCMDControl = new RunnableToSendCMDControl() {
        @Override
        public String callbackToSendCMDControlDev(int reqId, String keyhash, int uIDAttr, String fullDescr, String strValue, int intValue, int recvControlCallBackQOSLevel) {
            RunnableToSendCMDControl runnableToSendCMDControl2 = ZYITWatt.getInstance().getRunnableToSendCMD();
            String result = null;
            if(zySdk!=null){
                result = zySdk.sendEventFromApp(reqId, uIDAttr, fullDescr, strValue, intValue, null, keyhash, recvControlCallBackQOSLevel);
                // A non-numeric result triggers the authority check, whose non-null description is
                // returned as the failure text.
                boolean isNumberReq = result != null && result.matches(regNumber);
                if (isNumberReq == false) {
                    String errDesc = zySdk.checkAuthorityValidForBleDevApi(keyhash);//设备的Remote的权限 校验OK时，返回null；否则，返回 描述
                    if (errDesc != null) {
                        return errDesc;
                    }
                }
                // Falls back to setting the attribute directly when the IOT client state is not 1,
                // or when the result is non-numeric, non-null and does not contain the offline
                // text.
                if(zySdk.getIOTClientState()!=1||(result!=null&&!result.contains("离线")&&!isNumberReq)){
                    zySdk.setDevAttrs(keyhash, fullDescr, uIDAttr==2?""+intValue:strValue, new ZYListener() {
                        @Override
                        public void callBackRetcode(int code, String desc) {
                            if(code!=200){//代表失败，返回信息
                                // setDevAttrs failures arrive asynchronously and are reported only
                                // while a playback is still active.
                                if(hadStopSession == false && currentKeyhash!=null && currentMedia!=null) {
                                    if (onPlayRecorderListener != null) {
                                        onPlayRecorderListener.onPlayRecorderStatus(false, code, desc);
                                    }
                                }
                            }else{
                                Log.d("PlayRecM","setAttr:"+code+":"+desc);
                            }
                        }
                    });
                    // "1" matches regNumber, so callers such as play read the fallback as
                    // accepted.
                    result = "1";
                }
            }else if(runnableToSendCMDControl2!=null){
                result = runnableToSendCMDControl2.callbackToSendCMDControlDev(reqId,keyhash,uIDAttr,fullDescr,strValue,intValue,recvControlCallBackQOSLevel);
            }
            return result;
        }

        @Override
        public String callbackSendTransmitDataUseNormal(int reqId, byte[] arrMulti, String targetSubID, boolean toDeviceOrApp, boolean needACK, boolean needSign, int level) {
            // Returns text that fails the numeric check.
            if(arrMulti==null) return "invalid data";
            String result = null;
            RunnableToSendCMDControl runnableToSendCMDControl2 = ZYITWatt.getInstance().getRunnableToSendCMD();
            Log.d("PlayRecordMang",reqId+" sendTransmit.data.len="+arrMulti.length+", target:"+targetSubID);
            if(zySdk!=null){
                ZYTransmitDataEnumTypes.TransmitAuthType[] types = ZYTransmitDataEnumTypes.TransmitAuthType.values();
                ZYTransmitDataEnumTypes.TransmitQOSLevelType[] typeQos = ZYTransmitDataEnumTypes.TransmitQOSLevelType.values();
                // level is used as an index into the QOS constants; a level past the end falls
                // back to the first constant, e.g. level 5 with three constants uses typeQos[0].
                ZYTransmitDataEnumTypes.TransmitQOSLevelType qosLevel = typeQos[0];
                if(level<typeQos.length){
                    qosLevel = typeQos[level];
                }
                // needACK picks the second auth constant, otherwise the first; needSign picks
                // Normal encryption, otherwise NO.
                ZYTransmitDataEnumTypes.TransmitAuthType authTypeLocalDev = needACK?types[1]:types[0];
                ZYTransmitDataEnumTypes.TransmitEncryptType encryptType = needSign?ZYTransmitDataEnumTypes.TransmitEncryptType.Normal: ZYTransmitDataEnumTypes.TransmitEncryptType.NO;
                result = zySdk.sendTransmitDataInternalZYContent(reqId,arrMulti,targetSubID,toDeviceOrApp,authTypeLocalDev,encryptType,qosLevel,5000,
                        new ZYTransmitDataEnumTypes.CallbackTransmit() {
                            @Override
                            public void callback(byte[] bytesTransmitData, boolean receivedACK, ZYTransmitDataEnumTypes.TransmitACKType TransmitACKCode, String sourceDevOrAppSubkeyhash) {
                                // A missing ACK stops the current playback; this callback runs
                                // asynchronously, so it may run after a newer playback has begun.
                                if(receivedACK==false){
                                    stopCurrent();//注意 本次调用是异步，关闭可能会造成 不准确性
                                }
                            }
                        });
            }else if(runnableToSendCMDControl2!=null){
                // The fallback passes true for the three flags whatever the arguments are.
                result = runnableToSendCMDControl2.callbackSendTransmitDataUseNormal( reqId, arrMulti,  targetSubID, true,  true,  true,  level);
            }
            return result;
        }
    };

}
