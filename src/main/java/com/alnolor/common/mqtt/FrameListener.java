package com.alnolor.common.mqtt;

import com.alnolor.common.ZhuYunIT.payload.BaseFrame;

public interface FrameListener {

    /**
     * receiving a frame from the decoder
     * @param frame received frame
     */
    void onFrame(BaseFrame frame);

}
