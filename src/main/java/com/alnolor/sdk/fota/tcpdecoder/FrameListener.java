/*
 * Callback that receives each Frame once FrameParser has finished parsing it.
 */
package com.alnolor.sdk.fota.tcpdecoder;

import com.alnolor.sdk.fota.tcpdecoder.frame.Frame;

public interface FrameListener {

    void onFrame(Frame frame);

}
