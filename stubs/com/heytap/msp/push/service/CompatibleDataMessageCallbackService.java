// Stand-in for Heytap push's compatible (older channel) message service.
package com.heytap.msp.push.service;

public class CompatibleDataMessageCallbackService extends DataMessageCallbackService {
}
