/*
 * Wraps caller-supplied bytes unchanged as the payload of an outgoing pass-through data frame;
 * parsing defers to the base frame.
 */
package ble.message;

import app.ble.util.ByteDump;

import app.ble.connect.BleTransport;
import app.ble.connect.BlePduParser;

public class SendTransmitDataRequest extends BleFrame {


    public SendTransmitDataRequest(int sn,byte[] mainFramePdu,BleTransport bleMsgHandlerCallback) {
        super(sn, BlePduParser.CmdCode.CMD_Send_Transmit_Data_req,bleMsgHandlerCallback);
        setPayload(mainFramePdu);
    }


    @Override
    public boolean parsePdu() {
        return super.parsePdu();

    }

    @Override
    public String toString() {
        // Prints only the payload as hex, not the full PDU that the received message classes
        // print.
        return "req.transmit" + ".pdu=" + (this.getPayload() == null ? "" : ByteDump.toHex(this.getPayload(), false));
    }

}
