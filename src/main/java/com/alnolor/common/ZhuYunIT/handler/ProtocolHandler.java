/*
 * Generic callback taking one frame whose type must extend BaseFrame.
 */
package com.alnolor.common.ZhuYunIT.handler;

import com.alnolor.common.ZhuYunIT.payload.BaseFrame;

public interface ProtocolHandler<T extends BaseFrame> {
    void handle(T packet);

}
