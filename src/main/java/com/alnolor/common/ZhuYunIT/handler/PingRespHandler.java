/*
 * Narrows ProtocolHandler so implementations receive only PingRespFrame instances.
 */
package com.alnolor.common.ZhuYunIT.handler;

import com.alnolor.common.ZhuYunIT.payload.PingRespFrame;

public interface PingRespHandler extends ProtocolHandler<PingRespFrame> {
}
