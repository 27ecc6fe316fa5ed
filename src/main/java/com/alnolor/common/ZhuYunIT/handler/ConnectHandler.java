/*
 * Narrows ProtocolHandler so implementations receive only ConnectPacket instances.
 */
package com.alnolor.common.ZhuYunIT.handler;

import com.alnolor.common.ZhuYunIT.payload.ConnectPacket;

public interface ConnectHandler extends ProtocolHandler<ConnectPacket> {
}
