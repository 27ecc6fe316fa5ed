/*
 * Abstract base for the playback backends called by PlayRecorderManager. It builds the start-play
 * command as a comma-joined string and sends it as a string attribute event, and it wraps close,
 * ICE and SDP messages into TransmitRecorderFrame payloads sent as transmit data. Every send goes
 * through the RunnableToSendCMDControl passed in by the caller, uses the next reqId, and frames
 * carry the sid in effect when they are built.
 */
package com.norterix.watt.ipcdev.recorder;

import com.alnolor.sdk.entity.MediaInfoRecorderEntity;
import com.alnolor.zy.event.ZYEventAttrType;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes;
import com.norterix.watt.ipcdev.ReactNativeCMDUtil;
import com.norterix.watt.ipcdev.dao.RunnableToSendCMDControl;
import com.norterix.watt.ipcdev.enums.WattAttr;
import com.norterix.watt.ipcdev.recorder.msg.MessageBase;
import com.norterix.watt.ipcdev.recorder.msg.MsgOfClose;
import com.norterix.watt.ipcdev.recorder.msg.MsgOfICE;
import com.norterix.watt.ipcdev.recorder.msg.MsgOfSDP;
import com.norterix.watt.ipcdev.recorder.msg.TransmitRecorderFrame;
import com.norterix.watt.ipcdev.recorder.msg.enums.ActionType;
import com.norterix.watt.ipcdev.recorder.msg.enums.MsgType;

public abstract class PlayRecorderService implements PlayRecordeApiDao {

    /**
     * Static, so it applies to every backend instance; while true, sendICE drops candidates
     * instead of sending them.
     */
    public static boolean cancelSendICE = false;//是否取消 发送ice

    public enum ClientType {
        Device,//设备
        MobileAPP//手机app
    }


    private String clientKeyhash;

    private int clientType;
    /**
     * Each sendEvent or sendTransmitData call uses the current value and then increments it, e.g.
     * 202305 first, then 202306.
     */
    private int reqId=202305;//默认 消息ID，从此出发


    /**
     * Written into every frame by createFrame; stays 0 until setSessionId stores a session.
     */
    private int sid = 0;//会话

    @Override
    public void setMySelfClientKeyhash(String clientKeyhash) {
        this.clientKeyhash = clientKeyhash;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public String getMyClientKeyhash() {
        return clientKeyhash;
    }

    @Override
    public void setSessionId(int session){
        sid = session;
    }
    @Override
    public int getSessionId(){
        return sid;
    }

    /**
     * Joins keyhash, media av, own client keyhash and clientType with commas, e.g. "k,a,c,0"; a
     * null client keyhash appears as "null".
     */
    public String getPlayAttrValue(String keyhash, boolean keyhashIsApp, MediaInfoRecorderEntity media){
        return keyhash+","+media.getAv()+","+clientKeyhash+","+clientType;
    }


    public String sendEventToPlay(String keyhash, MediaInfoRecorderEntity media, boolean keyhashIsApp, RunnableToSendCMDControl cmdControl){
        String attrValue = getPlayAttrValue(keyhash,keyhashIsApp,media);
        String sendEventResult = sendEvent(keyhash,attrValue,cmdControl);
        System.out.println("sendEvent.result="+sendEventResult+":"+attrValue+", cmdControl="+cmdControl);
        return sendEventResult;
    }

    /**
     * Sends the value as a String-typed PlayRecordVideo attribute; returns null when no cmdControl
     * is given.
     */
    public String sendEvent(String keyhash, String attrValue, RunnableToSendCMDControl cmdControl){
        int uIDAttr = ZYEventAttrType.String.ordinal();
        String fullDescr = WattAttr.PlayRecordVideo.getName();
        String strValue = attrValue;
        int intValue = 0;
        int recvControlCallBackQOSLevel = 0;//暂时 无需 判断
        String sendEventResult = null;
        if(cmdControl!=null){
            sendEventResult = cmdControl.callbackToSendCMDControlDev(reqId++,keyhash,uIDAttr,fullDescr,strValue,intValue,recvControlCallBackQOSLevel);
        }
        return sendEventResult;
    }

    /**
     * Frames go to the keyhash without ACK or signing at the no-ack QOS level; the send result is
     * discarded.
     */
    public void sendTransmitData(String keyhash,byte[] arrMulti,RunnableToSendCMDControl cmdControl){

        if(cmdControl!=null){
            String targetSubID = keyhash;
            boolean toDeviceOrApp = true;
             boolean needACK = false;
            boolean needSign = false;
            cmdControl.callbackSendTransmitDataUseNormal(reqId++, arrMulti,  targetSubID,  toDeviceOrApp,  needACK
                    ,  needSign, ZYTransmitDataEnumTypes.TransmitQOSLevelType.NoAck_ReceivedMaxOnePkt_NoRepeat.getV());
        }
    }



    /**
     * The close frame is sent first and leave always follows, so the React Native side stops
     * playback even when the send fails.
     */
    @Override
    public void stop(String keyhash,MediaInfoRecorderEntity media,RunnableToSendCMDControl cmdControl){
        MessageBase msg = new MsgOfClose();
        TransmitRecorderFrame frame = createFrame(ActionType.CLOSE, msg);
        sendTransmitData(keyhash,frame.onCreateFrame(),cmdControl);

        leave();
    }

    public void leave(){
        ReactNativeCMDUtil reactNativeCMDUtil = ReactNativeCMDUtil.getInstance();
        reactNativeCMDUtil.stopPlayRecord();
    }

    @Override
    public void sendICE(String keyhash, String iceString,RunnableToSendCMDControl cmdControl){
        if(cancelSendICE){
            System.out.println("本次不发送ICE："+iceString);
        }else {
            MsgOfICE msg = new MsgOfICE();
            msg.setInfo(iceString);
            TransmitRecorderFrame frame = createFrame(ActionType.ICE, msg);
            sendTransmitData(keyhash, frame.onCreateFrame(), cmdControl);
        }
    }

    @Override
    public void sendSDP(String keyhash, boolean isInitSDP, String sdpString ,RunnableToSendCMDControl cmdControl){

        MsgOfSDP msg = new MsgOfSDP();
        msg.setInfo(sdpString);
        msg.setInitSDP(isInitSDP);
        TransmitRecorderFrame frame = createFrame(isInitSDP?ActionType.InitSDP:ActionType.AcceptSDP, msg);
        sendTransmitData(keyhash,frame.onCreateFrame(),cmdControl);
    }

    /**
     * Type and action are encoded by enum ordinal, so reordering MsgType or ActionType constants
     * changes the values sent; the local backend gets LOCAL_PLAY_Record and all others
     * CLOUD_PLAY_RECORD.
     */
    private TransmitRecorderFrame createFrame(ActionType actionType, MessageBase msg){
        TransmitRecorderFrame frame = new TransmitRecorderFrame();
        MsgType msgType = MsgType.CLOUD_PLAY_RECORD;
        if(this instanceof PlayRecorderDevLocalService){
            msgType = MsgType.LOCAL_PLAY_Record;//用于区分云端、本地
        }
        frame.setType(msgType.ordinal());
        frame.setAction(actionType.ordinal());

        byte[] arrMulti = msg.createPduData();
        frame.setInterContent(arrMulti);
        frame.setSid(sid);//在发送时设置
        System.out.println("sid="+sid+" before. sendTransmitData... createFrame:"+frame);
        return frame;
    }

}
