/*
 * Narrows ProtocolHandler so implementations receive only DisconnectPacket instances.
 */
package com.alnolor.common.ZhuYunIT.handler;

import com.alnolor.common.ZhuYunIT.payload.DisconnectPacket;

public interface DisconnectHandler extends ProtocolHandler<DisconnectPacket> {
}
