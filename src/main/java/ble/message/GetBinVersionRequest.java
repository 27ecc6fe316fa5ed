/*
 * Requests the bin version with an empty payload, so the encoded frame is just reqId, cmd, a
 * length of 1 and the checksum byte.
 */
package ble.message;

import app.ble.connect.BlePduParser;
import app.ble.connect.BleTransport;

/**
 * 获取bin版本
 */
public class GetBinVersionRequest extends BleFrame {

    public GetBinVersionRequest(int reqId, BleTransport messageHandlerCallback) {
        super(reqId, BlePduParser.CmdCode.CMD_GetBinVersion_req, messageHandlerCallback);
    }

    @Override
    public boolean parsePdu() {

        return super.parsePdu();
    }
}
