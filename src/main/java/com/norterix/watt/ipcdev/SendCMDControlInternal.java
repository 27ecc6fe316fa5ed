/*
 * Default RunnableToSendCMDControl that forwards control commands and transmit data to whichever
 * listener was last set through setListener.
 */
package com.norterix.watt.ipcdev;

import com.norterix.watt.ipcdev.dao.RunnableToSendCMDControl;

/**sendControlCMD sendTransmitData接口用，默认实现
 *
 */
class SendCMDControlInternal implements RunnableToSendCMDControl {

    private RunnableToSendCMDControl listener;

    public SendCMDControlInternal(){
    }

    public void setListener(RunnableToSendCMDControl runnableToSendCMDControlListener){
        listener = runnableToSendCMDControlListener;
    }

    public RunnableToSendCMDControl getListener(){
        return listener;
    }

    @Override
    public String callbackToSendCMDControlDev(int reqId, String controlKeyHash, int updateValType, String valName, String valueStr, int valueInt, int qosLevelType) {
        // Both methods return the listener's result unchanged. Without a listener they return an
        // "exp:" error string instead of throwing, so the returned text is the only sign that
        // nothing was sent.
        if(listener != null){
            return listener.callbackToSendCMDControlDev(reqId, controlKeyHash, updateValType, valName, valueStr, valueInt, qosLevelType);
        }else {
            return "exp:runnableToSendCMD is null";
        }
    }

    @Override
    public String callbackSendTransmitDataUseNormal(int reqId, byte[] data, String deviceKeyhashOrUserID, boolean targetIsDevice, boolean shouldCheckAuthority, boolean shouldEncrypt, int qos) {
        if(listener != null){
            return listener.callbackSendTransmitDataUseNormal(reqId, data, deviceKeyhashOrUserID, targetIsDevice, shouldCheckAuthority, shouldEncrypt, qos);
        }else {
            return "exp:runnableToSendCMD is null";
        }
    }
}
