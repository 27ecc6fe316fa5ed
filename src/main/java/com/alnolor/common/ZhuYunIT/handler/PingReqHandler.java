/*
 * Narrows ProtocolHandler so implementations receive only PingReqFrame instances.
 */
package com.alnolor.common.ZhuYunIT.handler;

import com.alnolor.common.ZhuYunIT.payload.PingReqFrame;

public interface PingReqHandler extends ProtocolHandler<PingReqFrame> {
}
