/*
 * Writes PDUs to a BLE device under a chosen encryption mode, and exposes the device and a
 * per-type lookup of user request ids.
 */
package app.ble.connect;

import com.norterix.ble.base.ExtendedBluetoothDevice;

/**
 * BLE 数据读写
 */
public interface BleTransport {
    /**
     * 按指定的加密方式将数据写入设备。
     *
     * @param encryptMode 加密方式
     * @param pdu              要发送的数据。
     */
    void writeData(EncryptMode  encryptMode, byte[] pdu);

    byte[] encodeData(EncryptMode encryptMode, byte[] pdu);

    /**
     * The three modes: no encryption, encrypt just the data, or encrypt the whole PDU.
     */
    public enum EncryptMode {
        NOEncrypt, EncryptJustData, EncryptAllPdu
    }
    ExtendedBluetoothDevice getDevice();

    int getUserReqIdForResponse(byte t ,int userReqId);


}
