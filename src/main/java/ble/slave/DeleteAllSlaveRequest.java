/*
 * Requests removal of all accessories. The payload is never set, so the encoded frame carries no
 * data and a length field of 1.
 */
package ble.slave;

import app.ble.connect.BlePduParser;
import app.ble.connect.BleTransport;
import ble.message.BleFrame;

/**
 * 删除所有配件
 */
public class DeleteAllSlaveRequest extends BleFrame {

    public DeleteAllSlaveRequest(int reqId, BleTransport messageHandlerCallback) {
        super(reqId, BlePduParser.CmdCode.CMD_Slave_DeleteAll_Req, messageHandlerCallback);

    }

    @Override
    public boolean parsePdu() {
        return super.parsePdu();
    }
}
