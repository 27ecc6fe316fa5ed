/*
 * Narrows ProtocolHandler so implementations receive only TransmitFrame instances.
 */
package com.alnolor.common.ZhuYunIT.handler;

import com.alnolor.common.ZhuYunIT.payload.TransmitFrame;

public interface TransmitHandler extends ProtocolHandler<TransmitFrame> {
}
