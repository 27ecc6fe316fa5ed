/*
 * Builds an integer event request whose payload is the name bytes, a newline byte, then the value
 * as a 4-byte big-endian int; a null name becomes empty.
 */
package ble.message;

import app.ble.connect.BlePduParser;
import app.ble.connect.BleTransport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SendEventIntRequest extends BleFrame {

    public SendEventIntRequest(int req, String name, int value, BleTransport handlerCallback) {
        super(req, BlePduParser.CmdCode.CMD_Send_Event_Int_req, handlerCallback);

        byte[] nameBs = null == name ? new byte[0] : name.getBytes();
        int len = (null == nameBs ? 0 : nameBs.length) + 4;
        // Example: name "t" and value 1 give 74 0A 00 00 00 01.
        ByteBuffer data = ByteBuffer.allocate(1 + len)
                .order(ByteOrder.BIG_ENDIAN);
        data.put(nameBs);//name
        data.put((byte) 10);
        data.putInt(value);
        setPayload(data.array());
    }

    @Override
    public boolean parsePdu() {

        return super.parsePdu();
    }
}
