/*
 * Narrows ProtocolHandler so implementations receive only ConnackPacket instances.
 */
package com.alnolor.common.ZhuYunIT.handler;

import com.alnolor.common.ZhuYunIT.payload.ConnackPacket;

public interface ConnackHandler extends ProtocolHandler<ConnackPacket> {
}
