/*
 * Callbacks reporting that an incoming call was declined or answered, with details in a map.
 */
package com.norterix.watt.incoming_call;

import java.util.Map;

public interface IncomingCallViewListener {
    void onIncomingCallDeclined(Map<String, Object> map);
    void onIncomingCallAnswered(Map<String, Object> map);
}
