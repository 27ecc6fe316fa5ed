/*
 * Holds shared string constants for two header names, request field keys, operation names and
 * their paths, and implementers also inherit ProtocolConstants.
 */
package com.alnolor.common.endpoint;

import com.alnolor.common.ProtocolConstants;

public interface EndpointHandler extends ProtocolConstants {

    String EP_PREFIX = "EP";
    String NEW_EP_REGISTER = "NewEPRegister";
    String SYNC = "Sync";
    String SIGNATURE_HEADER2 = "X-SIGNATURE";
    String SIGNATURE = "signature";
    String REQUEST_KEY = "requestKey";
    String RESPONSE_TYPE_HEADER = "X-RESPONSETYPE";
    String OPERATION = "operation";
    String REQUEST_DATA = "requestData";
    String NEXT_PROTOCOL = "nextProtocol";
    String LONG_SYNC = "LongSync";
    /**
     * Each path is "/EP/" plus an operation name written as a literal, so editing EP_UPDATE does
     * not change EP_UPDATE_PATH.
     */
    String EP_UPDATE_PATH = "/EP/EPUpdate";
    String LONG_SYNC_PATH = "/EP/LongSync";
    String SYNC_PATH = "/EP/Sync";
    String EP_UPDATE = "EPUpdate";
    String NEW_EP_REGISTER_PATH = "/EP/NewEPRegister";
}
