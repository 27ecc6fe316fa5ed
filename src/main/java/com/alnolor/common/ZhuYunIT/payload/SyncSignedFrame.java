/*
 * Payload sync frame with the signed bit forced on; the data constructor encodes unretained at
 * level 1.
 */
package com.alnolor.common.ZhuYunIT.payload;

public final class SyncSignedFrame extends SyncPayloadFrame{

    public SyncSignedFrame(){
        signed = true;
    }

    public SyncSignedFrame(SyncFrame other){
        super(other);
        signed = true;
        readData();
    }

    public SyncSignedFrame(byte[] data){
        super(true, data, false, 0x1);
    }

}
