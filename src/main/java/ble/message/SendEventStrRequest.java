/*
 * Builds a string event request whose payload is the name bytes, a newline byte (10), then the
 * value bytes, in the platform default charset; a null name or value is sent as empty.
 */
package ble.message;

import app.ble.connect.BlePduParser;
import app.ble.connect.BleTransport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SendEventStrRequest extends BleFrame {

    public SendEventStrRequest(int req, String name, String value, BleTransport handlerCallback) {
        super(req, BlePduParser.CmdCode.CMD_Send_Event_Str_req, handlerCallback);
        //开始拼装 业务数据
        byte[] names = null == name ? new byte[0] : name.getBytes();
        byte[] values = null == value ? new byte[0] : value.getBytes();
        // Example: both null give a one-byte payload 0A and a length field of 2.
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
