/*
 * Requests the accessory list. No payload is set, so the frame is only the header, a length of 1
 * and the checksum.
 */
package ble.slave;

import app.ble.connect.BlePduParser;
import app.ble.connect.BleTransport;
import ble.message.BleFrame;

/**
 * 获取配件列表
 */
public class GetSlaveRequest extends BleFrame {

    public GetSlaveRequest(int reqId, BleTransport messageHandlerCallback) {
        super(reqId, BlePduParser.CmdCode.CMD_Slave_Get_Req, messageHandlerCallback);

    }

    @Override
    public boolean parsePdu() {
        return super.parsePdu();
    }
}
