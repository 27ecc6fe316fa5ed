/*
 * Narrows ProtocolHandler so implementations receive only SyncSignedFrame instances.
 */
package com.alnolor.common.ZhuYunIT.handler;

import com.alnolor.common.ZhuYunIT.payload.SyncSignedFrame;

public interface SyncSignedHandler extends ProtocolHandler<SyncSignedFrame> {
}
