/*
 * Narrows ProtocolHandler so implementations receive only SyncUnsignedFrame instances.
 */
package com.alnolor.common.ZhuYunIT.handler;

import com.alnolor.common.ZhuYunIT.payload.SyncUnsignedFrame;

public interface SyncUnsignedHandler extends ProtocolHandler<SyncUnsignedFrame> {
}
