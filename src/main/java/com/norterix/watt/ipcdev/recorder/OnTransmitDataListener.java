/*
 * Callbacks that take byte payloads for session SDP, ICE, close and received data; each returns a
 * boolean.
 */
package com.norterix.watt.ipcdev.recorder;

public interface OnTransmitDataListener {

    boolean onSessionInitSDP(byte[] data);

    boolean onSessionICE(byte[] data);

    boolean onSessionClose(byte[] data);

    boolean onSessionAcceptSDP(byte[] data);

    boolean onReceivedData(byte[] data, int tH264DataLength);

}
