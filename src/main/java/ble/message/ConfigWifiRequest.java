/*
 * Builds the Wi-Fi configuration request. Its payload is the SSID bytes, a newline byte (10), then
 * the password bytes in the platform default charset; a null SSID or password becomes empty.
 */
package ble.message;

import app.ble.connect.BlePduParser;
import app.ble.connect.BleTransport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConfigWifiRequest extends BleFrame {

    public ConfigWifiRequest(int reqId, String ssid, String pwd, BleTransport handlerCallback) {
        super(reqId, BlePduParser.CmdCode.CMD_ConfigWifi_req, handlerCallback);
        byte[] names = null == ssid ? new byte[0] : ssid.getBytes();
        byte[] values = null == pwd ? new byte[0] : pwd.getBytes();

        // Example: ssid "ab" and pwd "1" give the 4 bytes 61 62 0A 31.
        ByteBuffer data = ByteBuffer
                .allocate((null == names ? 0 : names.length) + (null == values ? 0 : values.length) + 1)
                .order(ByteOrder.BIG_ENDIAN);
        data.put(names);
        data.put((byte) 10);
        data.put(values);
        setPayload(data.array());
    }

    @Override
    public boolean parsePdu() {

        return super.parsePdu();
    }
}
