/*
 * Receives raw transmit payloads through the ZY event listener callbacks and turns decoded
 * recorder messages into typed calls on an OnRecorderMsgListener. The two-argument
 * onIOTTransmitData and both onIOTTransmitDataZYContent overloads each hand the byte array to a
 * new TransmitRecorderFrame built around this instance, so no parsing state carries over between
 * calls. onMsg then routes a MessageBase by its concrete class to one of four forwarding methods.
 * Each forwarding method passes the message on only when a listener was supplied.
 */
package com.norterix.watt.ipcdev.recorder;

import com.alnolor.common.endpoint.gen.ZyEventData;
import com.alnolor.zy.event.ZYEventResponseWithDevListener;
import com.alnolor.zy.event.ZYOnlyInternalTransmitListener;
import com.norterix.watt.ipcdev.recorder.msg.MessageBase;
import com.norterix.watt.ipcdev.recorder.msg.MsgOfClose;
import com.norterix.watt.ipcdev.recorder.msg.MsgOfICE;
import com.norterix.watt.ipcdev.recorder.msg.MsgOfReceivedMediaInfo;
import com.norterix.watt.ipcdev.recorder.msg.MsgOfSDP;
import com.norterix.watt.ipcdev.recorder.msg.OnRecorderMsgListener;
import com.norterix.watt.ipcdev.recorder.msg.OnRecorderMsgListenerInternal;
import com.norterix.watt.ipcdev.recorder.msg.TransmitRecorderFrame;

public class TransmitDataUtil implements ZYEventResponseWithDevListener, ZYOnlyInternalTransmitListener, OnRecorderMsgListenerInternal{

    /**
     * Set once by the constructor; when it is null, the forwarding methods drop every decoded
     * message.
     */
    OnRecorderMsgListener onRecorderMsgListener;


    /**
     * Package-private, so instances can only be created from within the recorder package.
     */
    TransmitDataUtil(OnRecorderMsgListener listener) {
        this.onRecorderMsgListener = listener;
    }


    @Override
    public void onEventSyncResponseWithStatus(boolean b, int i) {

    }

    @Override
    public void onReceivedIOTEvent(ZyEventData eventData, String devId) {

    }

    @Override
    public void onReceivedIOTEventWithNeedResponse(ZyEventData eventData, String devId) {

    }

    @Override
    public void onSyncResponseIOTTransmitWithStatus(boolean status, String requestId, int seq, String msg, String extra) {

    }

    @Override
    public void onReadDevIOTEventResult(ZyEventData eventData, String devId, boolean status) {

    }

    @Override
    public void onFailureIOTEvent(ZyEventData eventData, String requestId, String err) {

    }

    @Override
    public void onIOTTransmitData(byte[] data, int length) {
        System.out.println("onIOTTransmitData....");
        // A new frame per call means each payload is parsed on its own, with this instance handed
        // to the frame.
        TransmitRecorderFrame transmitMessageUtil = new TransmitRecorderFrame(this);
        transmitMessageUtil.onReceived(data);
    }
    @Override
    public void onIOTTransmitData(byte[] data, int length, String devId, String uuid) {

    }

    /**
     * Handles data the same way as the four-argument overload below, but the log line has no
     * device id.
     */
    public void onIOTTransmitDataZYContent(byte[] data, int length) {
        System.out.println("onIOTTransmitDataZYContent....");
        TransmitRecorderFrame transmitMessageUtil = new TransmitRecorderFrame(this);
        transmitMessageUtil.onReceived(data);
    }

    @Override
    public void onIOTTransmitDataZYContent(byte[] data, int length, String devId, String uuid) {
        System.out.println("onIOTTransmitDataZYContent...." + devId);
        TransmitRecorderFrame transmitMessageUtil = new TransmitRecorderFrame(this);
        transmitMessageUtil.onReceived(data);
    }
    @Override
    public void onSyncResponseIOTTransmitWithStatusZYContent(boolean status, String requestId, int seq, String msg, String extra) {
        System.err.println("onIOTTransmitDataZYContent....SyncResponse.status:" + status + ",,,," + msg);
    }


    @Override
    public void onMsg(int sid, MessageBase msg) {
        if(null == msg) return;

        // The classes are checked in this order; a MessageBase of any other class matches no
        // branch and is ignored.
        if(msg instanceof MsgOfReceivedMediaInfo) {
            onMsgOfReceivedMediaInfo(sid, (MsgOfReceivedMediaInfo) msg);
        } else if(msg instanceof MsgOfClose) {
            onMsgOfClose(sid, (MsgOfClose) msg);
        } else if(msg instanceof MsgOfSDP) {
            onMsgOfSDP(sid, (MsgOfSDP) msg);
        } else if(msg instanceof MsgOfICE) {
            onMsgOfICE(sid, (MsgOfICE) msg);
        }
    }

    /**
     * Each of the four forwarding methods checks the listener on every call, so a null listener
     * makes them do nothing instead of throwing.
     */
    public void onMsgOfReceivedMediaInfo(int sid, MsgOfReceivedMediaInfo msg) {
        if(null != onRecorderMsgListener) {
            onRecorderMsgListener.onMsgOfReceivedMediaInfo(sid, msg);
        }
    }


    public void onMsgOfClose(int sid, MsgOfClose msg) {
        if(null != onRecorderMsgListener) {
            onRecorderMsgListener.onMsgOfClose(sid, msg);
        }
    }

    public void onMsgOfSDP(int sid, MsgOfSDP msg) {
        if(null != onRecorderMsgListener) {
            onRecorderMsgListener.onMsgOfSDP(sid, msg);
        }
    }

    public void onMsgOfICE(int sid, MsgOfICE msg) {
        if(null != onRecorderMsgListener) {
            onRecorderMsgListener.onMsgOfICE(sid, msg);
        }
    }
}
