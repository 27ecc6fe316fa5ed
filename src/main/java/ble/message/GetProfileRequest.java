/*
 * Builds an outgoing device-profile request; it sets no payload, and parsing defers entirely to
 * the base frame.
 */
package ble.message;

import app.ble.connect.BleTransport;
import app.ble.connect.BlePduParser;

public class GetProfileRequest  extends BleFrame {


    private boolean ready =false;

    public GetProfileRequest(int sn,BleTransport bleMsgHandlerCallback) {

        super(sn, BlePduParser.CmdCode.CMD_GetProfile_req,bleMsgHandlerCallback);

    }


    @Override
    public boolean parsePdu() {


        return super.parsePdu();

    }


}
