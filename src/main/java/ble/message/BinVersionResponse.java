/*
 * Parses a received frame's payload into a dotted binary version string and a flag byte, once
 * parsePdu() has been called after construction.
 */
package ble.message;

import app.ble.connect.BleTransport;

public class BinVersionResponse extends BleFrame {


    /**
     * 二进制版本号字符串，比如1.3.0
     */
    private String binVersion;



    private int flag;



    /**
     * 直接传递接收到的数据，数据在parsePdu()中解析
     */
    public BinVersionResponse(byte[] receivedPdu, BleTransport bleMsgHandlerCallback) {
        super(receivedPdu, bleMsgHandlerCallback);
    }

    @Override
    public boolean parsePdu() {
        boolean isValid = super.parsePdu();
        byte[] pdu = super.getPayload();


        // At least five payload bytes are needed: byte 3 is skipped and byte 4 is the flag. On
        // failure the fields keep their earlier values.
        if (isValid && pdu != null && pdu.length >= 5) {

            // Bytes are signed, so 1, 3, 0 gives "1.3.0" but 0xFF would print as -1.
            binVersion = pdu[0] + "." + pdu[1] + "." + pdu[2];

            flag=pdu[4] &0xFF;

        } else {
            isValid = false;
        }

        return isValid;

    }

    public String getBinVersion() {
        return binVersion;
    }

    public int getFlag() {
        return flag;
    }

    @Override
    public String toString() {
        return "ZYGetBinVersion.binVer=" + binVersion;
    }

}
