/*
 * Hooks a BLE message handler calls to send a PDU, transform it before sending, get the device and
 * pick a response request ID.
 */
package com.norterix.ble.dao;

import com.norterix.ble.base.ExtendedBluetoothDevice;

public interface BaseBleMsgHandlerCallback {
     void sendMsgPdu(byte[] pdu);
    ExtendedBluetoothDevice getDevice();
    byte[] handlerMsgPduBeforeSend(byte[] pdu);
    int getUserReqIdForResponse(byte msgId, int userReqId);
}
