/*
 * Asks the device for its bind information. No payload is set, so the frame holds only the header
 * and checksum, with a length field of 1.
 */
package ble.message;

import app.ble.connect.BlePduParser;
import app.ble.connect.BleTransport;

public class GetDevBindInfoRequest extends BleFrame {
    private boolean pending = false;

    public GetDevBindInfoRequest(int req, BleTransport handlerCallback) {
        super(req, BlePduParser.CmdCode.CMD_Get_DevBindInfo_req, handlerCallback);
    }

    @Override
    public boolean parsePdu() {
        return super.parsePdu();
    }
}
