/*
 * Requests removal of one accessory identified by its keyhash, sent as the raw keyhash bytes in
 * the platform default charset with no separator.
 */
package ble.slave;

import app.ble.connect.BlePduParser;
import app.ble.connect.BleTransport;
import ble.message.BleFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DeleteSlaveRequest extends BleFrame {

    public DeleteSlaveRequest(int reqId, String keyhash, BleTransport messageHandlerCallback) {
        super(reqId, BlePduParser.CmdCode.CMD_Slave_DeleteOne_Req, messageHandlerCallback);
        // A null keyhash is sent as an empty payload, giving a length field of 1.
        keyhash = null == keyhash ? "" : keyhash;
        byte[] keyhushs = keyhash.getBytes();
        ByteBuffer data = ByteBuffer.allocate(keyhushs.length)
                .order(ByteOrder.BIG_ENDIAN);
        data.put(keyhushs);
        setPayload(data.array());

    }

    @Override
    public boolean parsePdu() {
        return super.parsePdu();
    }
}
