/*
 * Narrows ProtocolHandler so implementations receive only SyncFrame instances.
 */
package com.alnolor.common.ZhuYunIT.handler;

import com.alnolor.common.ZhuYunIT.payload.SyncFrame;

public interface SyncHandler extends ProtocolHandler<SyncFrame> {
}
